package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** J9: the consolidation report page's analysis helper, version comparison, cube operation trace and quick table adjustment, formula lock of a cell, formula log, conversion formula view, the report opened in the EPM client (round 9), on T01's tab of C01. */
class J09ReportsR9Test {

    private static String report(String... steps) throws Exception {
        return report(J08Data.withSheet("merge.json", "mergerun.json"), steps);
    }

    /** The report data with T01's B4 holding the formula B3*2 and T01's client sheet (its spread json, as the designer stores it). */
    private static Path withFormula() throws Exception {
        Path data = J08Data.withSheet("merge.json", "mergerun.json");
        JSONObject store = J08Data.read(data);
        JSONObject t01 = store.getJSONArray("bcm_templateentity").getJSONObject(0);
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(t01.getString("rptdata"));
        sm.getBook().getSheet(0).getCell(3, 1).setFormula("B3*2");
        t01.put("rptdata", JsonSerializerUtil.toJson(sm));
        t01.put("rptspreadjson", ObjectSerialUtil.compress4GZip("{\"sheets\":{\"T02\":{\"name\":\"T02\",\"data\":{\"dataTable\":{}}}}}"));
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        return data;
    }

    private static String report(Path data, String... steps) throws Exception {
        String[] args = {"form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1", "cache:KEY_MODEL_ID=1",
                "param:reportpostman=" + J08ReportSheetsTest.postman(80L)};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** btn_analysishelper opens the helper on the selected data cell (B3) with its members and the page's (EC as the organisation's CNY); a title cell is refused. */
    @Test
    void analysisHelperOpensOnTheSelectedCellsMembers() throws Exception {
        String out = report("spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "item:btn_analysishelper");
        Matcher cells = Pattern.compile("showForm: bcm_analysis_helper \\{.*selectedCellsInfoMap=([^,}]+)").matcher(out);
        assertTrue(cells.find(), out);
        Map<String, Map<String, String>> info = ObjectSerialUtil.deSerializedBytes(cells.group(1));
        assertEquals("{B3={Entity=C01, Year=FY2026, Currency=CNY, Period=M_M01, Process=Rpt, AuditTrail=EntityInput, Scenario=Actual, Account=1001, "
                + "InternalCompany=ICNone}}", info.toString());
        assertTrue(report("spread:CELL_SELECT={\"selRows\":[0],\"selCols\":[0]}", "item:btn_analysishelper")
                .endsWith("exception: kd.bos.exception.KDBizException: 所选单元格无有效维度组合。\n"));
    }

    /** compareverdata (cell menu): with a stored version the comparison opens on the selected cell B3, its value 30 and its members' text. */
    @Test
    void versionComparisonOpensOnTheSelectedCellWithItsValueAndMembers() throws Exception {
        String out = report(J08Data.withSheet("merge.json", "mergerun.json", "rptversion.json"),
                "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "invoke:compareverdata");
        String shown = out.substring(out.indexOf("showForm: bcm_versiondatacompare {"));
        assertTrue(shown.contains("showMessage=Entity|G01_C01;\nAccount|1001;\n") && shown.contains("Scenario|Actual;\n, rptverid=8852,"), shown);
        assertTrue(shown.contains(", row=2, value=30, ") && shown.contains(", selrow=2}") && shown.contains(", selcol=1,"), shown);
    }

    /** queryOlapOp (cell menu): the cube operation trace opens on the selected cell's member combination. */
    @Test
    void cubeOperationTraceOpensOnTheSelectedCellsMembers() throws Exception {
        assertTrue(report("spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "invoke:queryOlapOp").endsWith("showForm: bcm_traceolapop {modelid=1, cube=M01, "
                + "comb={Entity=C01, Account=1001, Year=FY2026, InternalCompany=ICNone, Currency=CNY, Period=M_M01, Process=Rpt, AuditTrail=EntityInput, Scenario=Actual}}\n"));
    }

    /**
     * tableAdjust (cell menu): refused while the model has no table-adjustment audit trail; with one (CWP under ADJE) the adjustment dialog opens on
     * the selected cell's account and partner and the report's members, and its save answer is told and the report read again.
     */
    @Test
    void quickTableAdjustmentOpensOnTheSelectedCell() throws Exception {
        assertTrue(report("spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "invoke:tableAdjust")
                .endsWith("showTipNotification: 缺失数据来源为表式调整的审计线索成员，不可表式调整。\n"));
        String out = report(J08Data.withSheet("merge.json", "mergerun.json", "cwp.json"), "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}",
                "invoke:tableAdjust", "closed:bcm_tableadjustment=true");
        String shown = out.substring(out.indexOf("showForm: bcm_tableadjustment {"));
        assertTrue(shown.contains(", selectDimCell=[{Account=1001, InternalCompany=ICNone}], commonMember={Entity=C01, Year=FY2026, Currency=CNY, Period=M_M01, "
                + "Process=Rpt, AuditTrail=EntityInput, Scenario=Actual}, model=1, cube=M01, orgId=102}\nshowSuccessNotification: 保存成功。\n"), shown);
        assertTrue(shown.contains("client.invokeControlMethod: report.updataValue[[{r=2, v=30, c=1}, {r=3, v=null, c=1}]]\n"), shown);
    }

    /** lockCalculate / unLockCalculate (cell menu): a cell without a formula has nothing to lock; T01's B4 (formula B3*2) is locked, then unlocked, then has nothing to unlock. */
    @Test
    void formulaCellIsLockedAndUnlocked() throws Exception {
        String out = report(withFormula(), "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "invoke:lockCalculate", "spread:CELL_SELECT={\"selRows\":[3],\"selCols\":[1]}",
                "invoke:lockCalculate", "invoke:unLockCalculate", "invoke:unLockCalculate");
        String notices = out.replaceAll("(?m)^(?!show(Tip|Success)Notification).*\n", "");
        assertEquals("showTipNotification: 无可锁定公式取数的单元格。\nshowSuccessNotification: 锁定成功。\nshowSuccessNotification: 解锁成功。\n"
                + "showTipNotification: 无可解锁公式取数的单元格。\n", notices.substring(notices.indexOf("showTipNotification: 无可锁定")));
    }

    /** bar_formulalogview asks the client for its sheet; with it the formula log opens on T01 of C01 (FY2026, January, Actual) and the report's status. */
    @Test
    void formulaLogOpensOnTheReportsTemplateAndOrganisation() throws Exception {
        String out = report(withFormula(), "item:bar_formulalogview", "invoke:showFormulaLogView={}");
        assertTrue(out.contains("client.invokeControlMethod: report.getSpreadJson[{callback=invokeAction, invokemethod=showFormulaLogView}]\n"), out);
        String shown = out.substring(out.indexOf("showForm: bcm_formula_log_view {"));
        assertTrue(shown.startsWith("showForm: bcm_formula_log_view {periodId=241, json=") && shown.contains(", reportStatus=A, sm=")
                && shown.contains(", templateId=80, orgNumber=C01, KEY_MODEL_ID=1, scenarioId=221, orgId=102, yearId=231}\n"), shown);
    }

    /** btn_openexcel tells the client requirements and downloads the EPM client link, whose payload names the model and the report (T01 of C01, January). */
    @Test
    void reportOpensInTheEpmClient() throws Exception {
        String out = report("item:btn_openexcel");
        Matcher link = Pattern.compile("showTipNotification: 请确保已安装WPS或Office和最新版本的EPM客户端，如无法打开请联系系统管理员。\ndownload: EPMClient://(\\S+)\n").matcher(out);
        assertTrue(link.find(), out);
        JSONObject epm = JSONObject.parseObject(new String(java.util.Base64.getDecoder().decode(link.group(1)), StandardCharsets.UTF_8));
        JSONObject report = epm.getJSONObject("Report");
        assertEquals("1 [80] 102 221 231 241 263", epm.getString("ModelId") + " " + report.getString("ReportIds") + " " + report.getString("EntityId") + " "
                + report.getString("ScenarioId") + " " + report.getString("YearId") + " " + report.getString("PeriodId") + " " + report.getString("CurrencyId"));
    }

    /** bar_cvtformulaview asks the sheet; with it the conversion formula view opens on the report's template and its scenario (Actual) to convert into. */
    @Test
    void conversionFormulaViewOpensOnTheReportsScenario() throws Exception {
        String out = report("field:bcm_scenemembertree=bcm_scenemembertree", "init:bcm_scenemembertree=221", "item:bar_cvtformulaview", "invoke:showCvtFormulaView={}");
        Matcher shown = Pattern.compile("showForm: bcm_tempcvtformula_view \\{convert2scenarioid=221, templatemodel=([^,}]+), KEY_SPREAD_MODEL=\\S+, "
                + "convert2scenarionumber=Actual, json=\\{\\}, KEY_MODEL_ID=1\\}\n").matcher(out);
        assertTrue(shown.find(), out);
        assertEquals(80L, ((kd.fi.bcm.business.template.model.TemplateModel) ObjectSerialUtil.deSerializedBytes(shown.group(1))).getId());
    }
}
