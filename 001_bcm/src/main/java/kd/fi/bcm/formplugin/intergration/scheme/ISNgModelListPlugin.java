/*
 * Drives a list page of bcm_isngmodel records. It refreshes the list when the page is created and
 * when a child form closes with action "refreshBillList1", and it caches the model id in the page
 * cache. Before Modify, it blocks the edit if any bcm_isscheme row references the record through
 * issrcmodel. Before Delete, it stores the selected rows' connecttag values in the page cache
 * under "deleteConnecttag". afterDoOperation reads that entry back to write the log, so both
 * handlers must run for the same delete, in that order.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.Modify;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 源体系
 */
public class ISNgModelListPlugin extends AbstractBaseListPlugin{
    /**
     * Key of the list control, used both for refreshing it and for reading the selected rows.
     */
    private static final String ctl_billlistap ="billlistap";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The list is refreshed before the model id is cached, so the refresh does not depend on
        // the cached value.
        refreshBillList();

        Long modelId= getSelfModelId();
        // String.valueOf turns a null Long into the text "null", so when neither source yields an
        // id the cache holds "null" rather than nothing.
        this.getPageCache().put("modelId", String.valueOf(modelId));

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the "refreshBillList1" action id triggers a refresh; any other closed form is
        // ignored here.
        switch (actionId) {
            case "refreshBillList1":
                refreshBillList();
                break;
        }
    }

    private void refreshBillList() {
        BillList billList = (BillList) this.getControl(ctl_billlistap);
        billList.refresh();
        // The selection is cleared after the refresh, so the next Modify or Delete acts only on
        // rows picked after it.
        billList.clearSelection();
    }

    /**
     * Empty body that does not call super, so this page adds no filter of its own.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    /**
     * The custom parameter "modelId" is tried first, then the parent view's "KEY_MODEL_ID" cache
     * entry parsed with Long.valueOf; null is returned when both are absent.
     */
    private Long getSelfModelId() {
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        if(modelId == null){
            String modelIdStr = this.getView().getParentView().getPageCache().get("KEY_MODEL_ID");
            if(modelIdStr!=null){
                modelId = Long.valueOf(modelIdStr);
            }
        }

        return modelId;
    }

    /**
     * Empty and without a super call, so double-clicking a row does nothing on this page.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {

    }

    /**
     * 修改前判断是否已经被集成方案引用
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        BillList billList = (BillList) this.getControl(ctl_billlistap);
        // The selection is read once and used by both the Modify and the Delete branch.
        List<ListSelectedRow> selectedRow = billList.getSelectedRows();
        Long id;
        if(source instanceof Modify){

            // Modify works on exactly one row; an empty selection or more than one row is
            // refused here.
            if(selectedRow.size()!=1){
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。",
                        "MultipleMemberF7TemPlugin_3",
                        "fi-bcm-formplugin"));
                e.setCancel(true);
                return;
            }

            // With exactly one row, its primary key identifies the bcm_isngmodel record to check.
            id =(Long) selectedRow.get(0).getPrimaryKeyValue();
            DynamicObject nomodel = BusinessDataServiceHelper.loadSingle(id, "bcm_isngmodel");
            String accountId = RequestContext.get().getAccountId();
            String type = "2";
            //业务人员维护或数据源非当前账套时不做引用校验
            if (type.equals(nomodel.getString("usertype")) || !accountId.equals(nomodel.getString("datasource"))){
                return;
            }

            // Finds integration schemes whose issrcmodel equals this record's id, loading only
            // their names for the message.
            QFilter qfId = new QFilter("issrcmodel", QCP.equals, id);
            DynamicObject[] exists = BusinessDataServiceHelper.load("bcm_isscheme", "name", new QFilter[]{qfId});
            if (exists.length > 0) {
                // Names are joined with a trailing ';', e.g. schemes A and B give "A;B;", and the
                // modify is cancelled.
                StringBuilder sb = new StringBuilder();
                for (DynamicObject dynamicObject : exists) {
                    sb.append(dynamicObject.getString("name")).append(";");
                }
                this.getView().showMessage(
                        String.format(ResManager.loadKDString("当前源体系已经被以下集成方案引用，不可修改:%s",
                                "ISNgModelEditPlugin_6", "fi-bcm-formplugin"),
                                sb.toString()));
                e.setCancel(true);

            }
        }else if(source instanceof Delete){
            // No size check here, so every selected row's id goes into the IN filter.
            List<Long> ids = new ArrayList<>();
            selectedRow.forEach(row-> ids.add((Long) row.getPrimaryKeyValue()));
            QFilter qfId = new QFilter("id", QCP.in, ids);
            DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isngmodel", "connecttag", new QFilter[]{qfId});
            StringBuilder connecttag = new StringBuilder();
            for (DynamicObject dynamicObject : load){
                connecttag.append(dynamicObject.getString("connecttag")).append(";");
            }
            // Tags are joined with ';', e.g. "T1;T2;". They are cached because afterDoOperation
            // runs as a separate event and has no other access to them.
            this.getPageCache().put("deleteConnecttag",connecttag.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object source = e.getSource();
        if(source instanceof Delete){
            String connecttag = this.getPageCache().get("deleteConnecttag");
            // Only the first 100 characters are kept, e.g. a 130-character list keeps characters 0
            // to 99.
            if(connecttag.length()>100){
                connecttag = connecttag.substring(0,100);
            }
            // Logs the delete operation with a message built from the cached tags.
            writeLog(ResManager.loadKDString("删除","RptAdjustdListPlugin_53","fi-bcm-formplugin"),
                    String.format(ResManager.loadKDString("%s删除成功", "ISNgModelListPlugin_2", "fi-bcm-formplugin"), connecttag));
        }
    }
}
