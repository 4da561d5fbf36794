/*
 * Scripted runs of several report forms headlessly through Launcher.run, each given a data file,
 * the form's plugin and ordered steps. Each test checks the printed trace or the data file written
 * back. Most tests use the consolidation report page with a report postman for template 80. The
 * extension tests first rewrite T01's stored sheet so its first area holds extension model EXT1,
 * then reopen the page with a postman built from member ids. Helpers build the argument arrays by
 * appending steps after fixed arguments. Ids in use are organisations 100 (Entity), 101 (G01) and
 * 102 (C01), scenario 221, year 231, period 241, currency 263, process 271 (IRpt) and template 80.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.ExportRuleListPlugin;
import kd.fi.bcm.formplugin.report.TableAdjustPlugin;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.csl.LinkIntegrationPlugin;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/** J9: exported files downloaded from the export list; the table adjustment typed on an elimination cell (BaseTableAdjustplugin rules); the integration detail behind a consolidation report cell (LinkIntegrationPlugin): rows of the cell's batch, their export. */
class J09ReportsTest {

    /**
     * The first seven arguments are fixed: form, key, plugin, data, app, modelId and resultMap.
     * The steps start at index 7, so the array is 7 + steps.length long.
     */
    private static String open(Path data, String model, String resultMap, String... steps) {
        String[] args = new String[7 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_datacomparisontable", LinkIntegrationPlugin.class.getName(), "data:" + data, "app:bcm",
                "param:modelId=" + model, "param:resultMap=" + resultMap}, 0, args, 0, 7);
        System.arraycopy(steps, 0, args, 7, steps.length);
        return Launcher.run(args);
    }

    @Test
    void detailRowsOfTheCellAreListedAndExported() throws Exception {
        // The same data file serves all three runs, one per model id.
        Path data = J08Data.model("linkintegration.json");
        // list@billlistap names the fields printed for each listed row. view "1" makes the form
        // show billlistap and hide billlistap1, as checked next.
        String out = open(data, "1", "{\"batchname\":\"B1\",\"entity\":\"C01\"}", "param:view=\"1\"", "list@billlistap:batchname,entity,account,amount",
                "item:btn_export");
        // The row printed must be batch B1 of C01, and the export must follow straight after it as
        // a download action.
        assertTrue(out.contains("setVisible: [billlistap1] = false\nsetVisible: [billlistap] = true\nrow: {id=1, batchname=B1, entity=C01, account=1001, amount=100.00}\n"
                + "client.addAction: download "), out);
        // Model 2 with batch B2 lists no row, so the export throws a KDBizException instead of
        // downloading.
        assertTrue(open(data, "2", "{\"batchname\":\"B2\"}", "item:btn_export").endsWith("exception: kd.bos.exception.KDBizException: 没有可导出的数据\n"));
        // a model whose "model type" parameter is neither FIN nor LG
        assertTrue(open(data, "3", "{\"batchname\":\"B1\"}", "item:btn_export").endsWith(
                "exception: kd.bos.exception.KDBizException: 获取“体系类型”参数失败，请在“参数管理-示例公司参数设置”中配置相关参数信息后重试\n"));
    }

    /**
     * An adjustment typed on a cell of an E process (EIRpt) is shown from and saved to ERAdj on the adjusting audit trail
     * (BaseTableAdjustplugin.dealProcessAndAudit); the OLAP save keeps ERAdj under RAdj (SysMembConstant.ProcessMap).
     */
    @Test
    void adjustmentTypedOnAnEliminationCellIsSaved() throws Exception {
        Path data = J08Data.model("tableadjust.json");
        // The table maps Account 1001 to the caption Cash. It is serialized into dimMemNum2Name
        // and becomes the row's Account column.
        Table<String, String, String> names = HashBasedTable.create();
        names.put("Account", "1001", "Cash");
        // commonMember carries Process EIRpt and AuditTrail EntityInput. The form is expected to
        // move these to ERAdj on the adjusting audit trail before it reads the value.
        String out = Launcher.run("form", "bcm_tableadjustment", TableAdjustPlugin.class.getName(), "data:" + data, "param:model=1", "param:cube=M01",
                "param:orgId=102", "param:selectDimCell=[{\"Account\":\"1001\"}]",
                "param:commonMember={\"Entity\":\"C01\",\"Scenario\":\"Actual\",\"Year\":\"FY2026\",\"Period\":\"M_M01\",\"Currency\":\"CNY\","
                        + "\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\"}",
                "param:dimMemNum2Name=" + ObjectSerialUtil.toByteSerialized(names), "show:entryentity", "set:entryentity.adjustdata[0]=12", "click:btn_save");
        // adjustdata=7 is the value the form loaded for the row, printed by the show step before
        // set: types 12 over it.
        assertTrue(out.contains("show: entryentity = [{accountnumber=1001, Account=Cash, cellvalue=100, adjustdata=7}]"), out);
        assertTrue(out.endsWith("returnDataToParent: true\n"), out);
        // The saved cell is the first M01 cube row with Process RAdj. get() fails the test if the
        // save wrote none.
        JSONObject adjusted = J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").stream().map(JSONObject.class::cast)
                .filter(c -> "RAdj".equals(c.getString("Process"))).findFirst().get();
        assertEquals("CWP", adjusted.getString("AuditTrail"));
        assertEquals(12, adjusted.getBigDecimal("FMONEY").intValue(), adjusted.toString());
    }

    /**
     * Saves one export link of model 1, creator 1 and type "1". Its URL points at a temp file
     * whose content is the file name's bytes, and the method returns the id the save assigned.
     */
    private static long exported(String name, TempFileCache files) {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("bcm_exporturllist");
        link.set("model", 1L);
        link.set("creater", 1L);
        link.set("type", "1");
        link.set("filename", name);
        // The temp file is kept for 60 units, long enough for the list runs that follow.
        link.set("url", files.saveAsUrl(name, name.getBytes(), 60));
        SaveServiceHelper.save(new DynamicObject[] {link});
        return link.getLong("id");
    }

    /** The export list (bcm_exportrulelist): a chosen file is downloaded and its link dropped; several are packed into one zip. */
    @Test
    void exportedFilesAreDownloadedOnceOrPacked() throws Exception {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "1", "data:" + J08Data.join("exporturls.json"));
        TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();
        long a = exported("report-a.xlsx", files);
        long b = exported("report-b.xlsx", files);
        long c = exported("report-c.xlsx", files);
        // The command is built as one space-joined string and split on spaces, so the selected ids
        // follow the colon comma-separated and contain no spaces.
        String list = "form bcm_exportrulelist " + ExportRuleListPlugin.class.getName() + " param:modelId=1 param:ExportPageSource=\"1\" select:billlistap=bcm_exporturllist:";
        // Only link a is selected, so it gets a single download and its row is expected to be
        // deleted.
        String out = Launcher.run((list + a + " item:bar_download").split(" "));
        assertTrue(out.contains("client.addAction: download tempfile/download.do?configKey=tempfile&id="), out);
        // b must still exist here, so the single download removed only the chosen link.
        assertTrue(!QueryServiceHelper.exists("bcm_exporturllist", a) && QueryServiceHelper.exists("bcm_exporturllist", b), out);
        out = Launcher.run((list + b + "," + c + " item:bar_packdownload").split(" "));
        // split with limit -1 keeps trailing empty pieces, so pieces - 1 counts every "download"
        // action. Exactly one means b and c went out as one zip.
        assertEquals(1, out.split("client.addAction: download ", -1).length - 1, out);
        assertTrue(!QueryServiceHelper.exists("bcm_exporturllist", b) && !QueryServiceHelper.exists("bcm_exporturllist", c), out);
    }

    // J9: the consolidation report page.
    /**
     * btn_offset on the data summary: the audit trail picked on the page (ATTotal, j08/attotal.json) re-reads T01's tab (C01's 30 is an
     * EntityInput value, the summary holds none); btn_offset rebuilds the tab from the template's report sheet, reads it again and, no
     * offset column being set, says so.
     */
    @Test
    void offsetOnTheDataSummaryRebuildsTheTabAndFindsNoOffsetColumn() throws Exception {
        // Picking 283 on the audit-trail tree (ATTotal) before the click makes the page read T01's
        // tab again on that trail.
        String out = Launcher.run("form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(),
                "data:" + J08Data.withSheet("merge.json", "mergerun.json", "attotal.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(80L), "field:bcm_audittrialmembertree=bcm_audittrialmembertree",
                "set:bcm_audittrialmembertree=283", "item:btn_offset");
        // The trace is cut from the first read, where r=2 and c=1, zero-based for B3, holds C01's
        // 30 on EntityInput.
        String summary = out.substring(out.indexOf("report.updataValue[[{r=2, v=30, c=1}"));
        // The reread on ATTotal sends null for both rows, as the summary holds no value.
        assertTrue(summary.contains("report.updataValue[[{r=2, v=null, c=1}, {r=3, v=null, c=1}]]\n"), out);
        // Removing KEY_SPREAD_MODEL from the page cache marks where btn_offset starts rebuilding
        // the tab.
        String offset = summary.substring(summary.indexOf("pageCache.remove: KEY_SPREAD_MODEL\n"));
        // After the rebuild the tab is read again with the same nulls, and the tip about no offset
        // column must be the last output.
        assertTrue(offset.contains("report.updataValue[[{r=2, v=null, c=1}, {r=3, v=null, c=1}]]\n")
                && offset.endsWith("showTipNotification: 当前报表没有指定抵销列或不存在可删除的已抵销行。\n"), out);
    }

    // J9: the consolidation report page's analysis helper, version comparison, cube operation trace and quick table adjustment, formula lock of a cell, formula log, conversion formula view, the report opened in the EPM client, on T01's tab of C01.
    private static String report(String... steps) throws Exception {
        // Uses the default report data without versions, formulas or extension data.
        return report(J08Data.withSheet("merge.json", "mergerun.json"), steps);
    }

    /** The report data with T01's B4 holding the formula B3*2 and T01's client sheet (its spread json, as the designer stores it). */
    private static Path withFormula() throws Exception {
        Path data = J08Data.withSheet("merge.json", "mergerun.json");
        JSONObject store = J08Data.read(data);
        // Entry 0 of bcm_templateentity is taken as T01, the template the postman opens.
        JSONObject t01 = store.getJSONArray("bcm_templateentity").getJSONObject(0);
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(t01.getString("rptdata"));
        // getCell(3, 1) is zero-based row 3, column 1, which is B4. This is the cell the lock test
        // selects with selRows [3].
        sm.getBook().getSheet(0).getCell(3, 1).setFormula("B3*2");
        t01.put("rptdata", JsonSerializerUtil.toJson(sm));
        // The client sheet is stored gzip-compressed through ObjectSerialUtil, since the page
        // reads rptspreadjson in that form.
        t01.put("rptspreadjson", ObjectSerialUtil.compress4GZip("{\"sheets\":{\"T02\":{\"name\":\"T02\",\"data\":{\"dataTable\":{}}}}}"));
        // The edited store overwrites the data file, so the Launcher run picks up the formula.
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
        // selRows [2] and selCols [1] are zero-based, which selects B3.
        String out = report("spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "item:btn_analysishelper");
        // The group takes the serialized map up to the next comma or closing brace, which works
        // only because the serialized form holds neither.
        Matcher cells = Pattern.compile("showForm: bcm_analysis_helper \\{.*selectedCellsInfoMap=([^,}]+)").matcher(out);
        assertTrue(cells.find(), out);
        // deSerializedBytes reverses toByteSerialized and gives, for each cell address, its
        // dimension-to-member map.
        Map<String, Map<String, String>> info = ObjectSerialUtil.deSerializedBytes(cells.group(1));
        assertEquals("{B3={Entity=C01, Year=FY2026, Currency=CNY, Period=M_M01, Process=Rpt, AuditTrail=EntityInput, Scenario=Actual, Account=1001, "
                + "InternalCompany=ICNone}}", info.toString());
        // Row 0, column 0 is A1, a title cell with no dimension combination, so the helper throws.
        assertTrue(report("spread:CELL_SELECT={\"selRows\":[0],\"selCols\":[0]}", "item:btn_analysishelper")
                .endsWith("exception: kd.bos.exception.KDBizException: 所选单元格无有效维度组合。\n"));
    }

    /** compareverdata (cell menu): with a stored version the comparison opens on the selected cell B3, its value 30 and its members' text. */
    @Test
    void versionComparisonOpensOnTheSelectedCellWithItsValueAndMembers() throws Exception {
        // rptversion.json supplies a stored version (8852) to compare against.
        String out = report(J08Data.withSheet("merge.json", "mergerun.json", "rptversion.json"),
                "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "invoke:compareverdata");
        String shown = out.substring(out.indexOf("showForm: bcm_versiondatacompare {"));
        assertTrue(shown.contains("showMessage=Entity|G01_C01;\nAccount|1001;\n") && shown.contains("Scenario|Actual;\n, rptverid=8852,"), shown);
        // row, selrow and selcol are the zero-based coordinates of B3.
        assertTrue(shown.contains(", row=2, value=30, ") && shown.contains(", selrow=2}") && shown.contains(", selcol=1,"), shown);
    }

    /** queryOlapOp (cell menu): the cube operation trace opens on the selected cell's member combination. */
    @Test
    void cubeOperationTraceOpensOnTheSelectedCellsMembers() throws Exception {
        // endsWith makes the trace form the last output, and its comb must carry every dimension
        // of the cell, including InternalCompany ICNone.
        assertTrue(report("spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "invoke:queryOlapOp").endsWith("showForm: bcm_traceolapop {modelid=1, cube=M01, "
                + "comb={Entity=C01, Account=1001, Year=FY2026, InternalCompany=ICNone, Currency=CNY, Period=M_M01, Process=Rpt, AuditTrail=EntityInput, Scenario=Actual}}\n"));
    }

    /**
     * tableAdjust (cell menu): refused while the model has no table-adjustment audit trail; with one (CWP under ADJE) the adjustment dialog opens on
     * the selected cell's account and partner and the report's members, and its save answer is told and the report read again.
     */
    @Test
    void quickTableAdjustmentOpensOnTheSelectedCell() throws Exception {
        // Without cwp.json the model has no audit trail whose data source is table adjustment.
        assertTrue(report("spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "invoke:tableAdjust")
                .endsWith("showTipNotification: 缺失数据来源为表式调整的审计线索成员，不可表式调整。\n"));
        // The closed step answers the dialog's close with true. The page treats this as a
        // successful save, tells it and rereads.
        String out = report(J08Data.withSheet("merge.json", "mergerun.json", "cwp.json"), "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}",
                "invoke:tableAdjust", "closed:bcm_tableadjustment=true");
        String shown = out.substring(out.indexOf("showForm: bcm_tableadjustment {"));
        // selectDimCell holds the cell's own account and partner, and commonMember holds the
        // page's members for the dialog.
        assertTrue(shown.contains(", selectDimCell=[{Account=1001, InternalCompany=ICNone}], commonMember={Entity=C01, Year=FY2026, Currency=CNY, Period=M_M01, "
                + "Process=Rpt, AuditTrail=EntityInput, Scenario=Actual}, model=1, cube=M01, orgId=102}\nshowSuccessNotification: 保存成功。\n"), shown);
        // After the close the report is read again, sending B3's 30 and an empty B4.
        assertTrue(shown.contains("client.invokeControlMethod: report.updataValue[[{r=2, v=30, c=1}, {r=3, v=null, c=1}]]\n"), shown);
    }

    /** lockCalculate / unLockCalculate (cell menu): a cell without a formula has nothing to lock; T01's B4 (formula B3*2) is locked, then unlocked, then has nothing to unlock. */
    @Test
    void formulaCellIsLockedAndUnlocked() throws Exception {
        // The steps are: lock on B3 (no formula), select B4, lock, unlock, then unlock again,
        // which now has nothing left to unlock.
        String out = report(withFormula(), "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "invoke:lockCalculate", "spread:CELL_SELECT={\"selRows\":[3],\"selCols\":[1]}",
                "invoke:lockCalculate", "invoke:unLockCalculate", "invoke:unLockCalculate");
        // (?m) makes ^ match each line, and the negative lookahead removes every line not starting
        // with a tip or success notification.
        String notices = out.replaceAll("(?m)^(?!show(Tip|Success)Notification).*\n", "");
        // The substring starts at the first lock tip, skipping any notices from the page's
        // opening.
        assertEquals("showTipNotification: 无可锁定公式取数的单元格。\nshowSuccessNotification: 锁定成功。\nshowSuccessNotification: 解锁成功。\n"
                + "showTipNotification: 无可解锁公式取数的单元格。\n", notices.substring(notices.indexOf("showTipNotification: 无可锁定")));
    }

    /** bar_formulalogview asks the client for its sheet; with it the formula log opens on T01 of C01 (FY2026, January, Actual) and the report's status. */
    @Test
    void formulaLogOpensOnTheReportsTemplateAndOrganisation() throws Exception {
        // As with the version dialog, the invoke step answers the sheet request with "{}".
        String out = report(withFormula(), "item:bar_formulalogview", "invoke:showFormulaLogView={}");
        assertTrue(out.contains("client.invokeControlMethod: report.getSpreadJson[{callback=invokeAction, invokemethod=showFormulaLogView}]\n"), out);
        String shown = out.substring(out.indexOf("showForm: bcm_formula_log_view {"));
        // The dialog parameters must start with periodId and end with the listed member ids, so
        // their printed order matters too.
        assertTrue(shown.startsWith("showForm: bcm_formula_log_view {periodId=241, json=") && shown.contains(", reportStatus=A, sm=")
                && shown.contains(", templateId=80, orgNumber=C01, KEY_MODEL_ID=1, scenarioId=221, orgId=102, yearId=231}\n"), shown);
    }

    /** btn_openexcel tells the client requirements and downloads the EPM client link, whose payload names the model and the report (T01 of C01, January). */
    @Test
    void reportOpensInTheEpmClient() throws Exception {
        String out = report("item:btn_openexcel");
        Matcher link = Pattern.compile("showTipNotification: 请确保已安装WPS或Office和最新版本的EPM客户端，如无法打开请联系系统管理员。\ndownload: EPMClient://(\\S+)\n").matcher(out);
        assertTrue(link.find(), out);
        // The payload is Base64 text of a UTF-8 JSON object holding ModelId and a Report object.
        JSONObject epm = JSONObject.parseObject(new String(java.util.Base64.getDecoder().decode(link.group(1)), StandardCharsets.UTF_8));
        JSONObject report = epm.getJSONObject("Report");
        // The values are joined in a fixed order: model, report ids, entity, scenario, year,
        // period, currency. ReportIds prints as the list [80].
        assertEquals("1 [80] 102 221 231 241 263", epm.getString("ModelId") + " " + report.getString("ReportIds") + " " + report.getString("EntityId") + " "
                + report.getString("ScenarioId") + " " + report.getString("YearId") + " " + report.getString("PeriodId") + " " + report.getString("CurrencyId"));
    }

    /** bar_cvtformulaview asks the sheet; with it the conversion formula view opens on the report's template and its scenario (Actual) to convert into. */
    @Test
    void conversionFormulaViewOpensOnTheReportsScenario() throws Exception {
        // init sets scenario 221 on the page's scenario tree as its starting value, and this
        // becomes the convert-to scenario.
        String out = report("field:bcm_scenemembertree=bcm_scenemembertree", "init:bcm_scenemembertree=221", "item:bar_cvtformulaview", "invoke:showCvtFormulaView={}");
        // The regex pins the dialog's whole parameter list in order and captures the serialized
        // template model.
        Matcher shown = Pattern.compile("showForm: bcm_tempcvtformula_view \\{convert2scenarioid=221, templatemodel=([^,}]+), KEY_SPREAD_MODEL=\\S+, "
                + "convert2scenarionumber=Actual, json=\\{\\}, KEY_MODEL_ID=1\\}\n").matcher(out);
        assertTrue(shown.find(), out);
        // The deserialized TemplateModel must carry 80, the template the postman opened.
        assertEquals(80L, ((kd.fi.bcm.business.template.model.TemplateModel) ObjectSerialUtil.deSerializedBytes(shown.group(1))).getId());
    }

    // J9: the consolidation report page (T01, January FY2026) collecting from an integration scheme, summing extension data.
    /**
     * btn_collect offers the EAS report schemes mapped to T01 whose assignment covers C01 and whose scenario, year, organisation and period
     * mappings reach the page (S01; S02 is assigned to G01 only); S01 picked, the report is cleared, collected (no sheet of S01 is mapped to
     * T01's cells, so nothing is written), logged as collected for C01 and read again.
     */
    @Test
    void collectingFromTheOfferedSchemeIsLoggedForTheOrganisation() throws Exception {
        Path data = J08Data.withSheet("merge.json", "mergerun.json", "collect.json");
        // The currency tree starts at 263 (CNY). The closed step answers the scheme F7 with row
        // 861 of bcm_isscheme, which is S01.
        String out = Launcher.run("form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(80L), "field:bcm_currencymembertree=bcm_currencymembertree",
                "init:bcm_currencymembertree=263", "item:btn_collect", "closed:btn_schemecollect=rows:bcm_isscheme:861");
        // The F7 filter "id in [861]" shows that S01 is the only scheme offered.
        String shown = out.substring(out.indexOf("showForm: bcm_inte_listf7 {modelid=1} [id in [861]]\n"));
        // Before collecting, the report is cleared to nulls on B3 and B4.
        assertTrue(shown.contains("\nclient.invokeControlMethod: report.updataValue[[{r=2, v=null, c=1}, {r=3, v=null, c=1}]]\n"), shown);
        // The run ends by rereading (B3 back to 30), asking the client to recalculate, then
        // telling that the collection finished.
        assertTrue(shown.endsWith("client.invokeControlMethod: report.updataValue[[{r=2, v=30, c=1}, {r=3, v=null, c=1}]]\n"
                + "client.invokeControlMethod: report.getSpreadJson[calculate]\nshowSuccessNotification: 采集完成，相关结果可到集成日志中进行查看\n"), shown);
        JSONObject store = J08Data.read(data);
        JSONObject log = store.getJSONArray("bcm_isschemecollectlog").getJSONObject(0);
        // The log fields are joined in order: org 102, scheme 861, year 231, period 241, currency
        // 263, result and collector state 3.
        assertEquals("102 861 231 241 263 采集成功 3", log.getString("org") + " " + log.getString("scheme") + " " + log.getString("fy") + " " + log.getString("period")
                + " " + log.getString("currency") + " " + log.getString("result") + " " + log.getString("collectorstate"));
        // The scheme's execution record carries collectstatus 3 as well.
        assertEquals(3, store.getJSONArray("bcm_isschemeexecuterec").getJSONObject(0).getIntValue("collectstatus"));
    }

    /**
     * btn_mergeext on G01's report, T01's area holding extension model EXT1 (j08/extmerge.json): the progress dialog opens on the page and
     * the merge thread clears G01's own extension rows (3), then saves the sum of its child C01's rows (5 + 7) as G01's merged input row.
     */
    @Test
    void extensionDataOfTheChildIsSummedIntoTheParentsRow() throws Exception {
        Path data = J08Data.withSheet("merge.json", "mergerun.json", "extmerge.json");
        // Organisation 101 opens G01's report.
        String out = extensionReport(data, 101, "item:btn_mergeext");
        // (?s) lets .* cross lines. The progress dialog must be the last output, carrying only a
        // page id of hex digits and dashes.
        assertTrue(out.matches("(?s).*\nshowForm: bcm_datacollect_progress \\{ppageId=[-0-9a-f]+\\}\n"), out);
        // Rows are read in stored order. stripTrailingZeros prints 12 rather than a long decimal,
        // and G01's own 3 is gone.
        assertEquals("C01 5, C01 7, G01 12", J08Data.read(data).getJSONArray("bcm_extenddata").stream().map(JSONObject.class::cast)
                .map(r -> r.getString("org") + " " + r.getBigDecimal("numext1").stripTrailingZeros().toPlainString()).collect(Collectors.joining(", ")));
    }

    /**
     * btn_extdata2olap on C01's report of T01 (saved by dimension, its area holding extension model EXT1), IRpt picked on the page: of the
     * rules allotted to T01 on IRpt (j08/extrule.json), only the extension-sync one (R98) runs, its run recorded as succeeded for C01.
     */
    @Test
    void extensionSyncRunsOnlyTheTemplatesExtensionSyncRules() throws Exception {
        Path data = savedByDimension("extrule.json");
        // savedByDimension brings extrule.json, and onIRpt picks IRpt before the click.
        String out = onIRpt(data, "item:btn_extdata2olap");
        assertTrue(out.endsWith("showSuccessNotification: 执行完成，可在规则执行情况中查看日志。\n"), out);
        // Exactly one execution row: rule 9801, entity 102, process 271 and status 1. A second
        // rule running would add another.
        assertEquals("9801 102 271 1", J08Data.read(data).getJSONArray("bcm_brexecuteinfoentity").stream().map(JSONObject.class::cast)
                .map(r -> r.getString("bizrule") + " " + r.getString("entity") + " " + r.getString("process") + " " + r.getString("execstatus")).collect(Collectors.joining(", ")));
    }

    /**
     * C01's report of T01 (saved by dimension, its area B3:B4 holding extension model EXT1), IRpt picked: C01's extension rows (5 and 7) float
     * into the area, grown by a row (B3:B5), its spare last row hidden, and their values are sent to the sheet.
     */
    @Test
    void extensionRowsOfTheOrganisationFloatIntoTheArea() throws Exception {
        String out = onIRpt(savedByDimension());
        // The cut starts at the last insertRow, the row that grows B3:B4 to B3:B5. Page-cache
        // lines are dropped so they do not break the checks.
        String picked = out.substring(out.lastIndexOf("report.insertRow[[{count=1, index=3}]]")).replaceAll("(?m)^pageCache.*\n", "");
        // Zero-based row 4 is sheet row 5, the spare row that gets hidden.
        assertTrue(picked.contains("\nclient.invokeControlMethod: report.setRowsVisible[{rows=[4], value=false, si=0}]\n"), picked);
        // C01's 5 and 7 fill zero-based rows 2 and 3 (B3 and B4) of column 1.
        assertTrue(picked.endsWith("\nclient.invokeControlMethod: report.updataValue[[{r=2, v=5, c=1}, {r=3, v=7, c=1}]]\n"), picked);
    }

    /**
     * ext_showmore on a title cell (A1), outside T01's extension area, asks for a cell of an extension area first; on C01's floated row (B3)
     * the data set the load kept is read on, found spent and closed, and it tells that the area shows all of C01's rows already.
     */
    @Test
    void moreExtensionRowsAreAskedOnTheirArea() throws Exception {
        // The first show-more is on A1, outside the area. The second is on B3, inside it.
        String out = onIRpt(savedByDimension(), "spread:CELL_SELECT={\"selRows\":[0],\"selCols\":[0]}", "item:ext_showmore",
                "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "item:ext_showmore");
        // The cut starts at the tip from the A1 attempt, so the rest is the B3 attempt.
        String asked = out.substring(out.indexOf("\nshowTipNotification: 请先选中拓展数据区域的单元格，再点击显示更多拓展数据。\n"));
        // the data set the report's load kept for B3:B4 is read on, found spent and closed
        assertTrue(asked.contains("\npageCache.put: datamodel2datasetcacheid = {\"80102\":{}}\npageCache.put: originRange2Cursors = {\"80102\":{}}\n"
                + "showTipNotification: 所选拓展数据区域的数据已经全部显示。\n"), asked);
    }

    /** The sheet data with T01 saved by dimension, C01's and G01's extension rows (j08/extmerge.json), the audit trails' data sources and the given files. */
    static Path savedByDimension(String... more) throws Exception {
        // The fixed files always come first, and any extra files are appended after them in the
        // order given.
        String[] files = {"merge.json", "mergerun.json", "extmerge.json", "savebydim.json", "extshow.json"};
        String[] all = Arrays.copyOf(files, files.length + more.length);
        System.arraycopy(more, 0, all, files.length, more.length);
        return J08Data.withSheet(all);
    }

    /** C01's report of T01 (as {@link #extensionReport}) with IRpt picked on the page, then the steps. */
    static String onIRpt(Path data, String... steps) throws Exception {
        // The first two steps bind and set the process tree to 271 (IRpt) before the caller's
        // steps, and the report opens for organisation 102 (C01).
        String[] all = Arrays.copyOf(new String[] {"field:bcm_processmembertree=bcm_processmembertree", "set:bcm_processmembertree=271"}, 2 + steps.length);
        System.arraycopy(steps, 0, all, 2, steps.length);
        return extensionReport(data, 102, all);
    }

    /** The report of T01 for the given organisation (January FY2026, CNY), T01's area holding extension model EXT1 (group G1, amount), then the steps. */
    static String extensionReport(Path data, long org, String... steps) throws Exception {
        JSONObject store = J08Data.read(data);
        // Entry 0 of bcm_templateentity is T01.
        JSONObject t01 = store.getJSONArray("bcm_templateentity").getJSONObject(0);
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(t01.getString("rptdata"));
        // The extension info names model EXT1 and group G1, with the single column amount.
        ExtendInfo loans = new ExtendInfo("EXT1", "G1");
        loans.addCol("amount");
        // The info is set on the first area the area set yields, which is T01's one data area in
        // this data.
        sm.getAreaManager().getPostionInfoSet().iterator().next().setExtendInfos(loans);
        // Cell (1, 1) is B2. Its user object ext_col = amount ties the sheet column to the
        // extension column.
        sm.getBook().getSheet(0).getCell(1, 1, true).setUserObject("ext_col", "amount");
        t01.put("rptdata", JsonSerializerUtil.toJson(sm));
        // The stored sheet is rewritten so the page opens with the extension area.
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        Map<String, Long> members = new HashMap<>();
        String[] keys = {"tem", "entity", "scene", "fyear", "period", "currency", "model"};
        // The ids line up index by index with keys. For example, entity takes org, so passing 101
        // opens G01's report.
        long[] ids = {80, org, 221, 231, 241, 263, 1};
        for (int i = 0; i < keys.length; i++) {
            members.put(keys[i], ids[i]);
        }
        // The postman is built without a report, from the member ids, in place of
        // J08ReportSheetsTest.postman. control:annotatetab declares the annotation tab control the
        // page touches.
        String[] run = {"form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + ObjectSerialUtil.toByteSerialized(ReportPostmanFactory.getReportPostmanNoReport(false, members)),
                "control:annotatetab=Tab"};
        String[] all = Arrays.copyOf(run, run.length + steps.length);
        System.arraycopy(steps, 0, all, run.length, steps.length);
        return Launcher.run(all);
    }

    // J9: the consolidation report page (T01, January FY2026): extension data, a submitted flow or closed period, CSTE input saved.
    /**
     * tableAdjust (cell menu) on C01's floated extension row (B3, row 9511 of EXT1; the model's "Extends" dimension types its Amount column,
     * j08/adje.json): the extension adjustment dialog opens on that row and column, its answer is told and the report read again; on G01's
     * report (a merge node) the floated row is refused.
     */
    @Test
    void quickTableAdjustmentOfAFloatedExtensionRow() throws Exception {
        Path data = savedByDimension("cwp.json", "adje.json");
        // B3 is the first floated extension row of C01, row 9511 of EXT1.
        String out = onIRpt(data, "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "invoke:tableAdjust",
                "closed:bcm_tableadjustment_exten=true");
        // The cut starts at the extension dialog's showForm with its exact serialized selects
        // value, so any change to the selected columns moves or loses this point.
        String shown = out.substring(out.indexOf("showForm: bcm_tableadjustment_exten {selects=rO0ABXNyABNqYXZhLnV0aWwuQXJyYXlMaXN0eIHSHZnHYZ0DAAFJAARzaXpleHAAAAABdwQAAAABdAAGYW1vdW50eA==, "));
        // selectDimCell carries the extension row id, not an account, and commonMember keeps IRpt
        // from the page.
        assertTrue(shown.contains(", selectDimCell=[{extrowpkid=9511}], commonMember={Entity=C01, Year=FY2026, Currency=CNY, Period=M_M01, Process=IRpt, "
                + "AuditTrail=EntityInput, Scenario=Actual}, model=1, cube=M01, extModelNumber=EXT1, orgId=102}\nshowSuccessNotification: 保存成功。\n"), shown);
        assertTrue(shown.endsWith("client.invokeControlMethod: report.updataValue[[{r=2, v=5, c=1}, {r=3, v=7, c=1}]]\n"), shown);
        // The same steps on organisation 101 (G01, a merge node) end in the refusal tip, and no
        // dialog opens.
        assertTrue(extensionReport(data, 101, "field:bcm_processmembertree=bcm_processmembertree", "set:bcm_processmembertree=271",
                "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "invoke:tableAdjust").endsWith("showTipNotification: 目前拓展数据暂不支持在合并节点执行快捷表式调整。\n"));
    }

    /**
     * btn_extdata2olap on C01's extension report is refused while C01's smart merge flow (CNY) is submitted (j08/ecflow.json), and, with period
     * management on, while C01's data period is closed (j08/closed.json); neither runs the extension-sync rule. btn_save on the closed period
     * is refused with the same tip, the sheet not asked for.
     */
    @Test
    void extensionSyncIsRefusedOnASubmittedFlowOrAClosedPeriod() throws Exception {
        Path data = savedByDimension("extrule.json", "ecflow.json");
        // ecflow.json marks C01's smart merge flow as submitted.
        assertTrue(onIRpt(data, "item:btn_extdata2olap").endsWith("showTipNotification: 智能合并流程状态已提交或已归档，无法进行操作。\n"));
        data = savedByDimension("extrule.json", "closed.json");
        // closed.json closes C01's data period with period management on.
        assertTrue(onIRpt(data, "item:btn_extdata2olap").endsWith("showTipNotification: 当前组织数据期间已关闭或未开启，无法进行操作。\n"));
        // No execution info was ever written, so the sync rule ran in neither refused case.
        assertNull(J08Data.read(data).get("bcm_brexecuteinfoentity"));
        String saved = onIRpt(data, "item:btn_save");
        // The save is refused before the page asks the client for its sheet, so getSpreadJson
        // never appears.
        assertTrue(saved.endsWith("showTipNotification: 当前组织数据期间已关闭或未开启，无法进行操作。\n") && !saved.contains("getSpreadJson"), saved);
    }

    /**
     * btn_save of C01's report on process CSTE and entity input, C01's consolidation data source being CSTE (j08/cste.json; CT computed
     * dynamically): CSTE's audit-trail total (45, as the cube answers it) is written into IRpt's entity input.
     */
    @Test
    void csteInputIsCarriedIntoIRptOnSave() throws Exception {
        Path data = J08Data.withSheet("merge.json", "mergerun.json", "cste.json");
        JSONObject store = J08Data.read(data);
        // The cube is seeded with CSTE / ATTotal = 45 for C01's 1001. This is the total the save
        // is expected to carry over.
        store.getJSONObject("_olap").getJSONArray("M01").add(JSONObject.parseObject("{\"Entity\": \"C01\", \"Account\": \"1001\", \"Scenario\": \"Actual\", "
                + "\"Year\": \"FY2026\", \"Period\": \"M_M01\", \"Currency\": \"CNY\", \"Process\": \"CSTE\", \"AuditTrail\": \"ATTotal\", \"InternalCompany\": \"ICNone\", \"FMONEY\": 45}"));
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        Launcher.run("form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1", "cache:KEY_MODEL_ID=1",
                "param:reportpostman=" + J08ReportSheetsTest.postman(80L), "control:annotatetab=Tab", "field:bcm_processmembertree=bcm_processmembertree",
                "set:bcm_processmembertree=9821", "item:btn_save");
        // compareTo ignores scale, so 45 and 45.00 both match. anyMatch needs one IRpt /
        // EntityInput cell of 1001, C01 and CNY.
        assertTrue(J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").stream().map(JSONObject.class::cast).anyMatch(c -> "IRpt".equals(c.getString("Process"))
                && "EntityInput".equals(c.getString("AuditTrail")) && "1001 C01 CNY".equals(c.getString("Account") + " " + c.getString("Entity") + " " + c.getString("Currency"))
                && c.getBigDecimal("FMONEY").compareTo(new BigDecimal("45")) == 0));
    }

    // J9: the table adjustment page's adjusting audit trail taken from CWP's data source (BaseTableAdjustplugin), and the
    // integration detail of an LG model (LinkIntegrationPlugin): its column captions and its export; the report's formula view (CslReportProcessPlugin).
    /**
     * CWP's data source (4, table adjustment) is first held by TA in model 1 (j08/tadj.json): the dialog shows TA's adjustment (3, not CWP's 7)
     * and saves the typed 12 to RAdj / TA.
     */
    @Test
    void adjustmentGoesToTheFirstAuditTrailOfCwpsDataSource() throws Exception {
        // tadj.json adds TA, which in model 1 holds data source 4 ahead of CWP.
        Path data = J08Data.model("tableadjust.json", "tadj.json");
        Table<String, String, String> names = HashBasedTable.create();
        names.put("Account", "1001", "Cash");
        String out = Launcher.run("form", "bcm_tableadjustment", TableAdjustPlugin.class.getName(), "data:" + data, "param:model=1", "param:cube=M01",
                "param:orgId=102", "param:selectDimCell=[{\"Account\":\"1001\"}]",
                "param:commonMember={\"Entity\":\"C01\",\"Scenario\":\"Actual\",\"Year\":\"FY2026\",\"Period\":\"M_M01\",\"Currency\":\"CNY\","
                        + "\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\"}",
                "param:dimMemNum2Name=" + ObjectSerialUtil.toByteSerialized(names), "show:entryentity", "set:entryentity.adjustdata[0]=12", "click:btn_save");
        // The page caches TA as the adjusting audit trail member, and the load and save below both
        // follow it.
        assertTrue(out.contains("pageCache.put: adjustatmem = TA\n"), out);
        // adjustdata=3 is TA's stored adjustment, not CWP's 7.
        assertTrue(out.contains("show: entryentity = [{accountnumber=1001, Account=Cash, cellvalue=100, adjustdata=3}]"), out);
        assertTrue(out.endsWith("returnDataToParent: true\n"), out);
        // The saved cell is the first RAdj row of M01, and it must be on TA.
        JSONObject saved = J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").stream().map(JSONObject.class::cast)
                .filter(c -> "RAdj".equals(c.getString("Process"))).findFirst().get();
        assertEquals("TA", saved.getString("AuditTrail"));
        assertEquals(12, saved.getBigDecimal("FMONEY").intValue(), saved.toString());
    }

    /**
     * Model 2 is an LG model (j08/hwparam.json): the dim5 columns are hidden and take no caption, the others take the LG captions by position;
     * the export's header row is the LG one, then model 2's row of batch B1 in the list's fields.
     */
    @Test
    void lgModelsDetailHidesDim5AndExportsLgHeaders() throws Exception {
        Path data = J08Data.model("linkintegration.json", "hwparam.json");
        String out = Launcher.run("form", "bcm_datacomparisontable", LinkIntegrationPlugin.class.getName(), "data:" + data, "app:bcm",
                "param:modelId=2", "param:resultMap={\"batchname\":\"B1\"}", "param:view=\"1\"",
                "columns@billlistap:batchname,year,period,dim5,md_dim5,entity,account", "list@billlistap:batchname,entity,amount", "item:btn_export");
        assertTrue(out.contains("setVisible: [dim5] = false\nsetVisible: [md_dim5] = false\n") && !out.contains("[dim5] = true"), out);
        // Captions are given by position. dim5 and md_dim5 print bare, and the other columns take
        // LG names.
        assertTrue(out.contains("columns: [batchname Location-Name, year Year, period Period, dim5, md_dim5, entity Source-Company, account Entity]\n"
                + "row: {id=4, batchname=B1, entity=C01, amount=9.00}\n"), out);
        Matcher url = Pattern.compile("client.addAction: download (\\S+)\n").matcher(out);
        assertTrue(url.find(), out);
        StringBuilder rows = new StringBuilder();
        // The workbook is read back from the temp file cache by the download URL the export
        // produced.
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            for (Row row : book.getSheetAt(0)) {
                // Every cell is formatted to text followed by a space, and '|' closes each row, so
                // rows join as "cells |".
                row.forEach(c -> rows.append(new DataFormatter().formatCellValue(c)).append(' '));
                rows.append('|');
            }
        }
        // The header skips the hidden dim5 columns and begins with the LG captions.
        assertTrue(rows.toString().startsWith("Location-Name Year Period Source-Company Entity Source-Account "), rows.toString());
        // The last row is batch B1 of C01 with 9.00, in the list's fields.
        assertTrue(rows.toString().endsWith("|B1 C01 9.00 |"), rows.toString());
    }

    /** bar_formulaview asks the client for its sheet; with it the formula view opens on the report (T01 of C01, FY2026, January), not a floating one. */
    @Test
    void formulaViewOpensOnTheReportsSheet() throws Exception {
        String out = Launcher.run("form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(),
                "data:" + J08Data.withSheet("merge.json", "mergerun.json"), "app:bcm", "param:KEY_MODEL_ID=1", "cache:KEY_MODEL_ID=1",
                "param:reportpostman=" + J08ReportSheetsTest.postman(80L), "item:bar_formulaview", "invoke:showFormulaView={}");
        assertTrue(out.contains("client.invokeControlMethod: report.getSpreadJson[{callback=invokeAction, invokemethod=showFormulaView}]\n"), out);
        String shown = out.substring(out.indexOf("showForm: bcm_tempformula_view {"));
        // isfloat=false shows the view opened on the report itself, not on a floating area.
        assertTrue(shown.contains("isreport=true") && shown.contains("isfloat=false") && shown.contains("tmpid=80") && shown.contains("orgNum=C01")
                && shown.contains("year=FY2026") && shown.contains("period=M_M01") && shown.contains("KEY_MODEL_ID=1"), shown);
    }

    // J9: the consolidation report's extension-data merge (btn_mergeext) run on the pool, waited for, then the progress dialog's close.
    /**
     * G01's report with IRpt picked (T01 saved by dimension, its area holding EXT1) shows G01's own extension row (3); btn_mergeext hands the
     * merge to the pool, wait:pool lets it end, and the progress dialog's close (extty_callback) refreshes the report, which now shows the
     * merged row (5 + 7 of its child C01).
     */
    @Test
    void closingTheProgressShowsTheMergedRow() throws Exception {
        // wait:pool lets the merge handed to the pool finish before the close step. Page-cache
        // lines are dropped from the trace.
        String out = extensionReport(J09ReportsTest.savedByDimension(), 101, "field:bcm_processmembertree=bcm_processmembertree",
                "set:bcm_processmembertree=271", "item:btn_mergeext", "wait:pool", "closed:extty_callback=null").replaceAll("(?m)^pageCache.*\n", "");
        // before stops at the progress dialog. Its last read shows G01's own row 3.
        String before = out.substring(0, out.indexOf("\nshowForm: bcm_datacollect_progress {ppageId="));
        assertTrue(before.endsWith("\nclient.invokeControlMethod: report.updataValue[[{r=2, v=3, c=1}]]"), before);
        String after = out.substring(before.length());
        // After the close the report rereads and shows 12 at the scale the stored sum carries.
        assertTrue(after.endsWith("\nclient.invokeControlMethod: report.updataValue[[{r=2, v=12.000000000000000, c=1}]]\n"), after);
        assertTrue(!after.contains("showTipNotification"), after);
    }

    /**
     * The same on the root organisation (Entity): the merge on the pool refuses to clear extension data owned by the root, and the progress
     * dialog's close shows the failure's cause as a tip instead of refreshing; nothing is written.
     */
    @Test
    void closingTheProgressTellsTheMergesFailure() throws Exception {
        Path data = savedByDimension();
        // Organisation 100 is the root, Entity, and no process is picked here.
        String out = extensionReport(data, 100, "item:btn_mergeext", "wait:pool", "closed:extty_callback=null");
        String after = out.substring(out.indexOf("\nshowForm: bcm_datacollect_progress {ppageId=")).replaceAll("(?m)^pageCache.*\n", "");
        // The tip is the failure's printed stack trace: the EDSaveException message first, then a
        // frame from getOwnedOrg.
        assertTrue(after.matches("(?s)\nshowForm: bcm_datacollect_progress \\{ppageId=[-0-9a-f]+\\}\nshowTipNotification: "
                + "kd\\.fi\\.bcm\\.business\\.extdata\\.sql\\.exception\\.EDSaveException: org is can not be Entity!\n\tat [^\n]*getOwnedOrg.*"), after);
        assertTrue(!after.contains("report.updataValue"), after);
        // All three extension rows remain, so the failed merge wrote and deleted nothing.
        assertEquals(3, J08Data.read(data).getJSONArray("bcm_extenddata").size());
    }
}
