/*
 * Static helpers that build the WPS page configuration for the Vue control and write edited WPS
 * documents back. Each view builder goes through getDefaultPageConfig, which gets a temporary
 * document URL and docId from WpsFileServiceHelper and adds the chapter info, type and session
 * token; the builders differ in which URL they open and what data they add. Both save methods find
 * the newest version of the docId in fidm_wpsfile_history and re-upload its file.
 * saveReportChapter stores the new URL on the chapter's previewurl, while saveTemplateChapter
 * hands the upload to DisclosureServiceHelper.save. previewByUrl opens a fidm_wpspreview form for
 * a URL in a new main tab.
 */
package kd.fi.bcm.formplugin.disclosure.wps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.formplugin.disclosure.base.ISaveOperation;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class WpsServiceHelper {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WpsServiceHelper.class);


    /**
     * Adds an editable pageConfig, built from the chapter's template url, to the base init data.
     * The chapter row must exist, since its url is read directly.
     */
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips) {
        JSONObject dataObj = DisclosureServiceHelper.dataInit(dmModelId, chapterId, isReset, strTips);

        // 获取章节模版文件
        DynamicObject chapterDy = QueryServiceHelper.queryOne("fidm_chapter", "url", new QFilter("id", QCP.equals, chapterId).toArray());
        // false表示非只读
        Object pageConfig = getDefaultPageConfig(dmModelId, chapterId, chapterDy.getString("url"), false);

        dataObj.put("pageConfig", pageConfig);
        return dataObj;
    }


    /**
     * Editable config for any URL. A chapter id of 0 gets a generated page id instead of a chapter
     * id.
     */
    public static JSONObject dataReportPreview(Long dmModelId, Long chapterId, String url) {
        // false表示非只读
        Object pageConfig = getDefaultPageConfig(dmModelId, chapterId, url, false);
        return DisclosureVueHelper.dataPreviewResult(pageConfig, DisclosureServiceHelper.getI18n());
    }


    /**
     * Opens the chapter's previewurl rather than its template url. It bundles that config with the
     * item and bookmark lists from the init data and the model's dimension list.
     */
    public static JSONObject dataReportEdit(Long dmModelId, Long chapterId, List<String> strTips) {
        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        // 获取预览文件
        Object pageConfig = getDefaultPageConfig(dmModelId, chapterId, chapter.getString("previewurl"), false);
        Map<String, Object> dataInit = DisclosureServiceHelper.getDataInit(dmModelId, chapterId, false, strTips);
        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);

        return DisclosureVueHelper.dataChapterPreviewResult(
                dataInit.get("itemList"),
                dataInit.get("bookmarkList"),
                pageConfig, dimList, DisclosureServiceHelper.getI18n());
    }


    /**
     * Read-only variant with no chapter, so it passes id 0.
     */
    public static JSONObject dataPreview(Long dmModelId, String url) {
        // true表示只读
        Object pageConfig = getDefaultPageConfig(dmModelId, 0L, url, true);
        return DisclosureVueHelper.dataPreviewResult(pageConfig, DisclosureServiceHelper.getI18n());
    }

    /**
     * 保存章节文件
     */
    public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        DynamicObject chapter =DisclosureServiceHelper.getChapter(chapterId);
        // The docId comes from the control's pageConfig, and an unknown docId is rejected below.
        String docId = pageConfig.getString("docId");
        QFilter qf = new QFilter("docid", QCP.equals, docId);
        DynamicObjectCollection wpsfileList = QueryServiceHelper.query("fidm_wpsfile_history", "id,downloadurl,chapterid,version", new QFilter[]{qf}, "version");
        if (wpsfileList.size() == 0) {
            throw new KDBizException("docId=" + docId + "not exists");
        }
        // 当前文档生效版本
        DynamicObject wpsfile = wpsfileList.get(wpsfileList.size() - 1);
        String tempUrl = wpsfile.getString("downloadurl");
        String formId = "fidm_reportdesign";
        String fileName = chapter.getString("name") + ".docx";
        // The upload runs only when DisclosureServiceHelper.save invokes this operation, and the
        // argument it passes is ignored.
        ISaveOperation saveOperation = ignored -> {
            // 重新上传文件并替换
            String newFileUrl = WpsFileServiceHelper.uploadFile(tempUrl, formId, docId, fileName);
            return newFileUrl;
        };
        Tuple<Boolean, String> result = DisclosureServiceHelper.save(dmModelId, chapterId, saveOperation, eventArgs);
        return (boolean) result.item1;
    }



    public static void previewByUrl(IFormView view, String appId, Long dmModelId, String name, String url) {
        // An empty URL opens nothing.
        if (StringUtil.isEmptyString(url)) {
            return;
        }
        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        String formId = "fidm_wpspreview";
        String pageId = GlobalIdUtil.genStringId() + formId;
        String tips = ResManager.loadKDString("预览", "DisclosureServiceHelper_4", "fi-bcm-formplugin", new Object[0]);
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("url", url);
            customParams.put("KEY_MODEL_ID", dmModelId);
            customParams.put("appId", appId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(name + "-" + tips);
            formShowParameter.setPageId(pageId);
            // The preview form is shown through the parent view; without a parent nothing is
            // opened.
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            }
        }
    }


    private static Object getDefaultPageConfig(Long dmModelId, Long chapterId, String url, boolean isRead) {
        Map<String, String> result = WpsFileServiceHelper.createDocTempUrl(dmModelId, chapterId, url, isRead);
        JSONObject dataObj = new JSONObject();
        // A positive chapter id becomes the page id. A null, zero or negative id gets a generated
        // one, which is why the report-level previews pass 0.
        dataObj.put("id", chapterId != null && chapterId > 0 ? chapterId.toString() : String.valueOf(GlobalIdUtil.genStringId()));
        DisclosureServiceHelper.setPageConfigForChapterInfo(dataObj, chapterId);
        dataObj.put("docId", result.get("docId"));
        dataObj.put("wpsUrl", result.get("url"));
        dataObj.put("type", WordViewEnum.WPS.getType());
        // The global session id is sent as the token only when it is non-empty.
        if (!StringUtil.isEmptyString(RequestContext.get().getGlobalSessionId())) {
            dataObj.put("token", RequestContext.get().getGlobalSessionId());
        }

        return dataObj;
    }


    /**
     * Unlike saveTemplateChapter, this uploads right away under the fidm_webofficedesign form. It
     * sets the chapter's previewurl and modifytime, then stamps the report's modifier and time,
     * and it either returns true or throws.
     */
    public static boolean saveReportChapter(Long reportId, Long chapterId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            throw new KDBizException(ResManager.loadKDString("章节数据不存在", "DisclosureServiceHelper_3", "fi-bcm-formplugin", new Object[0]));
        }
        String docId = pageConfig.getString("docId");
        QFilter qf = new QFilter("docid", QCP.equals, docId);
        DynamicObjectCollection wpsfileList = QueryServiceHelper.query("fidm_wpsfile_history", "id,downloadurl,chapterid,version", new QFilter[]{qf}, "version");
        if (wpsfileList.size() == 0) {
            throw new KDBizException("docId=" + docId + "not exists");
        }
        // 当前文档生效版本
        DynamicObject wpsfile = wpsfileList.get(wpsfileList.size() - 1);
        String tempUrl = wpsfile.getString("downloadurl");
        String formId = "fidm_webofficedesign";
        String fileName = chapter.getString("name") + ".docx";
        // 重新上传文件并替换
        String newFileUrl = WpsFileServiceHelper.uploadFile(tempUrl, formId, docId, fileName);
        chapter.set("previewurl", newFileUrl);
        chapter.set("modifytime", TimeServiceHelper.now());
        // The chapter save runs in a required transaction. On failure the transaction is marked
        // for rollback and the error is rethrown as a business exception, so the report below is
        // not touched.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{chapter});
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }
        // 更新报告修改人、修改时间
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        if (report != null) {
            report.set("modifier", RequestContext.get().getCurrUserId());
            report.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{report});
        }
        return true;
    }


}
