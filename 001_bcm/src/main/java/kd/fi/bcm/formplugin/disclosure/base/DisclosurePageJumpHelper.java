/*
 * Opens disclosure documents (a preview by URL, a report for preview or edit, a template for
 * design) in one of three editors, picked by the configured open-word type: online WPS, the WPS
 * plugin, or WebOffice as the default. Each public method reads that type through
 * DMConfigServiceHelper.getAndCheckOpenWordEnum and hands off to a private variant. Online-WPS
 * variants open a main-tab form whose page id is built from the record id and the form id, so a
 * repeat request for the same record reactivates the existing tab. Plugin variants always open a
 * new fidm_wpsplugin_middle page, passing the real target form in custom params. WebOffice
 * variants build a browser URL and open it on the client.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DocumentFormType;
import kd.fi.bcm.business.disclosure.enums.OpenWordEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.config.DMConfigServiceHelper;
import kd.fi.bcm.formplugin.disclosure.weboffice.WebOfficeServiceHelper;
import kd.fi.bcm.formplugin.disclosure.wps.WpsServiceHelper;
import kd.fi.bcm.formplugin.disclosure.wpsplugin.WpsPluginServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DisclosurePageJumpHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosurePageJumpHelper.class);

    /**
     * webOffice：打开文件
     * wps加载项：上传临时文件后打开
     * wps：在线打开文件
     */
    public static void previewByUrl(IFormView view, Long dmModelId, String name, String docUrl) {
        // Only the WPS and WPSPLUGIN types are matched explicitly; any other configured value
        // falls through to WebOffice.
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPS.getType())) {
            WpsServiceHelper.previewByUrl(view, "fidm", dmModelId, name, docUrl);
        } else if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            // The plugin cannot open the source URL directly, so the document is first copied to a
            // temporary file under a random name derived from the given name. That random name,
            // not the original, is then passed to the plugin preview.
            String fileName = DisclosureFileHelper.getRandFileName(name, null);
            String url = DisclosureFileHelper.uploadTempFile(docUrl, fileName, true);
            WpsPluginServiceHelper.previewByUrl(view, dmModelId, fileName, url);
        } else {
            WebOfficeServiceHelper.previewByUrl(view, docUrl);
        }
    }

    /**
     * 预览模型报告
     */
    public static void openReportPage(IFormView view, Long reportId, Long modelId, String perm) {

        // Same three-way dispatch as previewByUrl. The report id, model id and permission string
        // are forwarded unchanged to the chosen variant.
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPS.getType())) {
            openReportPageByWps(view, reportId, modelId, perm);
        } else if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            openReportPageByWpsPlugin(view, reportId, modelId, perm);
        } else {
            openReportPageByWebOffice(view, reportId, modelId, perm);
        }

    }

    /**
     * 使用webOffice预览
     */
    private static void openReportPageByWebOffice(IFormView view, Long reportId, Long modelId, String perm) {
        // The model id is stored under both KEY_MODEL_ID and dmmodelid, so the target form can
        // read either key. The same five keys are built by every report variant in this class.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("report_id", reportId);
        customParams.put("appId", "fidm");
        customParams.put("reportperm", perm);
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("dmmodelid", modelId);

        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("fidm_cat_report");
        webOfficeBrowserParam.setParams(customParams);
        webOfficeBrowserParam.setHideAddressBar(true);

        // buildUrl turns the form id and params into a URL for the WebOffice browser page, with
        // the address bar hidden. The client opens it in a browser window rather than as a system
        // tab.
        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        view.openUrl(url);
    }

    /**
     * 使用wps在线预览
     */
    private static void openReportPageByWps(IFormView view, Long reportId, Long modelId, String perm) {

        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        String formId = "fidm_cat_wpsreport";
        // The page id is deterministic: report 1001 gives "1001fidm_cat_wpsreport". Because of
        // this, a second preview of the same report finds the tab already open instead of creating
        // a duplicate.
        String pageId = String.valueOf(reportId) + formId;
        // If there is no main view, this falls to the else branch and tries to open a new tab
        // through the parent view.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            // Activating the existing tab is pushed to the client by sending the child view's
            // pending actions.
            view.sendFormAction(childFormView);
        } else {
            // The report is queried only for the tab caption. If it is missing, the caption is
            // empty but the form still opens with the given id.
            DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name",
                    new QFilter("id", "=", reportId).toArray());

            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("report_id", reportId);
            customParams.put("appId", "fidm");
            customParams.put("reportperm", perm);
            customParams.put("KEY_MODEL_ID", modelId);
            customParams.put("dmmodelid", modelId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle()
                    .setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(report == null ? "" : report.getString("name"));
            formShowParameter.setPageId(pageId);
            // Without a parent view, nothing is shown and no error is raised.
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            }
        }
    }


    private static void openReportPageByWpsPlugin(IFormView view, Long reportId, Long modelId, String perm) {

        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("report_id", reportId);
        customParams.put("appId", "fidm");
        customParams.put("reportperm", perm);
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("dmmodelid", modelId);
        // documentFormType tells the middle page which kind of document it is preparing, here a
        // report preview.
        customParams.put("documentFormType", DocumentFormType.RpeortPreview.getType());
        // This records the keys present at this point: the five report keys plus documentFormType.
        // It excludes documentFormId and middlePagefields itself, which are added afterwards. The
        // keys come from a HashMap, so their order in the joined string is not insertion order.
        customParams.put("middlePagefields", String.join(",", customParams.keySet()));
        customParams.put("documentFormId", "fidm_cat_wpspluginreport");
        // The view must have a parent view, since showForm is called on it directly below.
        IFormView parentView = view.getParentView();

        String formId = "fidm_wpsplugin_middle";
        // Appending a new global id gives every call its own middle page, so plugin pages are
        // never reused the way online-WPS tabs are.
        String pageId = formId + GlobalIdUtil.genGlobalLongId();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        // The middle page is shown as ToolTips rather than a main tab, because the document itself
        // is opened on the front end.
        formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
        formShowParameter.setPageId(pageId);
        // 获取文档后台url在前端打开
        parentView.showForm(formShowParameter);
        // Sending the parent's actions is what actually delivers the showForm request to the
        // client.
        view.sendFormAction(parentView);
    }


    /**
     * 打开浏览编辑页面
     */
    public static void openEditPage(IFormView view, Long reportId, Long modelId, String perm) {
        // Dispatches edit requests the same way as openReportPage, on the same open-word type.
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPS.getType())) {
            openEditPageByWps(view, reportId, modelId, perm);
        } else if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            openEditPageByWpsPlugin(view, reportId, modelId, perm);
        } else {
            openEditPageByWebOffice(view, reportId, modelId, perm);
        }

    }

    private static void openEditPageByWpsPlugin(IFormView view, Long reportId, Long modelId, String perm) {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("report_id", reportId);
        customParams.put("appId", "fidm");
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("reportperm", perm);
        customParams.put("dmmodelid", modelId);
        // Same parameter layout as the plugin preview, but the document type is the report-edit
        // type and the target form is fidm_wpspluginreport_edit.
        customParams.put("documentFormType", DocumentFormType.RpeortEdit.getType());
        // The keys listed here are the five report keys plus documentFormType.
        customParams.put("middlePagefields", String.join(",", customParams.keySet()));
        customParams.put("documentFormId", "fidm_wpspluginreport_edit");

        IFormView parentView = view.getParentView();
        // 弹出中间页面
        String formId = "fidm_wpsplugin_middle";
        // The page id is unique for each call, so each edit request opens its own middle page.
        String pageId = formId + GlobalIdUtil.genGlobalLongId();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
        formShowParameter.setPageId(pageId);
        // 获取文档后台url在前端打开
        parentView.showForm(formShowParameter);
        view.sendFormAction(parentView);

    }

    private static void openEditPageByWps(IFormView view, Long reportId, Long modelId, String perm) {
        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        // The edit form id differs from the preview form id, so a report's preview tab and edit
        // tab have different page ids and can be open at the same time.
        String formId = "fidm_wpsreport_edit";
        String pageId = String.valueOf(reportId) + formId;
        // The localized "edit" suffix is loaded from the fi-bcm-formplugin resources under key
        // DmMyReportListPlugin_25.
        String titleTips = ResManager.loadKDString("编辑", "DmMyReportListPlugin_25", "fi-bcm-formplugin",
                new Object[0]);
        // An edit tab already open for this report is reused and activated, not reopened.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name",
                    new QFilter("id", "=", reportId).toArray());

            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("report_id", reportId);
            customParams.put("appId", "fidm");
            customParams.put("KEY_MODEL_ID", modelId);
            customParams.put("reportperm", perm);
            customParams.put("dmmodelid", modelId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle()
                    .setShowType(ShowType.MainNewTabPage);
            // The ternary covers the whole concatenation. A missing report gives an empty caption,
            // while a report named "Annual" gives "Annual-" plus the localized suffix.
            formShowParameter.setCaption(report == null ? "" : report.getString("name") + "-" + titleTips);
            formShowParameter.setPageId(pageId);
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            }
        }
    }

    private static void openEditPageByWebOffice(IFormView view, Long reportId, Long modelId, String perm) {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("report_id", reportId);
        customParams.put("appId", "fidm");
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("reportperm", perm);
        customParams.put("dmmodelid", modelId);

        // WebOffice edit uses the fidm_report_edit form with the same five report params as the
        // other variants.
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("fidm_report_edit");
        webOfficeBrowserParam.setParams(customParams);
        webOfficeBrowserParam.setHideAddressBar(true);

        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        view.openUrl(url);
    }

    /**
     * 打开模板设计页面 根据当前用户浏览器类型来判断使用新标签页还是系统tab签的形式打开
     */
    public static void showTemplateEdit(IFormView view, Long modelId, Long templateId, String perm) {
        // Template design dispatch. Every variant first loads the template and opens nothing if it
        // is absent.
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPS.getType())) {
            // 使用在线wps
            showTemplateEditByWps(view, modelId, templateId, perm);
        } else if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            showTemplateEditByWpsPlugin(view, modelId, templateId, perm);
        } else {
            // 默认还是使用webOffice
            showTemplateEditByWebOffice(view, modelId, templateId, perm);
        }
    }


    private static void showTemplateEditByWebOffice(IFormView view, Long modelId, Long templateId, String perm) {
        // A template id with no matching record ends the call silently, with no message to the
        // user.
        DynamicObject templateDy = DisclosureServiceHelper.getTemplate(templateId);
        if (templateDy == null) {
            return;
        }

        // Template params carry the record's own id, number and name rather than the passed
        // templateId. The permission goes under catalogPerm instead of reportperm.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("templateID", templateDy.get("id"));
        customParams.put("number", templateDy.getString("number"));
        customParams.put("fileName", templateDy.getString("name"));
        customParams.put("appId", "fidm");
        customParams.put("catalogPerm", perm);
        customParams.put("KEY_MODEL_ID", modelId);

        String formId = "fidm_webofficedesign";

        // MSIE or Trident in the user agent marks Internet Explorer. That browser gets the design
        // form as a system main tab, and every other browser gets a WebOffice browser URL.
        String userAgent = RequestContext.get().getUserAgent();
        if (userAgent.contains("MSIE") || userAgent.contains("Trident")) {
            IFormView mainPageView = view.getMainView();
            IFormView parentView = view.getParentView();
            // Example: template 55 gives "55fidm_webofficedesign", letting a second request
            // reactivate the open tab.
            String pageId = String.valueOf(templateId) + formId;
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                view.sendFormAction(childFormView);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(formId);
                formShowParameter.setCustomParams(customParams);
                formShowParameter.getOpenStyle()
                        .setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCaption(templateDy.getString("name"));
                formShowParameter.setPageId(pageId);
                if (parentView != null) {
                    parentView.showForm(formShowParameter);
                    view.sendFormAction(parentView);
                }
            }
        } else {
            // For browsers other than Internet Explorer, no tab reuse is attempted: each call
            // opens a new browser URL.
            WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam(formId);
            webOfficeBrowserParam.setParams(customParams);
            webOfficeBrowserParam.setHideAddressBar(true);
            String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
            view.openUrl(url);
        }
    }

    private static void showTemplateEditByWps(IFormView view, Long modelId, Long templateId, String perm) {
        // Same lookup and silent return as the WebOffice variant.
        DynamicObject templateDy = DisclosureServiceHelper.getTemplate(templateId);
        if (templateDy == null) {
            return;
        }
        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        String formId = "fidm_wpsdesign";
        // The page id is keyed by template id and fidm_wpsdesign, so an open design tab for the
        // same template is reactivated instead of duplicated.
        String pageId = String.valueOf(templateId) + formId;
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("templateID", templateDy.get("id"));
            customParams.put("number", templateDy.getString("number"));
            customParams.put("fileName", templateDy.getString("name"));
            customParams.put("appId", "fidm");
            customParams.put("catalogPerm", perm);
            customParams.put("KEY_MODEL_ID", modelId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle()
                    .setShowType(ShowType.MainNewTabPage);
            // Unlike the report edit caption, the template caption has no suffix and is never
            // empty, because a null template already returned.
            formShowParameter.setCaption(templateDy.getString("name"));
            formShowParameter.setPageId(pageId);
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            }
        }
    }

    private static void showTemplateEditByWpsPlugin(IFormView view, Long modelId, Long templateId, String perm) {
        DynamicObject templateDy = DisclosureServiceHelper.getTemplate(templateId);
        if (templateDy == null) {
            return;
        }
        // 没有章节的话先初始化一个章节
        DisclosureServiceHelper.initTemplateDefaultChapter(templateId);

        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("templateID", templateDy.get("id"));
        customParams.put("number", templateDy.getString("number"));
        customParams.put("fileName", templateDy.getString("name"));
        customParams.put("appId", "fidm");
        customParams.put("catalogPerm", perm);
        customParams.put("KEY_MODEL_ID", modelId);


        // The document type marks this as a design edit. The keys joined on the next line are the
        // six template keys plus documentFormType.
        customParams.put("documentFormType", DocumentFormType.DesginEdit.getType());
        customParams.put("middlePagefields", String.join(",", customParams.keySet()));
        // fidm_wpsplugindesign is the form the middle page should eventually open. It is added
        // after middlePagefields, so it is not among the listed fields.
        customParams.put("documentFormId", "fidm_wpsplugindesign");
        IFormView parentView = view.getParentView();

        String formId = "fidm_wpsplugin_middle";
        // A fresh id per call means repeated design requests each open a new middle page.
        String pageId = formId + GlobalIdUtil.genGlobalLongId();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
        formShowParameter.setPageId(pageId);
        // 获取文档后台url在前端打开
        parentView.showForm(formShowParameter);
        view.sendFormAction(parentView);
    }


    /**
     * 预览文档
     */
    public static void showPreviewDoc(IFormView view, Long dmModelId, String docUrl, String title) {
        // An empty or missing document URL ends the call before the configuration is read, so
        // nothing opens.
        if (StringUtil.isEmptyString(docUrl)) {
            return;
        }
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPS.getType())) {
            /* 在线预览文件 */
            WpsServiceHelper.previewByUrl(view, "fidm", dmModelId, title, docUrl);
        } else if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            // The random file name is used only to upload the temporary copy. The title, not this
            // name, is the caption passed to the plugin preview below.
            String fileName = DisclosureFileHelper.getRandFileName(title, null);
            String url = DisclosureFileHelper.uploadTempFile(docUrl, fileName, true);
            WpsPluginServiceHelper.previewByUrl(view, dmModelId, title, url);
        } else {
            showPreviewDocByWebOffic(view, docUrl);
        }
    }

    private static void showPreviewDocByWebOffic(IFormView view, String docUrl) {
        // WebOffice preview passes only the document URL, under the key "url", to the
        // fidm_docpreview form.
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("fidm_docpreview");
        Map<String, Object> params = new HashMap<>(4);
        params.put("url", docUrl);
        webOfficeBrowserParam.setParams(params);
        webOfficeBrowserParam.setHideAddressBar(true);
        // As with the other WebOffice paths, the result is opened as a browser URL with the
        // address bar hidden.
        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        view.openUrl(url);
    }
}
