/*
 * Opens the dialog that adds a theme-analysis board from a template. It passes dmmodelid, viewdata
 * and templateID, which ThemeAnalysisBoardPlugin reads.
 */
package kd.fi.bcm.formplugin.faranalysis.themeanalysis;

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

public class ThemeAnalysisHelper {

    /**
     * Stops with a tip when the template is not in the given model or its status is false.
     * Otherwise it resolves the underlying model id and the template's default chapter, builds the
     * initial view data, and serializes it to JSON as viewdata. The form opens modally with a
     * close callback keyed "far_themeanalysisboard" on the calling plugin, so that plugin receives
     * the id the dialog returns.
     */
    public static void openAdd(AbstractFormPlugin plugin, Long dmModelId, Long templateId) {
        QFBuilder templateBuilder = new QFBuilder();
        templateBuilder.add(new QFilter("model", "=", dmModelId));
        templateBuilder.add(new QFilter("id", "=", templateId));
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,status", templateBuilder.toArray());
        if (template == null || !template.getBoolean("status")) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前数据为禁用状态。", "ThemeAnalysisHelper_1", "fi-bcm-formplugin"));
            return;
        }
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        Long modelId = dmmodel.getLong("model.id");
        Long chapterId = AnalysisServiceHelper.getDefaultChapterId(dmModelId, templateId);
        Map<String, Object> dataInit = AnalysisServiceHelper.getDataInit(dmModelId, modelId, chapterId, false);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_themeanalysisboard");
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        formShowParameter.setCustomParam("viewdata", SerializationUtils.toJsonString(dataInit));
        formShowParameter.setCustomParam("templateID", templateId);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "far_themeanalysisboard"));
        plugin.getView().showForm(formShowParameter);
    }
}
