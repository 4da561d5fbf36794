/*
 * Edits the member and combination mapping of one dimension mapping in a spread, handing every
 * sheet action to a sheet handler and keeping the shared data on the plugin. getMemAndComVO builds
 * the VO once per page and caches it in serialized form; getScheme and getMappingContext supply
 * the scheme the handler matches against. registerListener wires the toolbar and the before and
 * after multi-value update events to the handler. closedCallBack turns list selections returned
 * from the auto-match and member F7 dialogs into handler calls.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.intergration.membermap.handel.AbstractMemMapSheetHandel;
import kd.fi.bcm.formplugin.intergration.membermap.handel.GroupMemMapSheetHandel;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.spread.domain.view.event.EventConstant;

/**
 * Page editing the member and combination mapping of one dimension mapping (custom params
 * "dimmapid" and "schemeid") in a spread; the sheet work is done by the sheet handler.
 */
public class ISDimMemberAndComSettingPlugin extends SpreadBasePlugin {

    /**
     * Page cache key for the serialized VO, so it survives beyond the lifetime of one plugin
     * instance.
     */
    private static final String KEY_VO = "memandcomvo";
    private MemAndComVO vo;
    private DynamicObject scheme;

    protected AbstractMemMapSheetHandel getHandel() {
        // Every call builds a new handler, so no handler state carries from one event to the next;
        // anything lasting must live in the page cache or the spread.
        return new GroupMemMapSheetHandel(this, getSpreadKey());
    }

    public MemAndComVO getMemAndComVO() {
        if (vo == null) {
            // The VO is generated from "dimmapid" only when the cache has no copy; later calls on
            // any instance deserialize the cached bytes instead of regenerating.
            String serial = getPageCache().get(KEY_VO);
            if (serial == null) {
                vo = MappingService.generateMemAndComVO(Long.valueOf(getFormCustomParam("dimmapid").toString()));
                getPageCache().put(KEY_VO, ObjectSerialUtil.toByteSerialized(vo));
            } else {
                vo = (MemAndComVO) ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return vo;
    }

    public DynamicObject getScheme() {
        if (scheme == null) {
            // Loaded once per plugin instance from "schemeid" and then reused by every
            // getMappingContext call.
            scheme = BusinessDataServiceHelper.loadSingleFromCache(getFormCustomParam("schemeid"), "bcm_isscheme");
        }
        return scheme;
    }

    public MappingContext getMappingContext() {
        // A new context is made on each call, though always over the same cached scheme.
        return new MappingContext(getScheme());
    }

    public String getModelNumber() {
        return getCurModelNumber();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        // The before hook runs prior to a multi-value cell update; the after hook validates and
        // applies it once the update is done.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, ev -> getHandel().beforeUpdateMulValue(ev));
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, ev -> getHandel().checkAndUpdate());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getHandel().init();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        getHandel().itemClick(evt.getItemKey());
    }

    public void spreadF7LookUpData(LookUpDataArgs args) {
        getHandel().lookUpData(args);
    }

    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        getHandel().f7Click(row, col);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only list selections are handled; any other return value, such as null from a cancelled
        // dialog, ends here.
        if (!(evt.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
        // Auto-match uses only the first selected row, and an empty selection does nothing.
        if ("automatchtmp".equals(evt.getActionId()) && !rows.isEmpty()) {
            getHandel().autoMatchTMP(getMemAndComVO(), getMappingContext(), rows.get(0).getPrimaryKeyValue());
        } else if ("memf7".equals(evt.getActionId())) {
            AbstractMemMapSheetHandel handel = getHandel();
            // The "entitysign" user object on row 1 of the selected column picks the entity to
            // load: "tmp" means the template entity, otherwise the text before the first "!" is
            // used (for example "a!b" gives "a").
            String sign = String.valueOf(handel.getSheet().getCell(1, getF7SelectCol()).getUserObject("entitysign"));
            String entity = "tmp".equals(sign) ? "bcm_templateentity" : sign.split("!")[0];
            List<Object> ids = new ArrayList<>(rows.size());
            for (ListSelectedRow row : rows) {
                ids.add(row.getPrimaryKeyValue());
            }
            List<DynamicObject> clos = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entity, "id,number,name",
                    new QFilter("id", "in", ids).toArray())));
            handel.f7CloseBack(getF7SelectRow(), getF7SelectCol(), clos);
            // The remembered F7 row and column are cleared only after the handler has written the
            // selection back.
            removeF7SelectCache();
        }
    }
}
