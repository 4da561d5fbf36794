/*
 * A modal form that lets the user pick a default member for each dimension passed in by the list
 * form, and saves the choices. On creation it reads the "dimVos" JSON parameter, caches it in the
 * page cache and builds a dynamic page with one member field per dimension, keyed by the dimension
 * number. For each such key, onGetControl supplies a single-member F7, and beforeF7Select limits
 * its choices to members of the current model and that dimension. On OK, the picks are compared
 * with the stored rows for the model: new rows are inserted, changed ones are updated, all in one
 * new transaction, and then the form returns to its parent and closes.
 */
package kd.fi.bcm.formplugin.faranalysis.dim;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.faranalysis.DimDefaultValueHelper;
import kd.fi.bcm.business.faranalysis.model.DimDefaultValueVo;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;

public class DimDefaultValuePlugin extends AbstractBaseDMFormPlugin implements DynamicPage {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initPanel();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a listener, so click has only this one key to handle.
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        if (!Objects.equals(opkey, "btnok")) {
            return;
        }
        // The save comes first: if it throws, returnDataToParent and close are skipped and the
        // dialog stays open.
        saveDimDefaultValue();
        returnDataToParent(true);
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    private void saveDimDefaultValue() {
        // The list comes back from the page cache, where buildDimPanel put it; the custom
        // parameter is read only at creation.
        List<DimDefaultValueVo> dimList = JSONObject.parseObject(this.getPageCache().get("dimVos"),
                new TypeReference<List<DimDefaultValueVo>>() {
                }, new Feature[0]);
        List<DynamicObject> dimDefaultValues = DimDefaultValueHelper.getDimDefaultValues(getCurModelId());
        // Stored rows are keyed by dimension number; Collectors.toMap without a merge function
        // throws IllegalStateException if two rows share a number.
        Map<String, DynamicObject> map =
                dimDefaultValues.stream().collect(Collectors.toMap(dy -> dy.getString("number"), v -> v));

        List<DynamicObject> addList = Lists.newArrayListWithCapacity(16);
        List<DynamicObject> updateList = Lists.newArrayListWithCapacity(16);

        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DimDefaultValueVo vo : dimList) {
            // Each field's key is the dimension number, so the value is the picked member, or null
            // when nothing is picked; null fields are skipped, so an empty field never removes a
            // stored default.
            DynamicObject value = (DynamicObject) this.getModel().getValue(vo.getNumber());
            if (Objects.isNull(value)) {
                continue;
            }
            DynamicObject dynamicObject = map.get(vo.getNumber());
            if (Objects.isNull(dynamicObject)) {
                // No stored row for this dimension in this model, so a new row is built for
                // insertion.
                addInsertDy(addList, currUserId, date, value, vo.getNumber());
                continue;
            }
            // The same member is already stored, so no write is made and the earlier modifier and
            // time are kept.
            if (Objects.equals(value.getLong("id"), dynamicObject.getLong("memberid"))) {
                continue;
            }

            dynamicObject.set("memberid", value.getLong("id"));
            dynamicObject.set("defaultvalue", value.getString("number"));
            dynamicObject.set("modifytime", date);
            dynamicObject.set("modifior", RequestContext.get().getCurrUserId());

            updateList.add(dynamicObject);
        }

        // A new transaction holds both inserts and updates; any failure marks it for rollback and
        // is rethrown as a KDBizException carrying the original exception's text.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (CollectionUtils.isNotEmpty(addList)) {
                    // The first element's entity type is used for the whole batch; every element
                    // of addList is built as "far_default_dim_value" by addInsertDy.
                    SaveServiceHelper.save(addList.get(0).getDataEntityType(), addList.toArray());
                }
                if (CollectionUtils.isNotEmpty(updateList)) {
                    BusinessDataServiceHelper.save(updateList.get(0).getDataEntityType(), updateList.toArray());
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
    }

    /**
     * Builds a new default-value row for the current model: "number" holds the dimension short
     * number, while "defaultvalue" and "memberid" hold the picked member's number and id.
     */
    private void addInsertDy(List<DynamicObject> addList, long currUserId, Date date, DynamicObject value,
                             String shortNumber) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("far_default_dim_value");
        dy.set("modifior", currUserId);
        dy.set("modifytime", date);
        dy.set("number", shortNumber);
        dy.set("defaultvalue", value.getString("number"));
        dy.set("memberid", value.getLong("id"));
        dy.set("model", getCurModelId());
        addList.add(dy);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The field key is the dimension number, the same sign that buildDimPanel gave the
        // element.
        String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        Long modelId = getCurModelId();

        List<DimDefaultValueVo> dimList = JSONObject.parseObject(this.getPageCache().get("dimVos"),
                new TypeReference<List<DimDefaultValueVo>>() {
                }, new Feature[0]);
        // Finds the dimension id by matching the field key, ignoring case, to the cached dimension
        // numbers, the same way onGetControl does.
        Long dimId = dimList.stream().filter(t -> dimKey.equalsIgnoreCase(t.getNumber())).findFirst().get().getDimId();
        // The same filter is set both on the control and on the event, so the selection list only
        // shows members of this model and this dimension.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", dimId);
        ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    /**
     * setPage attaches the page to the view before rendering; onGetControl later reads it back
     * through getPage.
     */
    private void initPanel() {
        Area dimPanel = new Area("dimpanel");
        buildDimPanel(dimPanel);
        Page page = new Page();
        page.addArea(dimPanel);
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    private void buildDimPanel(Area dimPanel) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<DimDefaultValueVo> dims =
                JSONObject.parseObject((String) formShowParameter.getCustomParam("dimVos"), new TypeReference<List<DimDefaultValueVo>>() {
                }, new Feature[0]);
        this.getPageCache().put("dimVos", JSONObject.toJSONString(dims));
        for (DimDefaultValueVo vo : dims) {
            // The dimension number becomes the element sign, which later serves as the field key
            // in getValue, onGetControl and beforeF7Select.
            BaseEditElement baseEditElement = createBaseEditElement(vo.getName(), vo.getNumber(), vo.getEntityName());
            dimPanel.addElement(baseEditElement);
        }
    }

    private BaseEditElement createBaseEditElement(String name, String sign, String entity) {
        BaseEditElement baseEdit = new BaseEditElement(name, sign, entity);
        DmSingleF7ServiceHelper.BuildF7Style(baseEdit);
        // Fields are optional, so dimensions can be left blank; saveDimDefaultValue skips blank
        // ones.
        baseEdit.setMustInput(false);
        baseEdit.setWidth(new LocaleString("185px"));
        return baseEdit;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        bcmProChange(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Controls can be requested before initPanel has built the page; with no view, page,
        // matching element or cached dimension, the handler returns and no member F7 is supplied.
        if (Objects.isNull(this.getView())) {
            return;
        }
        if (Objects.isNull(this.getPage(this.getView()))) {
            return;
        }

        Element element = this.getPage(this.getView()).findElementBySign(e.getKey());
        if (element == null) {
            return;
        }
        List<DimDefaultValueVo> dimList = JSONObject.parseObject(this.getPageCache().get("dimVos"),
                new TypeReference<List<DimDefaultValueVo>>() {
                }, new Feature[0]);
        Optional<DimDefaultValueVo> first =
                dimList.stream().filter(t -> e.getKey().equalsIgnoreCase(t.getNumber())).findFirst();
        if (!first.isPresent()) {
            return;
        }
        DimDefaultValueVo dimDefaultValueVo = first.get();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = getCurModelId();
        // The model type comes from the list form as a string and is parsed to an int for the F7
        // factory.
        int modelType = Integer.parseInt((String) formShowParameter.getCustomParam("modeltype"));
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(),
                this.getModel(), modelId, dimDefaultValueVo.getDimId(), e.getKey(), (String) null, false,
                SingleF7TypeEnum.DM, false, modelType);
        f7.setDisplayProp(dimDefaultValueVo.getName());
        // Registering this plugin as listener is what lets beforeF7Select apply the model and
        // dimension filter to this field.
        f7.addBeforeF7SelectListener(this);
        e.setControl(f7);
    }

    private Long getCurModelId() {
        // The model id is the Long that the list form passed as the "model" custom parameter.
        return (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }
}
