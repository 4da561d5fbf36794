/*
 * Moves report 33 of model 22 through submit, audit, archive, unarchive and unaudit on My reports,
 * and checks that each step is refused or done according to the report's state. All steps share
 * one copy of the records, so each call starts from the state the one before it left, and the
 * order of the calls is part of the test.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.report.DmMyReportListPlugin;

/** J20: archiving, unarchiving and unauditing a report from My reports, each only from the state its rule allows. */
class J20ReportArchiveTest {

    /**
     * Selects the report, presses the button and answers the matching closed callback with a
     * remark; the letter suffix of the callback id must match the button.
     */
    private static String op(String data, String button, String letter) {
        return Launcher.run("form", "fidm_myreport", DmMyReportListPlugin.class.getName(), data, "app:fidm", "field:model=fidm_model",
                "param:model=22", "select:billlistap=fidm_report:33", "item:" + button,
                "closed:updateReportStatuscallBackId_" + letter + "={\"remark\":\"r\"}");
    }

    @Test
    void onlyAnAuditedReportIsArchivedAndOnlyAnArchivedOneIsUnarchived() throws Exception {
        String data = J17Data.copy();
        // Archiving before audit shows the confirmation page and then fails with the rule's
        // message.
        String out = op(data, "btn_archiver", "E");
        assertTrue(out.contains("showForm: fidm_flowcommitpage {info=您正在对名称为 Report1 的报告进行归档，是否继续？}\n"), out);
        assertTrue(out.contains("showMessage: 报告 Report1 归档失败，归档只能操作已审核状态且未归档的报告。\n"), out);
        // Submit and audit bring the report to the audited state; their output is not checked.
        op(data, "btn_submit", "A");
        op(data, "btn_audit", "C");
        // The report is now audited, so the archive succeeds.
        out = op(data, "btn_archiver", "E");
        assertTrue(out.contains("showSuccessNotification: 流程操作成功。\n"), out);
        // An archived report cannot be unaudited.
        out = op(data, "btn_unaudit", "D");
        assertTrue(out.contains("showForm: fidm_flowcommitpage {info=您正在对名称为 Report1 的报告进行反审核，是否继续？}\n"), out);
        assertTrue(out.contains("showMessage: 报告 Report1 反审核失败，反审核只能操作已审核状态且未归档的报告。\n"), out);
        out = op(data, "btn_cancelarchiver", "F");
        assertTrue(out.contains("showForm: fidm_flowcommitpage {info=您正在对名称为 Report1 的报告进行反归档，是否继续？}\n"), out);
        assertTrue(out.contains("showSuccessNotification: 流程操作成功。\n"), out);
        // The report is no longer archived, so a second unarchive is refused.
        out = op(data, "btn_cancelarchiver", "F");
        assertTrue(out.contains("showMessage: 报告 Report1 反归档失败，反归档只能操作已归档的报告。\n"), out);
        // Once it is unarchived, the report is audited again and the unaudit succeeds.
        out = op(data, "btn_unaudit", "D");
        assertTrue(out.contains("showSuccessNotification: 流程操作成功。\n"), out);
        // The stored record must end with status "2".
        assertTrue(J17Data.stored(data).contains("\"status\":\"2\""), J17Data.stored(data));
    }
}
