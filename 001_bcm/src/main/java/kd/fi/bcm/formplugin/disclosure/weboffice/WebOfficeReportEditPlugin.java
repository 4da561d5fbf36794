/*
 * Shows one chapter of a disclosure report in a WebOffice control, lets the user edit it, and
 * writes the edited document back. dataInit loads the chapter data and sends it to the Vue side,
 * caches the chapter's bookmark list, opens the chapter's preview document, and locks the chapter
 * when the status check passes. saveDoc and resetDataOper both ask the control to save, and each
 * puts a flag under KEY_SAVEFILETYPE: "0" means a plain save and "1" means a data replacement. The
 * control then uploads the file, and afterUpload reads that flag to choose between
 * saveDocFromUpload and resetDataFromUpload, then clears the flag. evFocusBookMark reads the
 * cached bookmarks to move the cursor in the document.
 */
package kd.fi.bcm.formplugin.disclosure.weboffice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractReportEidtPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportGenerateUpdateService;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

public class WebOfficeReportEditPlugin extends AbstractReportEidtPlugin implements UploadListener, BeforeF7SelectListener, WebOfficeDataListener, MainPage {
    
    /**
     * The same value is the callback key that afterUpload requires, so uploads from any other
     * control are ignored.
     */
    protected static final String CTL_WEBOFFICE_AP = "webofficeap"; //WebOffice标识
    /**
     * The list is stored as a serialized string made by toByteSerialized, and getChapterBookmarks
     * turns it back into a list.
     */
    protected static final String KEY_BOOKMARKS = "KEY_BOOKMARKS"; //缓存报告当前章节的书签
    /**
     * "0" selects a plain save and "1" selects data replacement; afterUpload reads the flag and
     * removes it.
     */
    protected static final String KEY_SAVEFILETYPE = "KEY_SAVEFILETYPE"; //文件保存类型
    /**
     * afterUpload removes this key in its finally block, together with the save type.
     */
    protected static final String KEY_SAVEDATA = "KEY_SAVEDATA"; //webOffice上传回调缓存标识

    @Override
    protected WordViewEnum getWordView() {
        return WordViewEnum.WEBOFFICE;
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are added only when the form has the control; the upload listener receives the
        // saved file and the data listener receives the doc-change results.
        WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
        if (webOffice != null) {
            webOffice.addUploadListener(this);
            webOffice.addDataListener(this);
        }
    }   

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }
    
    @Override
    public void afterUpload(UploadEvent evt) {
        // Without a selected chapter there is nothing to attach the upload to, so the event is
        // dropped before it is read.
        Long selectChapterId = getSelectChapterId();
        if (selectChapterId == null) {
            return;
        }
        Object[] urls = evt.getUrls();
        String keyName =  evt.getCallbackKey();
        if (!CTL_WEBOFFICE_AP.equals(keyName)) {
            return;
        }
        // urls[0] must be a Map describing the uploaded file; anything else is treated as no
        // document.
        if (!(urls[0] instanceof Map)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传文档。", "AbstractDesignPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        try {
            // A missing flag or "0" falls through to the plain save; only "1" starts data
            // replacement.
            if ("1".equals(this.getView().getPageCache().get(KEY_SAVEFILETYPE))) {
                //触发重算数据保存
                this.resetDataFromUpload(selectChapterId, urls);
            } else {
                //正常保存
                this.saveDocFromUpload(selectChapterId, urls);
            }
        } catch (Exception ex) {
            // Errors are only logged. The finally block still clears both cache keys, so the next
            // upload does not inherit a stale flag.
            logger.error("afterUpload savedata :", ex);
        } finally {
            this.getPageCache().remove(KEY_SAVEDATA);
            this.getPageCache().remove(KEY_SAVEFILETYPE);
        }
    }
    
    /**
     * Passes the uploaded file's name and url, with the model, report and chapter ids, to
     * replaceData, then opens the URL it returns so the user sees the recomputed document.
     * IOException goes up to afterUpload's catch.
     */
    private void resetDataFromUpload(Long selectChapterId, Object[] urls) throws IOException {
        // handleFileUrl turns the upload result into a map; this method uses only its fileName and
        // url entries.
        Map <String,String> urlMap = WebOfficeServiceHelper.handleFileUrl(urls, "docx");
        //上传文件的信息
        Map<String, Object> filePathDataMap = new HashMap<>(4);
        filePathDataMap.put("appId", "fidm");
        filePathDataMap.put("formId", this.getView().getFormShowParameter().getFormId());
        filePathDataMap.put("pkId", selectChapterId);
        filePathDataMap.put("fileName", urlMap.get("fileName"));
        filePathDataMap.put("url", urlMap.get("url"));
        //替换数据
        String newUrl = ReportGenerateUpdateService.replaceData(getDmModelId(), getReportId(), selectChapterId,filePathDataMap);
        //打开新文件
        openUrl(newUrl, urlMap.get("fileName"));
    }
    
    /**
     * Uploads the file again through uploadFile, stores the returned url as the chapter's
     * previewurl, then stamps the report with the current user and time.
     */
    private void saveDocFromUpload(Long selectChapterId, Object[] urls) {
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(selectChapterId, "fidm_chapter");
        // An empty upload shows an error and leaves the chapter and report unchanged.
        if (null == urls || urls.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传文档。", "ReportDesignPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //解析上传文件的地址信息
        Map<String,String> urlMap = WebOfficeServiceHelper.handleFileUrl(urls, "docx");
        String filePath = urlMap.get("filePath");
        String fileName = urlMap.get("fileName");
        String url = urlMap.get("url");
        //上传文件的信息
        Map<String, Object> filePathDataMap = new HashMap<>(4);
        filePathDataMap.put("appId", "fidm");
        filePathDataMap.put("formId", this.getView().getFormShowParameter().getFormId());
        filePathDataMap.put("pkId", selectChapterId);
        //上传文件，更新章节预览url
        Map<String,String> uploaDataMap = WebOfficeServiceHelper.uploadFile(url, filePath, fileName, filePathDataMap);
        String previewUrl = uploaDataMap.get("url");
        // previewurl is the address that openDoc opens the next time the chapter is shown.
        chapter.set("previewurl", previewUrl);
        try {
            SaveServiceHelper.save(chapter.getDynamicObjectType(), new Object[] {chapter});
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportEditPlgin_2", "fi-bcm-formplugin", new Object[0]));
        } catch (Exception e) {
            // A failed chapter save is only logged; the report's modifier and modifytime below are
            // still updated.
            log.error(e);
        }
        //更新报告修改信息
        DynamicObject report = BusinessDataServiceHelper.loadSingle(this.getReportId(), "fidm_report");
        if (report != null) {
            report.set("modifier", RequestContext.get().getCurrUserId());
            report.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{report});
        }
    }

    /**
     * The bookmark, checkbox, revision and open-status callbacks that WebOfficeDataListener
     * requires are accepted and ignored; only the doc-change result is acted on.
     */
    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent) {
        //获取书签列表
    }

    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {
    	//书签状态检查
    }

    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent) {
        // This is the reply to the request sent by isDocChanged; the flag is handed to the base
        // class.
        boolean isChanged = webOfficeDocChangeEvent.isChanged();
        this.isDocChangedResult(isChanged);
    }

    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent webOfficeBookmarkValueEvent) {
        //书签获取文本
    }

    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent webOfficeCheckboxEvent) {
        //获取所有的复选框
    }

    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent) {
        //获取是否在字段修订
    }

    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {
        //获取控制打开状态
    }
    
    @Override
    protected void dataInit() {
        JSONObject result = null;
        try {
            // The selected node is cached before the data is loaded.
            this.setSelectNodeCache(this.getSelectNode());     
            //操作提示信息
            List<String> strTips = new ArrayList<>(2);
            // The helper fills strTips with messages, which are then shown one by one as tip
            // notifications.
            result = WebOfficeServiceHelper.dataReportEdit(this.getDmModelId(), getChapterIdForVue(), strTips);
            strTips.forEach(m -> this.getView().showTipNotification(m));
            SendToVue(result);
        } catch (Exception ex) {
            logger.error("reporteditdatainit:", ex);
            // On failure an error payload goes to Vue instead. result stays null, so
            // cacheChapterBookmarks stores an empty list.
            SendToVue(DisclosureServiceHelper.dataError(ex));
        }
        //缓存当前选中
        this.cacheChapterIdForVue();
        //缓存章节的书签信息
        this.cacheChapterBookmarks(result);
        //打开文档
        this.openDoc();  
        // The chapter is locked only when the base-class status check passes.
        if(this.checkReportAndChapterStatus()) {
            this.lockChapter();
        }
    }
    
    /**
     * When result is null or has no bookmarkList, an empty list is cached, so a previous chapter's
     * bookmarks are never left behind.
     */
    private void cacheChapterBookmarks(JSONObject dataInit) {
        List<Map<String, Object>> bookmarkList = new ArrayList<>(2);
        if (dataInit != null && dataInit.get("bookmarkList") != null) {
            bookmarkList = (List<Map<String, Object>>)dataInit.get("bookmarkList");
        }
        this.getPageCache().put(KEY_BOOKMARKS, toByteSerialized(bookmarkList));
    }
    
    /**
     * Returns an empty list when nothing is cached under KEY_BOOKMARKS.
     */
    protected List<Map<String, Object>> getChapterBookmarks() {
        List<Map<String, Object>> bookmarkList = new ArrayList<>(2);
        String bookmarkStr =  this.getPageCache().get(KEY_BOOKMARKS);
        if (StringUtil.isEmptyString(bookmarkStr)) {
            return bookmarkList;
        }
        bookmarkList = (List<Map<String, Object>>)deSerializedBytes(bookmarkStr);
        return bookmarkList;
    }
    
    @Override
    protected void isDocChanged() {
        // Only sends the request; the answer arrives later in onGetDocChangeCheckResult.
        WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
        webOffice.isDocChanged();
    }
    
    /**
     * The toolbars are set before the chapter check, so the control is configured even when no
     * chapter is selected. A chapter with a previewurl opens that file; otherwise a blank Word
     * document is created.
     */
    private void openDoc() {
        WebOffice webOffice = this.getView().getControl(CTL_WEBOFFICE_AP);
        webOffice.setMenubar(true);
        webOffice.setTitlebar(false);
        webOffice.setToolbars(true);
        Long chapterId = getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            return;
        }
        //选中节点信息
        DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter",
                "id,name,url,previewurl",
                new QFilter("id", "=", chapterId).toArray());
        // queryOne is used without a null check, so the selected chapter id must exist in
        // fidm_chapter.
        String docUrl = chapter.getString("previewurl");
        String docName = chapter.getString("name");
        try {
            if (StringUtils.isNotEmpty(docUrl)) {
                this.openUrl(docUrl, docName);
            } else {
                webOffice.openNew(WebOfficeFileType.word);
            }
        } catch (Exception e) {
            log.error(ResManager.loadKDString("打开weboffice异常。", "ReportEditPlugin_4", "fi-bcm-formplugin", new Object[0]), e);
            // Any failure while opening is logged and thrown again as KDBizException carrying the
            // original message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }
    
    /**
     * Resolves the full attachment URL, then replaces the file name inside it with its URL-encoded
     * form. For example, "Q1 report" becomes "Q1+report" wherever it appears in the URL. UTF-8 is
     * always supported, so the empty fallback is not reached.
     */
    private void openUrl(String fileUrl, String fileName) {
        String docUrl = UrlService.getAttachmentFullUrl(fileUrl);
        if (org.apache.commons.lang.StringUtils.isEmpty(docUrl)) {
            return;
        }
        String encode = "";
        try {
            encode = URLEncoder.encode(fileName, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            log.info(ex.getMessage());
        }
        docUrl = docUrl.replace(fileName, encode);
        WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
        webOffice.open(docUrl);
    }
    
    /**
     * Returns true once the save has been requested, not once it is stored. The control's upload
     * arrives later at afterUpload, which persists the file.
     */
    @Override
    protected boolean saveDoc() {
        if (!this.checkSelectReportChapter()) {
            return false;
        }
        Long chapterId = this.getSelectChapterId();
        DynamicObject dyn = QueryServiceHelper.queryOne("fidm_chapter",
                "name",
                new QFilter("id", "=", chapterId).toArray());
        String fileName = dyn.getString("name");
        if (StringUtils.isBlank(fileName)) {
            this.getView().showErrorNotification(ResManager.loadKDString("文件名不能为空。", "ReportDesignPlugin_16", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
        String userName = RequestContext.get().getUserName();
        webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
        webOffice.save(fileName);
        // The flag is put after save is called; afterUpload reads it when the upload callback
        // comes in on a later request.
        this.getView().getPageCache().put(KEY_SAVEFILETYPE, "0"); //不进行数据更新
        return true;
    }
    
    /**
     * Same steps as saveDoc, but the flag is "1", and an unknown chapter returns without a
     * message.
     */
    @Override
    protected void resetDataOper() {
        Long chapterId = this.getSelectChapterId();
        DynamicObject dyn = QueryServiceHelper.queryOne("fidm_chapter",
                "name",
                new QFilter("id", "=", chapterId).toArray());
        if (dyn == null) {
            return;
        }
        String fileName = dyn.getString("name");
        if (StringUtils.isBlank(fileName)) {
            this.getView().showErrorNotification(ResManager.loadKDString("文件名不能为空。", "ReportDesignPlugin_16", "fi-bcm-formplugin", new Object[0]));
        } else {
            WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
            String userName = RequestContext.get().getUserName();
            webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
            webOffice.save(fileName);
            this.getView().getPageCache().put(KEY_SAVEFILETYPE, "1"); //进行数据更新
        }
    }

    /**
     * eventArgs is JSON such as {"id":"b1"}. The id is matched against each cached bookmark's
     * itemId, and the matching bookmark's key is passed to locateMark.
     */
    @Override
    protected void evFocusBookMark(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String itemId = jsonObject.getString("id");
        if (StringUtil.isEmptyString(itemId)) {
            return;
        }
        List<Map<String, Object>> bookmarkList = this.getChapterBookmarks();
        // The first matching bookmark is used; when none matches, nothing happens.
        Map<String, Object> findBookmark = bookmarkList.stream().filter(m -> m.get("itemId").equals(itemId)).findAny().orElse(null);
        if (findBookmark != null) {
            String key = findBookmark.get("key").toString();
            if (!StringUtil.isEmptyString(key)) {
                try {
                    WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
                    webOffice.locateMark(key);
                } catch (Exception ex) {
                    // A failure to locate the bookmark is only logged, so the page keeps working.
                    logger.error(" webOffice.locateMark:", ex);
                }
            }
        }
    }

}
