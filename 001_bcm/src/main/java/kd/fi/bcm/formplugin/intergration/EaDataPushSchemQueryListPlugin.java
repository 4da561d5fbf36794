/*
 * Lists the data push schemes of one model and lets the user delete a scheme or pick one to hand
 * back to the calling form. The model id travels from the form's custom parameters or the model
 * field into the page cache, and setFilter reads it from there on every list refresh, so each path
 * that changes the model must cache it before refreshing. Picking a scheme, by the confirm button
 * or by a hyperlink, goes through doConfirm, which reads the scheme record, returns its fields to
 * the parent view and closes this view.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class EaDataPushSchemQueryListPlugin extends AbstractListPlugin {
    private final static Log logger= LogFactory.getLog(EaDataPushSchemQueryListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Only these two toolbar items reach itemClick; other items are not handled here.
        addItemClickListeners("btn_delete", "btn_confirm");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // The model id comes from the page cache filled in afterCreateNewData and on a model change, so the list stays
        // empty until the form's modelId parameter has been cached.
        final String modelId = this.getPageCache().get("modelId");
        if (StringUtils.isNotEmpty(modelId)) {
            // The cached id is a decimal string, so it is parsed back to a long to match the model
            // field's type.
            QFilter qcf4Model = new QFilter("model", "=", Long.parseLong(modelId));
            e.getQFilters().add(qcf4Model);
        } else {
            // no model selected: show no rows
            QFilter none = new QFilter("1", "=", "0");
            e.getQFilters().add(none);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        // The caller must pass a modelId custom parameter; the refresh below re-runs setFilter
        // with it now cached.
        String modelId = customParams.get("modelId").toString();
        this.getPageCache().put("modelId",modelId);

        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("model".equals(e.getProperty().getName())) {
            // KEY_MODEL_ID holds the last accepted model and is kept apart from the modelId key
            // that setFilter reads; it is only written in this method.
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            if (modelId==null){
                // A cleared model field is reset to the last accepted model, and the list is left
                // as it was.
                this.getModel().setValue("model",this.getPageCache().get("KEY_MODEL_ID"));
                return;
            }

            // Picking the model that is already active skips saving the selection and refreshing.
            if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                return;
            }

            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            this.getPageCache().put("modelId", modelId);
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectModels = billList.getSelectedRows();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object schemeId = formShowParameter.getCustomParam("schemeId");

        // Only the first selected row is acted on, even when several rows are selected.
        if (0 < selectModels.size()) {
            Object permId = selectModels.get(0).getPrimaryKeyValue();
            if ("btn_delete".equals(itemKey)) {
                Long id = Long.parseLong(permId.toString());
                if(null != schemeId){
                    Long originId = Long.parseLong(schemeId.toString());
                    // The scheme whose id the caller passed as schemeId is the one in use, so
                    // deleting it is refused; for example, with schemeId 1001 and row 1001
                    // selected, a tip is shown and nothing is deleted.
                    if(id.equals(originId)){
                        this.getView().showTipNotification(ResManager.loadKDString("正在应用的方案应不允许删除！",
                                "EaDataPushSchemQueryListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
                QFilter filter = new QFilter("id","=",id);
                DeleteServiceHelper.delete("bcm_ea_datapushschemdata", new QFilter[]{filter});
                // Clearing the selection before the refresh keeps the deleted row's key out of the
                // selected rows.
                billList.clearSelection();
                billList.refresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("方案删除成功！",
                        "EaDataPushSchemQueryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            } else if ("btn_confirm".equals(itemKey)){
               doConfirm(Long.parseLong(permId.toString()));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作！",
                    "EaDataPushSchemQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling stops the list's default hyperlink handling, so a link click selects the
        // scheme the same way the confirm button does.
        args.setCancel(true);
        Long selectId= (Long) ((BillList)args.getHyperLinkClickEvent().getSource()).getSelectedRows().getPrimaryKeyValues()[0];

        doConfirm(selectId);
    }
    /**
     * Reads the scheme record by id and returns its fields as strings to the parent view, then
     * closes this view; each key below is a name the parent reads, and the record's tablename is
     * sent under relattableprefix.
     */
    private void doConfirm(Long selectId){
        QFilter qFilter = new QFilter("id", "=",selectId);
        DynamicObject dyObj = QueryServiceHelper.queryOne("bcm_ea_datapushschemdata", "id,name,number,model,applyscope,description,creator,tablename,exprtype"+
                ",isextractdata,iscontaindydata,iscontaintitle,separator",qFilter.toArray());

        IFormView view = getView();
        Map<String, String> returnData = new HashMap<>(16);
        returnData.put("schemeId", String.valueOf(selectId));
        returnData.put("schemeName", dyObj.getString("name"));
        returnData.put("schemeNumber", dyObj.getString("number"));
        returnData.put("schemeModel", dyObj.getString("model"));
        returnData.put("schemeApplyScope", dyObj.getString("applyscope"));
        returnData.put("schemeDescription", dyObj.getString("description"));
        returnData.put("schemeCreator", dyObj.getString("creator"));
        returnData.put("relattableprefix", dyObj.getString("tablename"));

        returnData.put("exprtype", dyObj.getString("exprtype"));
        returnData.put("isextractdata", dyObj.getString("isextractdata"));
        returnData.put("iscontaindydata", dyObj.getString("iscontaindydata"));
        returnData.put("iscontaintitle", dyObj.getString("iscontaintitle"));
        returnData.put("separator", dyObj.getString("separator"));

        // The data must be handed back before close, since the close returns it to the parent's
        // callback.
        view.returnDataToParent(returnData);
        view.close();
    }
}
