/*
 * Backs the attachment panel of a report-upload form. It lets users add and remove files for one
 * report, whose id arrives as the "pkId" form parameter. When data is bound, the plugin loads the
 * report and the files already stored for it, locks the panel if the report is archived, and
 * caches the archive state and whether the list was empty. Upload and remove events then add or
 * delete matching bos_attachment rows. On close, the plugin recounts the attachments and writes
 * the report's attachment flag only if emptiness differs from the cached value.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 报告附件上传
 *
 */
public class ReportUploadPlugin extends AbstractBaseFormPlugin implements UploadListener {
    public static final String KEY_REPORT_ID = "pkId";
    public static final String IS_ATTATCHMENT_ENPTY = "attatchment_flag";
    public static final String IS_REPORT_ARCHIVE = "isArchive";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = getView().getControl("attachmentpanelap");
        // Registering here routes the panel's remove, afterUpload and afterRemove events to this
        // plugin; without it none of the persistence below runs.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        showAttachmentPanel();
    }


    /**
     * 控制上传按钮
     */
    private void showAttachmentPanel() {
        // The "pkId" parameter must be a String holding a long, or Long.valueOf throws; the same
        // parse is repeated in every handler that needs the report id.
        Long reportId = Long.valueOf((String) this.getFormCustomParam(KEY_REPORT_ID));
        //单个报告
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        // Attachments are copied into a fresh list so the panel gets its own list and the
        // emptiness check below sees exactly what was bound.
        List<Map<String, Object>> attachs = new ArrayList<>(16);
        attachs.addAll(AttachmentServiceHelper.getAttachments("fidm_report_upload", reportId, "attachmentpanelap"));
        attachmentPanel.bindData(attachs);
        String isarchived = report.getString("isarchived");
        report.getString("status");
        // Disabling the control blocks uploads in the UI, but remove() also checks the cached
        // value, so deletion is refused even if an event still arrives.
        if ("4".equals(isarchived)) {
            // 已归档的报告，不管是否有编辑权限都不能上传和删除附件
            this.getView().setEnable(Boolean.FALSE, "attachmentpanelap");
        }
        this.getPageCache().put(IS_REPORT_ARCHIVE, isarchived);
        // Stored as "true" or "false" so beforeClosed can compare it with String.valueOf of a
        // fresh check and detect a change during the session.
        this.getPageCache().put(IS_ATTATCHMENT_ENPTY, String.valueOf(attachs.isEmpty()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }


    /**
     * bos_attachment创建一条dy
     */
    private DynamicObject createDynamicObject(Map<String, Object> url, Long pkId) {
        // The temporary upload URL is moved into file storage under the report id, and the
        // returned location becomes fFileId. Name, uid, type, size and timestamps are all taken
        // from the same upload map the panel supplied.
        String urlstr = AttachmentServiceHelper.saveTempToFileService(url.get("url").toString(), "dm", "fidm_report_upload", pkId, url.get("name").toString());
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        dynObj.set("fBillType", "fidm_report_upload");
        dynObj.set("fnumber", url.get("uid"));
        dynObj.set("fInterID", pkId);
        dynObj.set("fFileId", urlstr);
        dynObj.set("fAttachmentName", url.get("name"));
        dynObj.set("fExtName", url.get("type"));
        dynObj.set("fAttachmentSize", url.get("size"));
        dynObj.set("FBillStatus", "A");
        // Creator and modifier are both set to the uploading user, because the row is new.
        dynObj.set("fCreateMen_Id", Long.valueOf(RequestContext.get().getCurrUserId()));
        dynObj.set("fCreateTime", url.get("createdate"));
        dynObj.set("fModifyMen_Id", Long.valueOf(RequestContext.get().getCurrUserId()));
        dynObj.set("fModifyTime", url.get("lastModified"));
        dynObj.set("fattachmentpanel", "attachmentpanelap");
        return dynObj;
    }


    /**
     * 删除前判断是否允许删除附件
     */
    public void remove(UploadEvent evt) {
        // 判断是否已经归档
        if ("4".equals(this.getPageCache().get(IS_REPORT_ARCHIVE))) {
            // Cancelling the event keeps the file in the panel and skips afterRemove, so no
            // bos_attachment row is deleted.
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u62a5\u544a\u5df2\u5f52\u6863\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u9644\u4ef6\u3002", "ReportUploadPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }


    /**
     * 上传成功保存数据
     */
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        Long reportId = Long.valueOf((String) this.getFormCustomParam(KEY_REPORT_ID));
        // Null entries in the URL array are skipped, so the list can be shorter than urls.length;
        // all rows are saved in one batch, and only if at least one was built.
        List<DynamicObject> urlList = new ArrayList<>(urls.length);
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null) {
                Map url = (Map) urls[i];
                urlList.add(createDynamicObject(url, reportId));
            }
        }
        if (urlList.size() > 0) {
            SaveServiceHelper.save(urlList.toArray(new DynamicObject[urlList.size()]));
        }
    }


    /**
     * Deletes the bos_attachment rows whose fnumber matches the uid of each removed file, limited
     * to this report's id, so a uid reused under another report is not affected.
     */
    public void afterRemove(UploadEvent evt) {
        Set<Object> uids = new HashSet<>(16);
        Long reportId = Long.valueOf((String) this.getFormCustomParam(KEY_REPORT_ID));
        for (Object o : evt.getUrls()) {
            uids.add(((Map) o).get("uid"));
        }
        QFBuilder qf = new QFBuilder("fInterID", "=", reportId.toString());
        qf.add("fnumber", "in", uids);
        DeleteServiceHelper.delete("bos_attachment", qf.toArray());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 更新报告的附件标识
        Long reportId = Long.valueOf((String) this.getFormCustomParam(KEY_REPORT_ID));
        // Rereads attachments from storage instead of the panel, so the count reflects what was
        // actually saved or deleted.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("fidm_report_upload", reportId, "attachmentpanelap");
        // 确认是否已没有附件
        String flag = CollectionUtils.isEmpty(attachments) ? "0" : "1";
        // Updates the report only when emptiness changed. For example, a form opened with no files
        // caches "true"; after one upload the fresh check gives "false", so fattachmentflag is
        // written as "1".
        if (!String.valueOf(CollectionUtils.isEmpty(attachments)).equals(this.getPageCache().get(IS_ATTATCHMENT_ENPTY))) {
            String sql = "update t_fidm_report set fattachmentflag = ? where fid = ?";
            DB.update(DBRoute.of("bcm"), sql, new Object[]{flag, reportId});
        }
    }
}
