/*
 * Moves a disclosure report through its submit, return, audit, unaudit, archive and unarchive
 * steps, and records each change. updateFlowStatus loads the fidm_report row and checks its
 * current status and isarchived codes against the op letter. If they match, it stamps the new
 * value with the acting user and time, saves the row, then calls saveStatusChangeLog to write
 * fidm_fieldchangelog rows holding old and new display labels. comfirmForm is the UI step before
 * that: it opens a modal confirmation page whose close-callback id ends in the same op letter, so
 * these letters tie the dialog, the switch and the log's operation field together.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;

public class ReportFlowStatusHelper {

    /**
     * One-letter op codes; each is written to the log's operation field, and comfirmForm appends
     * the same letters to its callback id, so the two must stay equal.
     */
    public final static String OP_COMMIT = "A";
    public final static String OP_UNCOMMIT = "B";
    public final static String OP_AUDIT = "C";
    public final static String OP_UNAUDIT = "D";
    public final static String OP_ARCHIVE = "E";
    public final static String OP_UNARCHIVE = "F";
    /**
     * OP_INIT has no case in updateFlowStatus; saveStatusChangeLog treats it as the one op that
     * logs both status and isarchived.
     */
    public final static String OP_INIT = "G";

    /**
     * Applies one transition or throws; a failed pre-state check throws before the save, so
     * nothing is written then.
     */
    public static void updateFlowStatus(Long reportId, String opType, String remark) {
        Assert.noNullElements(new Object[]{reportId, opType});
        // Checking existence before loadSingle turns a missing id into the select-a-row business
        // message.
        if (!QueryServiceHelper.exists("fidm_report", reportId)) {
            throw new KDBizException(ResManager.loadKDString("请选择一行数据。", "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
        }
        // 更新状态
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        // Old values are captured before the switch changes report; they become the log's old
        // values.
        String isarchived = report.getString("isarchived");
        String oldStatus = report.getString("status");
        String name = report.getString("name");
        Date now = new Date();
        // The context user id is a string and must parse as a long, or Long.parseLong throws.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Each case appends at most one message; any text here means the transition is rejected.
        StringBuilder errMsg = new StringBuilder(16);
        // An opType matching no case, such as OP_INIT, leaves report unchanged, yet it is still
        // saved and still logged.
        switch (opType) {
            // 归档
            case OP_ARCHIVE:
                // Archive needs status "3" and isarchived "5"; for example a report with status
                // "2" gets the archive-failed message and the method throws.
                if ("3".equals(oldStatus) && "5".equals(isarchived)) {
                    report.set("isarchived", MyReportStatusEnum.ARCHIVED.value);
                    report.set("archiver", userId);
                    report.set("archivetime", now);
                } else {
                    errMsg.append(String.format(ResManager.loadKDString("报告 %s 归档失败，归档只能操作已审核状态且未归档的报告。", "ReportFlowStatusHelper_1", "fi-bcm-formplugin"), name));
                }
                break;
            // 反归档
            case OP_UNARCHIVE:
                // Unarchive is the only case that requires isarchived "4" rather than "5".
                if ("3".equals(oldStatus) && "4".equals(isarchived)) {
                    report.set("isarchived", MyReportStatusEnum.UNARCHIVE.value);
                    report.set("cancelarchiver", userId);
                    report.set("cancelarchivetime", now);
                } else {
                    errMsg.append(String.format(ResManager.loadKDString("报告 %s 反归档失败，反归档只能操作已归档的报告。", "ReportFlowStatusHelper_2", "fi-bcm-formplugin"), name));
                }
                break;
            // 提交
            case OP_COMMIT:
                // Commit needs status "1" with isarchived "5", so an archived report cannot be
                // committed.
                if ("1".equals(oldStatus) && "5".equals(isarchived)) {
                    report.set("status", MyReportStatusEnum.COMMITED.value);
                    report.set("submitter", userId);
                    report.set("submittime", now);
                } else {
                    errMsg.append(String.format(ResManager.loadKDString("报告 %s 提交失败，提交只能操作未提交状态的报告。", "ReportFlowStatusHelper_3", "fi-bcm-formplugin"), name));
                }
                break;
            // 打回
            case OP_UNCOMMIT:
                // Return and audit both need status "2" and isarchived "5"; they differ only in
                // the status written and the user and time fields stamped.
                if ("2".equals(oldStatus) && "5".equals(isarchived)) {
                    report.set("status", MyReportStatusEnum.UNCOMMIT.value);
                    report.set("callbacker", userId);
                    report.set("callbacktime", now);
                } else {
                    errMsg.append(String.format(ResManager.loadKDString("报告 %s 打回失败，打回只能操作已提交状态的报告。", "ReportFlowStatusHelper_4", "fi-bcm-formplugin"), name));
                }
                break;
            // 审核
            case OP_AUDIT:
                if ("2".equals(oldStatus) && "5".equals(isarchived)) {
                    report.set("status", MyReportStatusEnum.AUDITED.value);
                    report.set("reviewer", userId);
                    report.set("reviewtime", now);
                } else {
                    errMsg.append(String.format(ResManager.loadKDString("报告 %s 审核失败，审核只能操作已提交状态的报告。", "ReportFlowStatusHelper_5", "fi-bcm-formplugin"), name));
                }
                break;
            // 反审核
            case OP_UNAUDIT:
                if ("3".equals(oldStatus) && "5".equals(isarchived)) {
                    // Unaudit writes the same status value that commit writes, stamping the
                    // cancel-review fields instead.
                    report.set("status", MyReportStatusEnum.COMMITED.value);
                    report.set("cancelreviewer", userId);
                    report.set("cancelreviewertime", now);
                } else {
                    errMsg.append(String.format(ResManager.loadKDString("报告 %s 反审核失败，反审核只能操作已审核状态且未归档的报告。", "ReportFlowStatusHelper_6", "fi-bcm-formplugin"), name));
                }
                break;
        }
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
        // The log is written only after the report save returns, using the old codes captured
        // above and the values now on report.
        SaveServiceHelper.save(new DynamicObject[]{report});
        saveStatusChangeLog(opType, oldStatus, isarchived, report, remark);
    }


    /**
     * oldvalue and newvalue hold localized labels looked up in MyReportStatusEnum, not the raw
     * codes.
     */
    public static void saveStatusChangeLog(String opType, String oldStatus, String oldArchivedStatus, DynamicObject newReport, String remark) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fidm_fieldchangelog");
        log.set("entitykey", newReport.getLong("id"));
        log.set("model", newReport.get("model"));
        log.set("dealuser", Long.parseLong(RequestContext.get().getUserId()));
        log.set("operation", opType);
        log.set("dealtime", new Date());

        // A null or empty remark leaves the remark field unset.
        if (!StringUtils.isEmpty(remark)) {
            log.set("remark", remark);
        }
        // Only the two archive ops log isarchived; every other letter, including OP_INIT and
        // unknown ones, logs status.
        String field = "status";
        if (OP_ARCHIVE.equals(opType) || OP_UNARCHIVE.equals(opType)) {
            field = "isarchived";
            // An empty old code is logged as "" without an enum lookup.
            log.set("oldvalue", StringUtils.isEmpty(oldArchivedStatus) ? "" : MyReportStatusEnum.getStatusEnumByValue(oldArchivedStatus).bridge.loadKDString());
        } else {
            log.set("oldvalue", StringUtils.isEmpty(oldStatus) ? "" : MyReportStatusEnum.getStatusEnumByValue(oldStatus).bridge.loadKDString());
        }
        // The new value is read back from the report, so it is whatever the switch set, or the
        // unchanged value when no case ran.
        log.set("newvalue", MyReportStatusEnum.getStatusEnumByValue(newReport.getString(field)).bridge.loadKDString());
        log.set("dealfieldkey", field);
        // The field's display name comes from the report's own property metadata in the current
        // locale.
        log.set("dealfieldname", newReport.getDynamicObjectType().getProperty(field).getDisplayName().getLocaleValue());
        SaveServiceHelper.save(new DynamicObject[]{log});
        // For OP_INIT the saved status row is cloned and retargeted to isarchived, giving a second
        // row with the same entity, user, time, operation and remark.
        if (OP_INIT.equals(opType)) {
            DynamicObject dynamicObject = (DynamicObject) OrmUtils.clone(log,false,true);
            field = "isarchived";
            dynamicObject.set("oldvalue", StringUtils.isEmpty(oldArchivedStatus) ? "" : MyReportStatusEnum.getStatusEnumByValue(oldArchivedStatus).bridge.loadKDString());
            dynamicObject.set("newvalue", MyReportStatusEnum.getStatusEnumByValue(newReport.getString(field)).bridge.loadKDString());
            dynamicObject.set("dealfieldkey", field);
            dynamicObject.set("dealfieldname", newReport.getDynamicObjectType().getProperty(field).getDisplayName().getLocaleValue());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * Only opens the confirmation dialog; the status itself is not changed here.
     */
    public static void comfirmForm(AbstractFormPlugin plugin, Long reportId, String opKey) {
        String reportName = "";
        // If no row comes back, reportName stays empty and the dialog still opens with a blank
        // name in its message.
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name,docurl,isedit", new QFilter("id", "=", reportId).toArray());
        if (report !=null){
            reportName = report.getString("name");
        }
        StringBuilder info = new StringBuilder(16);
        // For example btn_audit yields "updateReportStatuscallBackId_C"; an unmatched opKey leaves
        // info empty and the id as the bare prefix.
        StringBuilder callBackId = new StringBuilder("updateReportStatuscallBackId_");
        if ("btn_submit".equals(opKey)) {
            // 提交
            info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行提交，是否继续？", "DmMyReportListPlugin_2", "fi-bcm-formplugin"), reportName));
            callBackId.append("A");
        } else if ("btn_back".equals(opKey)) {
            // 打回
            info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行打回，是否继续？", "DmMyReportListPlugin_3", "fi-bcm-formplugin"), reportName));
            callBackId.append("B");
        } else if ("btn_audit".equals(opKey)) {
            // 审核
            info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行审核，是否继续？", "DmMyReportListPlugin_4", "fi-bcm-formplugin"), reportName));
            callBackId.append("C");
        } else if ("btn_unaudit".equals(opKey)) {
            // 反审核
            info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行反审核，是否继续？", "DmMyReportListPlugin_5", "fi-bcm-formplugin"), reportName));
            callBackId.append("D");
        } else if ("btn_archiver".equals(opKey)) {
            // 归档
            info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行归档，是否继续？", "DmMyReportListPlugin_6", "fi-bcm-formplugin"), reportName));
            callBackId.append("E");
        } else if ("btn_cancelarchiver".equals(opKey)) {
            // 反归档
            info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行反归档，是否继续？", "DmMyReportListPlugin_7", "fi-bcm-formplugin"), reportName));
            callBackId.append("F");
        }

        // 打开流程确认提交页面
        FormShowParameter formShowParameter = new FormShowParameter();
        // The page is modal, and the CloseCallBack set below routes its close event to the given
        // plugin under the built id.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("fidm_flowcommitpage");
        formShowParameter.setCustomParam("info", info.toString());
        formShowParameter.setCaption(ResManager.loadKDString("操作确认", "DmMyReportListPlugin_20", "fi-bcm-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, callBackId.toString()));
        plugin.getView().showForm(formShowParameter);
    }

}
