/*
 * Builds the JSON packets that load a document into a WPS-plugin view, and writes edited documents
 * back as chapter files. The init, preview and edit builders fetch chapter or report records and
 * derive a .docx file name. Each passes that name and a source URL to getDefaultPageConfig, which
 * prepares the document link and the form keys, and then sets its own width and minWidth. The two
 * save methods read docId and saveUploadUrl from the pageConfig inside the event JSON and upload
 * the edited file. previewByUrl opens a middle form inside the parent view.
 */
package kd.fi.bcm.formplugin.disclosure.wpsplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.formplugin.disclosure.base.ISaveOperation;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.disclosure.wps.WpsFileServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Wpsplugin helper类
 * 
 */
public class WpsPluginServiceHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WpsPluginServiceHelper.class);

    /**
     * 拼接附件数据。
     */
    public static JSONObject dataMiddle(String documentFormType, String url) {
        // Wraps the given url with the WPSPLUGIN type, the URL prefix and a fresh global id. No
        // file is uploaded here, unlike in the page-config builders.
        JSONObject dataObj = new JSONObject();
        dataObj.put("type", WordViewEnum.WPSPLUGIN.getType());
        dataObj.put("url", url);
        dataObj.put("prefixUrl", DisclosureFileHelper.getUrlPrefix());
        dataObj.put("id", String.valueOf(GlobalIdUtil.genGlobalLongId()));
        dataObj.put("documentFormType", documentFormType);
        return DisclosureVueHelper.dataMiddle(dataObj, DisclosureServiceHelper.getI18n());
    }

    /**
     * 初始化模板加载的数据包
     */
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips) {
        // Starts from the shared init packet and adds only a pageConfig built for this chapter.
        JSONObject dataObj = DisclosureServiceHelper.dataInit(dmModelId, chapterId, isReset, strTips);

        DynamicObject chapterDy = DisclosureServiceHelper.getChapter(chapterId);

        // The name joins template name and chapter name with "-" and passes through
        // getRandFileName with an empty second argument.
        String fileName =
                DisclosureFileHelper.getRandFileName(chapterDy.getString("template.name") + "-" + chapterDy.getString("name"), "");

        // Passing true always prepares a temporary copy: an empty chapter url yields an empty temp
        // file, otherwise the chapter file is copied.
        JSONObject pageConfig = getDefaultPageConfig(chapterId, fileName, chapterDy.getString("url"), true);
        pageConfig.put("width", 960);
        pageConfig.put("minWidth", 650);
        dataObj.put("pageConfig", pageConfig);

        return dataObj;
    }

    public static JSONObject dataReportPreview(Long reportId, Long chapterId, String url, boolean isNeedCreateTempFile) {
        StringBuilder sb = new StringBuilder();
        DynamicObject report = DisclosureServiceHelper.getReport(reportId);
        sb.append(report.getString("name"));

        // chapterId is unboxed here, so it must not be null. Zero or less means the whole report,
        // so a report "Annual" gives "Annual.docx", while chapter "Notes" gives
        // "Annual-Notes.docx".
        if (chapterId > 0) {
            DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
            sb.append("-").append(chapter.getString("name"));
        }
        sb.append(".docx");
        String fileName = sb.toString();
        JSONObject pageConfig = getDefaultPageConfig(chapterId, fileName, url, isNeedCreateTempFile);
        pageConfig.put("width", 360);
        pageConfig.put("minWidth", 360);
        return DisclosureVueHelper.dataPreviewResult(pageConfig, DisclosureServiceHelper.getI18n());
    }

    /**
     * 报表编辑。
     */
    public static JSONObject dataReportEdit(Long dmModelId, Long reportId, Long chapterId, List<String> strTips, String url, boolean isNeedCreateTempFile) {

        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        DynamicObject report = DisclosureServiceHelper.getReport(reportId);
        // Unlike the preview, this always appends the chapter name, so chapterId must resolve to a
        // chapter.
        String fileName = report.getString("name") + "-" + chapter.getString("name") + ".docx";
        // With no url given, the chapter's stored previewurl is used and a temp copy is forced, so
        // the stored file is opened through a copy.
        if (StringUtils.isEmpty(url)) {
            url = chapter.getString("previewurl");
            isNeedCreateTempFile = true;
        }
        JSONObject pageConfig = getDefaultPageConfig(chapterId, fileName, url, isNeedCreateTempFile);
        pageConfig.put("width", 640);
        pageConfig.put("minWidth", 640);
        // Reset is false here, and only itemList and bookmarkList from this map are passed on,
        // together with the model's dimension list.
        Map<String, Object> dataInit = DisclosureServiceHelper.getDataInit(dmModelId, chapterId, false, strTips);

        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);

        return DisclosureVueHelper.dataChapterPreviewResult(dataInit.get("itemList"), dataInit.get("bookmarkList"), pageConfig, dimList,
                DisclosureServiceHelper.getI18n());
    }

    /**
     * 保存模板章节。
     */
    public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String eventArgs) {

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        String docId = pageConfig.getString("docId");

        // Both docId and saveUploadUrl are checked before DisclosureServiceHelper.save runs, so a
        // missing value aborts with KDBizException and nothing is saved.
        if (StringUtil.isEmptyString(docId)) {
            throw new KDBizException("docId not exists");
        }

        String tempUrl = pageConfig.getString("saveUploadUrl");

        if (StringUtil.isEmptyString(tempUrl)) {
            throw new KDBizException("saveUploadUrl not exists");
        }
        String formId = "fidm_reportdesign";
        String fileName = chapter.getString("name") + ".docx";
        // The upload is wrapped in an ISaveOperation so DisclosureServiceHelper.save decides when
        // it runs. The lambda ignores its argument and returns the new file URL.
        ISaveOperation saveOperation = (ISaveOperation) c -> {
            String newFileUrl = WpsFileServiceHelper.uploadFile(tempUrl, formId, docId, fileName);
            return newFileUrl;
        };
        Tuple<Boolean, String> result = DisclosureServiceHelper.save(dmModelId, chapterId, saveOperation, eventArgs);
        // Only the Boolean part of the save result reaches the caller; the string part is dropped.
        return result.item1;
    }

    public static void previewByUrl(IFormView view, Long dmModelId, String name, String url) {
        if (StringUtil.isEmptyString(url)) {
            return;
        }
        IFormView parentView = view.getParentView();
        String formId = "fidm_wpsplugin_middle";
        // Appending a fresh global id to the form id gives each preview its own page, so repeated
        // previews do not share one page.
        String pageId = formId + GlobalIdUtil.genGlobalLongId();
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        customParams.put("KEY_MODEL_ID", dmModelId);
        customParams.put("name", name);
        customParams.put("url", url);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);

        formShowParameter.setPageId(pageId);
        // The form opens in the parent view as a tooltip, and the current view then sends the
        // parent view's form actions.
        parentView.showForm(formShowParameter);
        view.sendFormAction(parentView);
    }

    private static JSONObject getDefaultPageConfig(Long chapterId, String fileName, String docUrl, boolean isNeedCreateTempFile) {
        // A new docId is generated on every call, independent of the chapter. The save methods
        // later read it back from pageConfig.docId.
        Long docId = GlobalIdUtil.genGlobalLongId();
        JSONObject dataObj = new JSONObject();
        // A positive chapterId becomes the id. A null or non-positive one gets a generated string
        // id instead.
        dataObj.put("id", chapterId != null && chapterId > 0 ? chapterId.toString() : String.valueOf(GlobalIdUtil.genStringId()));

        // 拼装章节当前信息
        DisclosureServiceHelper.setPageConfigForChapterInfo(dataObj, chapterId);
        String tempUrl = "";

        // There are three cases. A temp copy of docUrl is made, or an empty temp file when docUrl
        // is empty. Without a temp copy, docUrl is used as is with a token added.
        if (isNeedCreateTempFile) {
            if (StringUtil.isEmptyString(docUrl)) {
                tempUrl = DisclosureFileHelper.uploadEmptyTempFile(fileName, true);
            } else {
                tempUrl = DisclosureFileHelper.uploadTempFile(docUrl, fileName, true);
            }
        } else {
            tempUrl = DisclosureFileHelper.addToken(docUrl);
        }
        dataObj.put("docId", docId.toString());
        dataObj.put("wpsUrl", tempUrl);
        dataObj.put("prefixUrl", DisclosureFileHelper.getUrlPrefix());
        dataObj.put("wpsUrlFileName", fileName);
        dataObj.put("type", WordViewEnum.WPSPLUGIN.getType());

        // The session token is added only when the global session id is non-empty.
        if (!StringUtil.isEmptyString(RequestContext.get().getGlobalSessionId())) {
            dataObj.put("token", RequestContext.get().getGlobalSessionId());
        }
        dataObj.put("appId", "fidm");
        dataObj.put("formId", "fidm_wpsplugindesign");
        return dataObj;
    }

    /**
     * 保存报表文件用于预览。
     */
    public static boolean saveReportChapter(Long reportId, Long chapterId, String eventArgs) {

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        // The chapter is loaded directly here, and a missing record throws a localized
        // KDBizException before any upload.
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            throw new KDBizException(ResManager.loadKDString("章节数据不存在", "DisclosureServiceHelper_3", "fi-bcm-formplugin", new Object[0]));
        }
        String docId = pageConfig.getString("docId");
        String tempUrl = pageConfig.getString("saveUploadUrl");
        String formId = "fidm_webofficedesign";
        String fileName = chapter.getString("name") + ".docx";

        // The upload runs before the transaction below, so its URL already exists when the chapter
        // record is saved.
        String newFileUrl = WpsFileServiceHelper.uploadFile(tempUrl, formId, docId, fileName);
        chapter.set("previewurl", newFileUrl);
        chapter.set("modifytime", TimeServiceHelper.now());
        // The chapter save runs in a required transaction. Any failure marks it for rollback and
        // is rethrown as a KDBizException carrying the original message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {chapter});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
            }
        }

        // The report's modifier and modify time are saved after, and outside, the chapter
        // transaction. A report that cannot be loaded is skipped silently.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");

        if (null != report) {
            report.set("modifier", RequestContext.get().getCurrUserId());
            report.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {report});
        }
        // Returns true whenever no exception was thrown.
        return true;
    }

}
