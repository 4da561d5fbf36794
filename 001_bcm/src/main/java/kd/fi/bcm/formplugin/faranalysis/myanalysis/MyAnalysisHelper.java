/*
 * Opens the far_myanalysis form as a modal dialog for adding an analysis from a template. It first
 * looks up the template's status for the given model and stops with a tip when the template is
 * disabled. Otherwise it gets the underlying model id from fidm_model and the template's default
 * chapter, builds the initial view data, and passes it as JSON with dmmodelid and templateID. A
 * close callback tied to the calling plugin hands the result back.
 */
package kd.fi.bcm.formplugin.faranalysis.myanalysis;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;

public class MyAnalysisHelper {

    public static void openAdd(AbstractFormPlugin plugin, Long dmModelId, Long templateId) {
        // 验证分析看板的启用状态
        // 启用
        QFBuilder templateBuilder = new QFBuilder();
        templateBuilder.add(new QFilter("model", "=", dmModelId)); // 当前体系
        templateBuilder.add(new QFilter("id", "=", templateId)); // 当前模板
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,status", templateBuilder.toArray());
        // A false status means the template is disabled, so no form is opened.
        if (!template.getBoolean("status")) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前分析看板已禁用，请先启用后再发布。", "AnalysisDesignListPlugin_18",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        // The fidm_model record's model.id is the underlying model, and data initialisation uses
        // it together with the dm model id.
        Long modelId = dmmodel.getLong("model.id");
        Long chapterId = AnalysisServiceHelper.getDefaultChapterId(dmModelId, templateId);
        Map<String, Object> dataInit = AnalysisServiceHelper.getDataInit(dmModelId, modelId, chapterId, false);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_myanalysis");
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        formShowParameter.setCustomParam("viewdata", SerializationUtils.toJsonString(dataInit));
        formShowParameter.setCustomParam("templateID", templateId);

        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "far_myanalysis" lets the caller's close callback recognise data returned
        // by this form.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "far_myanalysis"));
        plugin.getView().showForm(formShowParameter);
    }

}
