package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/**
 * J20..J21 actions of round 10 (second wave), on the existing records and j20/ additions: a name rule of dates (date-rule.json), a
 * generation on a budget model with a data type (eb-datatype.json), a user group's data permission named otherwise
 * (dataauth-group-misnamed.json), the user's last disclosure model (userselect.json), a report without chapters (report-nochapter.json).
 */
class J20ActionsR10bTest {
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    @Test
    void aReportGeneratedWithoutANameIsRefused() throws Exception {
        String data = J19Data.copy();
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", data, "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"", "set:entity=bcm_entitymembertree:2001",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:isedit=false", "click:btn_generate");
        assertTrue(out.endsWith("showTipNotification: 报告名称不能为空。\n"), out);
    }

    @Test
    void thePreviewsPeriodIsPickedOnlyAfterTheScenario() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/custom-dimension.json");
        String[] run = {"form", "fidm_report_preview", PKG + "report.ReportPreviewEditPlugin", "data:" + file, "app:fidm", "param:modelId=100",
                "param:templateId=11", "control:period=plugin", "field:period=bcm_periodmembertree", "control:scenario=plugin",
                "field:scenario=bcm_scenemembertree", "f7:period", "f7:period"};
        assertTrue(Launcher.run(run).endsWith("exception: kd.bos.exception.KDBizException: 请先选择情景。\n"));
        run[11] = "set:scenario=bcm_scenemembertree:2401";
        // the template's period members of the model, no relative period, those the user may read and write
        String out = Launcher.run(run);
        assertTrue(out.endsWith("f7: period bcm_periodmembertree {} [model = 100 and (dimension = 3000000001003), number != LastPeriod and "
                + "(number != CurrentPeriod), id in [4001]] []\n"), out);
    }

    @Test
    void theWpsPluginReportEditorsSaveAsksTheEditorForItsDocument() throws Exception {
        String out = Launcher.run("form", "fidm_wpsplugin_reportedit", PKG + "wpsplugin.WpsPluginReportEditPlugin", J19Data.copy(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_save");
        // chapter 501 is writable and named: the front end is asked for the document (its EVENT_SAVE stores it)
        assertTrue(out.matches("(?s).*\nclient.invokeControlMethod: customcontrolap.setData\\[\\{\"t\":\\d+,\"dataType\":\"DATA_SAVE\"}]\n"), out);
    }

    @Test
    void aDataPermissionOfAUserGroupNamedOtherwiseIsRefused() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure.json", "../j19/usergroup.json");
        String rows = java.nio.file.Paths.get(J20ActionsR10bTest.class.getResource("/j20/dataauth-group-misnamed.json").toURI()).toString();
        String out = Launcher.run("import", PKG + "perm.FidmDataAuthMainImport", "bcm_auth_info", rows, "data:" + file, "BcmModelId=22");
        // group G1 is stored as Finance: the row naming it Sales is refused and nothing is stored
        assertTrue(out.startsWith("row 0: [系统中不存在用户组编码为G1且用户名称为Sales的用户！]\n"), out);
        assertTrue(!J08Data.read(file).containsKey("bcm_auth_info") || J08Data.read(file).getJSONArray("bcm_auth_info").isEmpty(), J08Data.read(file).toJSONString());
    }

    @Test
    void aNameRuleOfTheTemplateNumberAndTodaysDateNamesTheReport() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/date-rule.json");
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", "data:" + file, "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"", "set:entity=bcm_entitymembertree:2001",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:isedit=false", "set:usenamerule=true", "click:btn_generate");
        assertTrue(out.endsWith("parent.showSuccessNotification: 保存成功。\n"), out);
        // template number, " ", the date as year-month-day, "-", month-day, "-", day
        java.time.LocalDate today = java.time.LocalDate.now();
        String name = "T1 " + today.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-MMdd-dd"));
        com.alibaba.fastjson.JSONArray reports = J08Data.read(file).getJSONArray("fidm_report");
        assertTrue(name.equals(reports.getJSONObject(reports.size() - 1).getString("name")), reports.toJSONString());
    }

    @Test
    void aReportGeneratedOnABudgetModelKeepsItsMembersAndTheDataTypeAlsoAsADimensionRow() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        java.nio.file.Path file = J08Data.join("../j17/model100.json", "../j19/epm.json", "../j19/eb-batch.json", "../j20/eb-datatype.json");
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", "data:" + file, "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=24", "param:templateId=12", "param:type=\"generate\"", "field:budgetperiod=epm_bperiodmembertree",
                "field:version=epm_versionmembertree", "field:datatype=epm_datatypemembertree", "set:entity=epm_entitymembertree:2202", "set:budgetperiod=2301",
                "set:version=2401", "set:datatype=2601", "set:reportname=Plan", "set:isedit=false", "click:btn_generate");
        assertTrue(out.endsWith("returnDataToParent: {f7Info={\"version\":2401,\"budgetperiod\":2301,\"entity\":2202}}\nparent.showSuccessNotification: 保存成功。\n"), out);
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        com.alibaba.fastjson.JSONObject report = records.getJSONArray("fidm_report").getJSONObject(0);
        com.alibaba.fastjson.JSONObject dim = records.getJSONArray("fidm_report_dim").getJSONObject(0);
        assertTrue("Plan".equals(report.getString("name")) && report.getLongValue("epmentity") == 2202 && report.getLongValue("budgetperiod") == 2301
                && report.getLongValue("version") == 2401 && report.getLongValue("datatype") == 2601, report.toJSONString());
        assertTrue(records.getJSONArray("fidm_report_dim").size() == 1 && dim.getLongValue("report") == report.getLongValue("id")
                && dim.getLongValue("dimid") == 3000000002103L && dim.getLongValue("dimmemberid") == 2601 && "epm_dimension".equals(dim.getString("dimtype")),
                dim.toJSONString());
    }

    @Test
    void thePermissionClassListOpensOnTheUsersLastDisclosureModel() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/userselect.json");
        String out = Launcher.run("form", "fidm_permclasslist", PKG + "perm.FIDMPermissionClassList", "data:" + file, "app:fidm", "events:new",
                "field:model=fidm_model", "item:btn_add");
        // no model handed: user 1's last choice in the disclosure app (model 100) is taken, and a class is added on it
        assertTrue(out.startsWith("setValue: model = 100\npageCache.put: dmmodelid = 100\n")
                && out.endsWith("showForm: bcm_permissionclass {modeltype=1, model=100, fidmmodel=100}\n"), out);
    }

    @Test
    void theWebOfficeReportEditorOfAReportWithoutChaptersAsksForAChapterToSaveResetOrFinalize() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j20/report-nochapter.json");
        String out = Launcher.run("form", "fidm_webofficereport_edit", PKG + "weboffice.WebOfficeReportEditPlugin", "data:" + file, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=34", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_save", "item:btn_reset", "item:btn_finalize");
        String ask = "showTipNotification: 请先选择“章节”。\n";
        assertTrue(out.endsWith("setVisible: [btn_save] = true\n" + ask + ask + ask) && !out.contains("showConfirm"), out);
    }

    @Test
    void anAuditConfirmedOnTheReportViewOfAnUnsubmittedReportIsRefused() throws Exception {
        String data = J19Data.copy();
        String out = Launcher.run("form", "fidm_webofficereport_view", PKG + "weboffice.WebOfficeReportViewPlugin", data, "app:fidm",
                "param:report_id=33", "param:KEY_MODEL_ID=100", "param:dmmodelid=100", "item:btn_audit", "closed:updateReportStatuscallBackId_C={\"remark\":\"ok\"}");
        // report 33 is unsubmitted (status 1): the flow page is shown, its confirmation refused with the reason, the status kept
        assertTrue(out.endsWith("showForm: fidm_flowcommitpage {info=您正在对名称为 Report1 的报告进行审核，是否继续？}\n"
                + "showMessage: 报告 Report1 审核失败，审核只能操作已提交状态的报告。\n"), out);
        assertTrue(J19Data.stored(data).contains("\"id\":33,\"number\":\"R1\",\"name\":\"Report1\",\"status\":\"1\""), J19Data.stored(data));
    }

    @Test
    void aDocumentUploadedToTheWebOfficeDesignerThatNoSaveAskedForIsRefused() throws Exception {
        String data = J19Data.copy();
        String file = java.nio.file.Paths.get(J20ActionsR10bTest.class.getResource("/j20/report-nochapter.json").toURI()).toString();
        String out = Launcher.run("form", "fidm_webofficedesign", PKG + "weboffice.WebOfficeDesignPlugin", data, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100",
                "upload:webofficeap=" + file);
        // no EVENT_SAVE came before: nothing to store it with, chapter 501 keeps its document
        assertTrue(out.endsWith("showErrorNotification: 请上传文档。\n"), out);
        assertTrue(J19Data.stored(data).contains("\"id\":501,\"number\":\"C1\",\"name\":\"Chap1\",\"sequence\":1,\"url\":\"j19/chap1.docx\""), J19Data.stored(data));
    }

    @Test
    void theWpsPluginDesignerOfATemplateWithoutChaptersAsksForAChapter() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/template-nochapter.json");
        String out = Launcher.run("form", "fidm_wpsplugindesign", PKG + "wpsplugin.WpsPluginDesignPlugin", data, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=13", "param:KEY_MODEL_ID=22");
        // the client is told to add a chapter; no document is loaded, none kept for a chapter, no chapter locked
        assertTrue(out.contains("\"dataType\":\"DATA_INFO\",\"message\":\"请点击左侧的新增章节按钮，新增章节后选中章节开始设计披露报告。\"")
                && !out.contains("pageConfig") && out.endsWith("pageCache.put: KEY_CHAPTER_VUE = null\n"), out);
    }
}
