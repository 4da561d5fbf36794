/*
 * Drives the adjustment entry catalog tree on top of the generic template tree. It supplies the
 * entity names, the catalog type, a type filter and the root label that the base class uses. It
 * also writes an operation log when a catalog is deleted after confirmation, or when the catalog
 * maintenance form closes and returns the ids it changed.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.AbstractTemplateTreePlugin;

public class AdjReportCatalogPlugin extends AbstractTemplateTreePlugin {

    @Override
    protected String getEntryEntity() {
        return "bcm_rptadjust";
    }

    @Override
    protected String getCatalogType() {
        return TemplateCatalogTypeEnum.ADJCATALOG.getType() + "";
    }

    @Override
    protected String getTemplateCataLogEntryEntity() {
        return "bcm_templatecatalog";
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id must be passed by the opener, since toString is called on it directly. It
        // is kept in the page cache as a string and set on the model before the base setup runs.
        getPageCache().put("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID").toString());
        this.getModel().setValue("model", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        super.afterCreateNewData(e);
    }

    /**
     * @see kd.fi.bcm.formplugin.template.AbstractTemplateTreePlugin#getCatalogtypeQFilter()
     */
    @Override
    protected QFilter getCatalogtypeQFilter() {
        // Roots, with a parent id of 0, are included alongside adjustment-type catalogs so the
        // tree has its top node.
        return new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").or("parent.id", "=", 0);
    }

    @Override
    protected String getRootName() {
        return ResManager.loadKDString("分录分类", "AdjReportCatalogPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Number and name are read before the base handler runs. If several nodes are selected,
        // only the last one's values remain.
        TreeView templatecatalog = (TreeView) getView().getControl("templatecatalog");
        List<String> selectedNodeId = templatecatalog.getTreeState().getSelectedNodeId();
        String number = "";
        String name = "";
        for (String nodeId : selectedNodeId) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(nodeId), "bcm_templatecatalog", "number,name");
            number = dynamicObject.getString("number");
            name = dynamicObject.getString("name");
        }
        super.confirmCallBack(event);
        //确认删除
        String callBackId = event.getCallBackId();
        if ("deletecatalog_comfirm".equalsIgnoreCase(callBackId)) {
            if (event.getResultValue().equalsIgnoreCase("yes")) {
                // A log is written only when a selected node supplied both a number and a name.
                if (!number.isEmpty() && !name.isEmpty()) {
                    //维护分类 分录分类,删除分录分类
                    writeLog(ResManager.loadKDString("维护", "AdjReportCatalogPlugin_1", "fi-bcm-formplugin", new Object[0]),
                            String.format("%1$s %2$s,%3$s", number, name, ResManager.loadKDString("维护成功", "AdjReportCatalogPlugin_2", "fi-bcm-formplugin", new Object[0])));
                }
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        //分类维护页面关闭
        if ("bcm_templatecatalog".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // The maintenance form returns a list of catalog ids; a null list means there is
            // nothing to log.
            List returnData = (List) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            for (Object returnDatum : returnData) {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templatecatalog", "number,name", new QFBuilder("id", "=", Long.valueOf(returnDatum.toString())).toArray());
                // Ids that no longer match a catalog are skipped without logging.
                if (dynamicObject == null) {
                    continue;
                }
                String number = dynamicObject.getString("number");
                String name = dynamicObject.getString("name");
                //维护分类 分录分类,删除分录分类
                writeLog(ResManager.loadKDString("维护", "AdjReportCatalogPlugin_1", "fi-bcm-formplugin", new Object[0]),
                        String.format("%1$s %2$s,%3$s", number, name, ResManager.loadKDString("维护成功", "AdjReportCatalogPlugin_2", "fi-bcm-formplugin", new Object[0])));
            }

        }

    }

}
