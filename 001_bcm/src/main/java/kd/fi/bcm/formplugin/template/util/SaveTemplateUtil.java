/*
 * Opens a template for editing from a list page. openTemplateProcessPage first reuses an editor
 * tab already open for the same template, then refuses old-format templates with a tip. Otherwise
 * it builds a FormShowParameter that carries the model id, the list page id and the serialized
 * template into a new main tab. showOldTemplateTips is the tip shown for the refused case.
 */
package kd.fi.bcm.formplugin.template.util;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Opening a template in its editor.
 */
public class SaveTemplateUtil {

    /**
     * Opens the template in formId (the multi-view editor when null) in a main tab, one tab per template;
     * an open tab is brought to front. The editor's closing calls back plugin with "processClosedCallBack".
     */
    public static void openTemplateProcessPage(TemplateModel template, String formId, IFormView view, IFormPlugin plugin) {
        // The page id is the list page id with the template id appended, so each list page opens
        // one tab per template.
        String pageId = view.getPageId() + template.getId();
        IFormView mainView = view.getMainView();
        // The open-tab check runs before the old-template check, so an already open tab is brought
        // to front even for an old template.
        if (mainView != null && mainView.getView(pageId) != null) {
            IFormView opened = mainView.getView(pageId);
            opened.activate();
            view.sendFormAction(opened);
            return;
        }
        if (template.isOldTemplate()) {
            showOldTemplateTips(template.getModelId(), view);
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId == null ? "bcm_multiviewtemplate" : formId);
        param.setPageId(pageId);
        param.setCustomParam("KEY_MODEL_ID", String.valueOf(template.getModelId()));
        param.setCustomParam("listPageID", view.getPageId());
        param.setCustomParam("isNew", true);
        Object versionNumber = template.get("versionnumber");
        // A BigDecimal version 2 gives "V2.0". Any other value, or none, leaves the caption
        // without a version.
        String version = versionNumber instanceof BigDecimal ? String.format("V%.1f", ((BigDecimal) versionNumber).floatValue()) : "";
        param.setCaption(String.format(ResManager.loadKDString("编辑模板-%1$s %2$s", "TemplateListPlugin_46", "fi-bcm-formplugin"), template.getName(), version));
        // The template goes along serialized, so the editor receives this model and not a fresh
        // read.
        param.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("List_entry", Boolean.TRUE);
        param.setCloseCallBack(new CloseCallBack(plugin, "processClosedCallBack"));
        view.showForm(param);
    }

    /**
     * Shows a tip naming the model by MemberReader.findModelSNumberById; no form is opened.
     */
    public static void showOldTemplateTips(long modelId, IFormView view) {
        view.showTipNotification(String.format(ResManager.loadKDString("体系%s的旧版模板不能在此编辑，请先升级模板。", "SaveTemplateUtil_0", "fi-bcm-formplugin"),
                MemberReader.findModelSNumberById(modelId)));
    }
}
