/*
 * Dialog that takes the first uploaded attachment, moves it from the temporary file cache into the
 * attachment file service, and hands the result back to the page that opened it. On confirm it
 * reads the attachment panel and the formId and pkId custom parameters. It then calls
 * uploadTempFile, which stores the file under a name built by getAttachmentFileName, returns the
 * serialized result map and closes. The close button only closes the dialog.
 */
package kd.fi.bcm.formplugin.faranalysis;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 上传图片，只取第一个附件
 * 
 */
public class AnalysisUploadImagePlugin extends AbstractBaseFormPlugin {
 
    private static final String BTN_CONFIRM = "btn_confirm";
    private static final String BTN_CLOSE = "btn_close";
    private static final String ATTACHMENT_PANEL = "attchment";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_CONFIRM, BTN_CLOSE);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Keys other than the two buttons fall through with no action.
        switch (key) {
            case BTN_CONFIRM:
                confirm();
                break;
            case BTN_CLOSE:
                this.getView().close();
                break;
        }
    }
    
    private void confirm() {
        Control attachmentControl = this.getView().getControl(ATTACHMENT_PANEL);
        AttachmentPanel panel = (AttachmentPanel)attachmentControl;
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        // An empty panel shows a tip and leaves the dialog open so the user can still upload.
        if (CollectionUtils.isEmpty(attachmentData) || attachmentData.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传文件", "AnalysisUploadImagePlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String formId = (String)this.getView().getFormShowParameter().getCustomParam("formId");
        String pkId = (String)this.getView().getFormShowParameter().getCustomParam("pkId");
        // Only the first attachment is read; any further uploads are ignored.
        String url = (String)attachmentData.get(0).get("url");
        String fileName = (String)attachmentData.get(0).get("name");
        String type = (String)attachmentData.get(0).get("type");
        
        Map<String, Object> filePathDataMap = new HashMap<>(4);
        filePathDataMap.put("appId", "far");
        //自定义动态目录
        filePathDataMap.put("formId", formId);
        //自定义一个唯一编码
        filePathDataMap.put("pkId", pkId);
        // url is passed both as the source and as filePath, so the returned filePath holds the
        // pre-upload address even after the file has moved.
        Map<String, String> uploaDataMap = uploadTempFile(url, url, fileName, filePathDataMap, type);
        // Serialized, as the analysis page's selectImageReturn reads it back.
        returnDataToParent(toByteSerialized(uploaDataMap));
        this.getView().close();
    }
    
    /**
     * 上传到文件网关
     * @param url
     * @param filePath
     * @param fileName
     * @param fileNameData
     * @param type
     * @return
     */
    public static Map<String, String> uploadTempFile(String url, String filePath, String fileName, Map fileNameData, String type) {
        Map<String, String> dataMap = new HashMap<>();
        String appId = (String)fileNameData.get("appId");
        String formId = (String)fileNameData.get("formId");
        Object pkId = fileNameData.get("pkId");
        String turl = "";
        // Only temporary-cache URLs are uploaded; any other URL is kept and only expanded to a
        // full attachment address below.
        if (url.contains("tempfile")) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream in = cache.getInputStream(url);
            FileService service = FileServiceFactory.getAttachmentFileService();
            FileItem fileItem = null;
            String utf8FileName = fileName;
            try {
                // The name is URL-encoded as UTF-8; if encoding fails, the raw name is kept and
                // the error is logged.
                utf8FileName = URLEncoder.encode(utf8FileName, "utf-8");
            } catch (UnsupportedEncodingException e) {
                log.info(e.getMessage());
            }
            // The encoded name goes first and the storage path from getAttachmentFileName second,
            // and that path is built from the raw fileName.
            fileItem = new FileItem(utf8FileName, getAttachmentFileName(appId, formId, pkId, fileName), in);
            fileItem.setCreateNewFileWhenExists(false);
            turl = service.upload(fileItem);
            try {
                // The stream is closed once service.upload has read it.
                in.close();
            } catch (IOException e) {
                log.info(e.getMessage());
            }
            // The cache entry is removed after upload, so the temporary URL cannot be read again.
            cache.remove(url);
            url = turl;
        }
        dataMap.put("fileName", fileName);
        dataMap.put("filePath", filePath);
        // docUrl is built from the uploaded path when a temp file was moved, otherwise from the
        // URL as given.
        String docUrl = UrlService.getAttachmentFullUrl(url);
        dataMap.put("url", docUrl);
        return dataMap;
    }

    /**
     * 文件网关的fileName取名规则,这里通过FileNameUtils获取fileName.
     *
     * @param appId    应用Id
     * @param formId   页面Id
     * @param pkId     主键Id
     * @param filename 文件名称
     * @return String
     */
    public static String getAttachmentFileName(String appId, String formId, Object pkId, String filename) {
        // Tenant and account come from the current request context, so the stored name is scoped
        // to the caller's tenant and account.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String fileName = FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, pkId, filename);
        return fileName;
    }
}
