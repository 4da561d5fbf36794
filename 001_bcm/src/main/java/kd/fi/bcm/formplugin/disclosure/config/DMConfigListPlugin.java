/*
 * Lists parameter items in a read-only entry grid, under a global tab and a local tab. The page
 * cache key KEY_PAGENAME holds the selected tab key, and refresh reads it to choose which list to
 * load. The global tab loads with no model, and any other tab loads for the origin source model.
 * The model picker is visible only on the local tab. Clicking a row opens an editor for that row's
 * number; when an editor closed under the fidm_configsetting action returns data, a success notice
 * is shown and the list is reloaded.
 */
package kd.fi.bcm.formplugin.disclosure.config;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @Description 参数配置plugin
 */
public class DMConfigListPlugin extends AbstractBaseDMFormPlugin implements TabSelectListener, RowClickEventListener {
    private static final String DMMODEL = "model";
    private static final String GLOBALPARAMETER = "globalparameter";
    private static final String LOCALPAAPMETER = "localparameter";
    /**
     * This cache key must be set before the first refresh, because refresh calls equals on the
     * cached value.
     */
    private static final String KEY_PAGENAME = "KEY_PAGENAME";

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DMConfigListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit edit = (BasedataEdit) this.getControl(DMMODEL);
        edit.addBeforeF7SelectListener(this);
        Tab tab = (Tab)this.getControl("tabap");
        tab.addTabSelectListener(this);
        this.addItemClickListeners("toolbarap");
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The form opens on the global view, so local content and the model picker start hidden.
        this.getView().setVisible(false, LOCALPAAPMETER);
        this.getView().setVisible(false, DMMODEL);
        // This is stored before refresh because refresh would otherwise read a missing value.
        this.getPageCache().put(KEY_PAGENAME, GLOBALPARAMETER);
        this.refresh();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("close".equals(key)) {
            this.getView().close();
        }
        else if ("refresh".equals(key)) {
            this.refresh();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A row click can yield no row entity, so the null check skips opening the editor in that
        // case.
        DynamicObject curRow = this.getModel().getEntryRowEntity("entryentity", evt.getRow());
        if (curRow != null) {
            // The editor opens for the source model and the clicked row's number; its result
            // arrives later in closedCallBack.
            DMConfigServiceHelper.openEidtView(getPlugin(), this.getSourceModelId(), curRow.getString("number"));
        }
    }

    private void refresh() {
        // For example, with GLOBALPARAMETER cached, isAll is true and initEntryRows gets null;
        // with LOCALPAAPMETER it gets the origin source model.
        boolean isAll = this.getPageCache().get(KEY_PAGENAME).equals(GLOBALPARAMETER);
        this.initEntryRows(isAll ? null : this.getOriginSourceModel());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only this action with non-null return data triggers a reload; any other close leaves the
        // grid as it is.
        if("fidm_configsetting".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DMConfigListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            this.refresh();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The new tab key is cached before refresh so that refresh loads the list for this tab.
        this.getPageCache().put(KEY_PAGENAME, tabSelectEvent.getTabKey());
        this.getView().setVisible(StringUtil.equals(LOCALPAAPMETER, tabSelectEvent.getTabKey()), DMMODEL);
        this.refresh();
    }

    private void initEntryRows(DynamicObject dmModel) {
        // A null model, as passed from the global tab, becomes id 0 for getList.
        Long modelId = dmModel == null ? 0L : dmModel.getLong("id");
        TableValueSetter ts = null;
        List<Map<String, Object>> list = DMConfigServiceHelper.getList(modelId);

        // The setter is built only when rows exist; with an empty list ts stays null, and the grid
        // is simply cleared.
        if (list.size() > 0) {
            ts = new TableValueSetter();
            int index = 0;
            for (Map<String, Object> item : list) {
                // index is the target row; each map value becomes a string column, except the two
                // time columns, which are cast to Date.
                ts.set("number", item.get("number").toString(), index);
                ts.set("name", item.get("name").toString(), index);
                ts.set("configname", item.get("configname").toString(), index);
                ts.set("description", item.get("description").toString(), index);
                ts.set("creator", item.get("creator").toString(), index);
                ts.set("createtime", (Date)item.get("createtime"), index);
                ts.set("modifier", item.get("modifier").toString(), index);
                ts.set("modifytime", (Date)item.get("modifytime"), index);
                ++index;
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Old rows are deleted first, so repeated refreshes replace the rows instead of appending
        // duplicates.
        model.deleteEntryData("entryentity");
        if (ts != null) { model.batchCreateNewEntryRow("entryentity", ts); }
        // This keeps the rebuild by code from counting as unsaved user changes.
        model.setDataChanged(false);

        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        // Going back to the first page and clearing the entry state drops paging and selection
        // left over from the previous list.
        entryGrid.setPageIndex(1);
        entryGrid.clearEntryState();
        // The grid stays disabled, so changes are made only through the editor opened by a row
        // click.
        this.getView().setEnable(Boolean.valueOf(false), new String[] { "entryentity" });
    }

    @Override
    public String getModelSign() {
        return DMMODEL;
    }
}
