/*
 * Builds the page configuration and data payloads for the disclosure chapter editor that uses an
 * online office document, and stores the edited document when a chapter is saved. The init and
 * report-edit calls combine chapter data from DisclosureServiceHelper with the page config from
 * getDefaultPageConfig. Saving runs in this order: handleFileUrl reads the client file path and
 * name, then an ISaveOperation built from uploadFile is passed to DisclosureServiceHelper.save,
 * which decides when the upload runs. previewByUrl opens a document in a separate browser page
 * with no address bar.
 */
package kd.fi.bcm.formplugin.disclosure.weboffice;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.formplugin.disclosure.base.ISaveOperation;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class WebOfficeServiceHelper {
    /**
     * Used only to log, at info level, failures to URL-encode a file name or to close the uploaded
     * stream.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WebOfficeServiceHelper.class);

    /**
     * Adds "pageConfig", built from the chapter's "url" field, to the base payload. The chapter
     * row must exist, because the queryOne result is read without a null check.
     */
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips) {
        JSONObject dataObj = DisclosureServiceHelper.dataInit(dmModelId, chapterId, isReset, strTips);
        DynamicObject chapterDy = QueryServiceHelper.queryOne("fidm_chapter", "url", new QFilter("id", "=", chapterId).toArray());
        Object pageConfig = getDefaultPageConfig(dmModelId, chapterId, chapterDy.getString("url"), false);
        dataObj.put("pageConfig", pageConfig);
        return dataObj;
    }

    /**
     * The save result is item1 of the tuple from DisclosureServiceHelper.save. The upload does not
     * happen here: it runs only when DisclosureServiceHelper.save invokes the lambda, whose return
     * value is the new attachment URL.
     */
    public static boolean save(Long dmModelId, Long chapterId, String eventArgs, Object[] urls) {
        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        Map<String, String> urlMap = handleFileUrl(urls);
        String filePath = urlMap.get("filePath");
        String fileName = urlMap.get("fileName");
        String tempUrl = urlMap.get("url");
        // appId, formId and the chapter's pkId are later turned into the attachment storage name
        // by DisclosureFileHelper.getAttachmentFileName.
        Map<String, Object> filePathDataMap = new HashMap<>(4);
        filePathDataMap.put("appId", "fidm");
        filePathDataMap.put("formId", "fidm_webofficedesign");
        filePathDataMap.put("pkId", chapter.getLong("id"));
        // The lambda ignores its argument. It returns an empty string when tempUrl does not
        // contain "tempfile", because uploadFile then skips the upload.
        ISaveOperation saveOperation = (ignored) -> {
            Map<String, String> uploaDataMap = uploadFile(tempUrl, filePath, fileName, filePathDataMap);
            String newFileUrl = uploaDataMap.get("url");
            return newFileUrl;
        };
        Tuple<Boolean, String> result = DisclosureServiceHelper.save(dmModelId, chapterId, saveOperation, eventArgs);

        return result.item1;
    }

    /**
     * Unlike dataInit, this builds the page config from the chapter's "previewurl". It then
     * combines the item and bookmark lists from getDataInit with the model's dimension list and
     * i18n texts.
     */
    public static JSONObject dataReportEdit(Long dmModelId, Long chapterId, List<String> strTips) {
        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        Object pageConfig = getDefaultPageConfig(dmModelId, chapterId, chapter.getString("previewurl"), false);
        Map<String, Object> dataInit = DisclosureServiceHelper.getDataInit(dmModelId, chapterId, false, strTips);
        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
        return DisclosureVueHelper.dataChapterPreviewResult(dataInit.get("itemList"), dataInit.get("bookmarkList"), pageConfig, dimList, DisclosureServiceHelper.getI18n());
    }

    /**
     * An empty docUrl does nothing. Otherwise docUrl becomes the "url" parameter of the
     * fidm_docpreview page, and the built address is opened in the view.
     */
    public static void previewByUrl(IFormView view, String docUrl) {
        if (StringUtil.isEmptyString(docUrl)) {
            return;
        }
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("fidm_docpreview");
        Map<String, Object> params = new HashMap<>(4);
        params.put("url", docUrl);
        webOfficeBrowserParam.setParams(params);
        webOfficeBrowserParam.setHideAddressBar(true);
        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        view.openUrl(url);
    }

    public static Object getDefaultPageConfig(Long dmModelId, Long chapterId, String url, boolean isRead) {
        JSONObject dataObj = new JSONObject();
        // A positive chapterId is used as the id. A null, zero or negative chapterId gets a newly
        // generated global id, so two such calls give different ids.
        dataObj.put("id", chapterId != null && chapterId > 0 ? chapterId.toString() : String.valueOf(GlobalIdUtil.genGlobalLongId()));
        DisclosureServiceHelper.setPageConfigForChapterInfo(dataObj, chapterId);
        dataObj.put("type", WordViewEnum.WEBOFFICE.getType());
        // The token is only added when the request has a non-empty global session id, so the
        // client may receive a config without it.
        if (!StringUtil.isEmptyString(RequestContext.get().getGlobalSessionId())) {
            dataObj.put("token", RequestContext.get().getGlobalSessionId());
        }
        return dataObj;
    }

    /**
     * Only urls[0] is read, so the array must have at least one element. If it is a Map, its "url"
     * fills both filePath and url, and its "name" fills fileName. For example, {url:"u1",
     * name:"Report"} gives fileName "Report", filePath "u1" and url "u1". A missing key throws on
     * toString. Any element that is not a Map gives three empty strings.
     */
    public static Map<String, String> handleFileUrl(Object[] urls) {
        Map<String, String> dataMap = new HashMap<>(2);
        Object urlData = urls[0];
        String filePath = "";
        String fileName = "";
        String url = "";
        if (urlData instanceof Map) {
            filePath = ((Map) urlData).get("url").toString();
            fileName = ((Map) urlData).get("name").toString();
            url = filePath;
        }

        dataMap.put("fileName", fileName);
        dataMap.put("filePath", filePath);
        dataMap.put("url", url);
        return dataMap;
    }

    public static Map<String, String> uploadFile(String tempUrl, String filePath, String fileName, Map fileNameData) {
        Map<String, String> dataMap = new HashMap<>(2);
        // The name always gets ".docx" appended, so "Report" is uploaded as "Report.docx". The
        // returned fileName carries this suffix.
        String suffix = ".docx";
        String appId = (String) fileNameData.get("appId");
        String formId = (String) fileNameData.get("formId");
        Object pkId = fileNameData.get("pkId");
        String turl = "";
        fileName = fileName + suffix;
        String utf8FileName = fileName;
        try {
            // If encoding fails, the plain name stays in utf8FileName and is used as the item
            // name.
            utf8FileName = URLEncoder.encode(utf8FileName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            logger.info(e.getMessage());
        }

        // Only a temp-cache URL is uploaded. Any other URL leaves turl empty, and the map's "url"
        // is empty.
        if (tempUrl.contains("tempfile")) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

            InputStream in = cache.getInputStream(tempUrl);
            //将文件存储至FileService中并获取id
            FileService service = FileServiceFactory.getAttachmentFileService();
            // The URL-encoded name is the item's display name, while the plain name with the
            // suffix goes into the storage path.
            FileItem fileItem = new FileItem(utf8FileName, DisclosureFileHelper.getAttachmentFileName(appId, formId, pkId, fileName), in);
            fileItem.setCreateNewFileWhenExists(false);
            turl = service.upload(fileItem);
            // The stream is closed and the cache entry removed only after upload returns. If
            // upload throws, both steps are skipped.
            try {
                in.close();
            } catch (IOException e) {
                logger.info(e.getMessage());
            }
            cache.remove(tempUrl);
        }
        dataMap.put("fileName", fileName);
        dataMap.put("filePath", filePath);
        dataMap.put("url", turl);
        return dataMap;
    }

    /**
     * Returns the same three keys from urls[0] as handleFileUrl(Object[]), with the same rules for
     * Map and non-Map elements.
     */
    public static Map<String, String> handleFileUrl(Object[] urls, String type) {
        Map<String, String> dataMap = new HashMap<>();
        Object urlData = urls[0];
        String filePath = "";
        String fileName = "";
        String url = "";
        if (urlData instanceof Map) {
            filePath = ((Map) urlData).get("url").toString();
            fileName = ((Map) urlData).get("name").toString();
            url = filePath;
        }

        dataMap.put("fileName", fileName);
        dataMap.put("filePath", filePath);
        dataMap.put("url", url);
        return dataMap;
    }
}
