/*
 * Opens a report's whole document in a WebOffice control for viewing only. dataInit looks up the
 * report's docurl and name, caches the name, and calls openUrl. openUrl configures the control and
 * opens the resolved URL, or a blank Word document when there is no docurl. Listeners are
 * registered, but afterUpload and every data callback are empty, so nothing from this view is
 * saved.
 */
package kd.fi.bcm.formplugin.disclosure.weboffice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.Objects;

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
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractReportViewPlugin;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public class WebOfficeReportViewPlugin extends AbstractReportViewPlugin implements UploadListener, BeforeF7SelectListener, WebOfficeDataListener, MainPage {

    protected static final String CTL_WEBOFFICE_AP = "webofficeap"; //WebOffice标识

    @Override
    protected WordViewEnum getWordView() {
        return WordViewEnum.WEBOFFICE;
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are added only when the form has the control; all of their callbacks below do
        // nothing.
        WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
        if (webOffice != null) {
            webOffice.addUploadListener(this);
            webOffice.addDataListener(this);
        }
    }   

    /**
     * Uploads are ignored, so any save made in the control is not stored by this view.
     */
    @Override
    public void afterUpload(UploadEvent evt) {

    }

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
        // When the report id is missing or no report record is found, the method returns before
        // openUrl, so the control is not configured or opened.
        Long reportId = getReportId();
        if (Objects.isNull(reportId)) {
            return;
        }
        //报告信息
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report",
                "id,name,docurl,isedit",
                new QFilter("id", "=", reportId).toArray());
        if (report == null) {
            return;
        }
        String docUrl = report.getString("docurl");
        String docName = report.getString("name");
        // The name is cached before the document is opened, so it stays in the page cache even if
        // opening throws.
        this.getView().getPageCache().put("reportname", docName);
        try {
            this.openUrl(docUrl, docName);
        } catch (Exception e) {
            log.error(ResManager.loadKDString("打开weboffice异常", "AbstractReportViewPlugin_5", "fi-bcm-formplugin", new Object[0]), e);
            // Any failure while opening is logged and thrown again as KDBizException with the
            // original message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }
    
    /**
     * Sets menubar, titlebar and toolbars first. With an empty fileUrl a blank Word document is
     * created; otherwise the file name inside the resolved URL is URL-encoded, for example "Q1
     * report" becomes "Q1+report".
     */
    private void openUrl(String fileUrl, String fileName) {
        WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
        webOffice.setMenubar(true);
        webOffice.setTitlebar(false);
        webOffice.setToolbars(true);
        if (StringUtils.isNotEmpty(fileUrl)) {
            String docUrl = UrlService.getAttachmentFullUrl(fileUrl);
            // When the attachment URL cannot be resolved, nothing is opened and the control stays
            // empty.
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
            webOffice.open(docUrl);
        } else {
            webOffice.openNew(WebOfficeFileType.word);
        }
    }
    
}
