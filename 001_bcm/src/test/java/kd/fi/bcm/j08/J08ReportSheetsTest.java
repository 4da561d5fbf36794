/*
 * Runs report jobs through the launcher on data built by J08Data and checks both the client calls
 * in the output and the records a run writes back into the data file. Task runs get a
 * byte-serialized ExecuteContext. Form runs get a serialized report postman from postman plus
 * cache:, spread:, item:, confirm:, invoke: and closed: steps that play the user's and the
 * client's answers. Cube cells are read back from the data file's _olap section under the model
 * number M01, and paperTemplate builds the working paper model the designer tests open.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTask;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperQueryAnalysisPlugin;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** J8 to J12: jobs on a template's stored sheet (J08Data.withSheet, withPaper). */
class J08ReportSheetsTest {

    /**
     * A bare report record holding only its template, by id, and its status; that is enough for
     * the merge context's report list.
     */
    static DynamicObject report(long templateId, String status) {
        DynamicObject template = new DynamicObject();
        template.set("id", templateId);
        DynamicObject report = new DynamicObject();
        report.set("template", template);
        report.set("reportstatus", status);
        return report;
    }

    /**
     * J10: T02 is saved by dimension; its sheet's area gives the scope (Account 1001/ANone, InternalCompany ICNone) the merge of G01 runs over:
     * C01's report data in G01's currency summed into G01 (SRPT), for the accounts that take part in the merge (1001).
     */
    @Test
    void j10MergeByDimensionReadsTheScopesOfTheTemplateSheet() throws Exception {
        // The context covers model M01, organisation G01, year FY2026, period M_M01 and scenario
        // Actual.
        ExecuteContext ctx = new ExecuteContext(new SimpleItem(1L, "M01"), new SimpleItem(101L, "G01"), new SimpleItem(231L, "FY2026"),
                new SimpleItem(241L, "M_M01"), new SimpleItem(221L, "Actual"), false);
        ctx.setReports(new DynamicObject[] {report(81L, "A")});
        // The context travels as a byte-serialized string in a key=value parameter, and the same
        // string is reused for the second run.
        String executeContext = "executeContext=" + ObjectSerialUtil.toByteSerialized(ctx);
        Path data = J08Data.withSheet("merge.json", "mergerun.json");
        String out = Launcher.run("task", ReportMergeTask.class.getName(), "data:" + data, executeContext);
        assertTrue(out.contains("progress: 0 开始进行第 1 / 1 次循环，合并汇总模板 T02\ncustomdata: {successTmp=[T02], orgName=Group HQ, success=true, orgNumber=G01}"), out);
        // Only G01's SRPT cells are picked: the cells the merge wrote, not C01's input.
        List<JSONObject> summed = J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").stream().map(JSONObject.class::cast)
                .filter(c -> "G01".equals(c.getString("Entity")) && "SRPT".equals(c.getString("Process"))).collect(Collectors.toList());
        // Exactly one summed cell means only 1001 takes part even though ANone is in the sheet
        // area. It is in USD, and compareTo checks 25 regardless of scale.
        assertEquals(1, summed.size(), summed.toString());
        assertEquals("1001", summed.get(0).getString("Account"));
        assertEquals("USD", summed.get(0).getString("Currency"));
        assertEquals(0, new BigDecimal("25").compareTo(summed.get(0).getBigDecimal("FMONEY")));
        // without a stored sheet the template's scopes can't be read: the run stops there, T02 is not listed and the run is unsuccessful
        out = Launcher.run("task", ReportMergeTask.class.getName(), "data:" + J08Data.join("merge.json", "sheet.json", "mergerun.json"), executeContext);
        // The second run works on a freshly joined file, so the first run's cube writes play no
        // part in it.
        assertTrue(out.contains("customdata: {successTmp=[], orgName=Group HQ, success=false, orgNumber=G01}"), out);
    }

    /** The report postman (no report yet) of a template for C01, Actual FY2026 M_M01 in CNY, as the report lists hand it. */
    static String postman(long template) {
        // Member ids of the postman: the given template, entity 102, scenario 221, year 231,
        // period 241, currency 263 and model 1.
        Map<String, Long> members = new HashMap<>();
        members.put("tem", template);
        members.put("entity", 102L);
        members.put("scene", 221L);
        members.put("fyear", 231L);
        members.put("period", 241L);
        members.put("currency", 263L);
        members.put("model", 1L);
        // The map goes to getReportPostmanNoReport with false, and the result is byte-serialized
        // for the param: step.
        return ObjectSerialUtil.toByteSerialized(ReportPostmanFactory.getReportPostmanNoReport(false, members));
    }

    /**
     * J9: the consolidation report page opens the postman's tab (T01) with the cube's values; a value typed into it is saved when the client answers
     * the save with its sheet: the cube cell written, the report record kept (status B).
     */
    @Test
    void j09ReportProcessSavesTheTypedValueToTheCube() throws Exception {
        Path data = J08Data.withSheet("merge.json", "mergerun.json");
        // The spread step puts 12 into row 3, column 1 (B4, the ANone row). btn_save asks the
        // client for its sheet, and the invoke step answers actionSaveSpreadJson.
        String out = Launcher.run("form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + postman(80L), "spread:UPDATE_MULVALUE={\"values\":[{\"r\":3,\"c\":1,\"v\":12}]}", "item:btn_save",
                "invoke:actionSaveSpreadJson={}");
        // The fill on opening: B3 (1001) reads 30 from the cube and B4 is empty.
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=2, v=30, c=1}, {r=3, v=null, c=1}]]\n"), out);
        assertTrue(out.contains("client.invokeControlMethod: report.getSpreadJson[save]\n"), out);
        // The refresh after the save shows the typed 12 kept in B4.
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=2, v=30, c=1}, {r=3, v=12, c=1}]]\n"), out);
        JSONObject store = J08Data.read(data);
        assertTrue(store.getJSONObject("_olap").getJSONArray("M01").stream().map(JSONObject.class::cast).anyMatch(c -> "ANone".equals(c.getString("Account"))
                && "CNY".equals(c.getString("Currency")) && "C01".equals(c.getString("Entity")) && c.getBigDecimal("FMONEY").compareTo(new BigDecimal("12")) == 0));
        JSONObject report = store.getJSONArray("bcm_reportentity").getJSONObject(0);
        // The first record of bcm_reportentity is checked: template 80, entity 102, status B after
        // the save.
        assertEquals("80/102/B", report.getString("template") + "/" + report.getString("entity") + "/" + report.getString("reportstatus"));
    }

    /** J9: btn_allclean asks first; Yes empties the tab's data cells, and the save clears them in the cube (C01's 1001 in CNY, 30, goes). */
    @Test
    void j09AllCleanAnsweredYesEmptiesTheTabAndTheSaveClearsTheCube() throws Exception {
        Path data = J08Data.withSheet("merge.json", "mergerun.json");
        // confirm:allclean=Yes answers the confirm that btn_allclean opens, under its callback id
        // allclean.
        String out = Launcher.run("form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + postman(80L), "item:btn_allclean", "confirm:allclean=Yes", "item:btn_save",
                "invoke:actionSaveSpreadJson={}");
        assertTrue(out.contains("showConfirm: 确定清除整表数据吗？ [allclean]\n"), out);
        // The search starts at the confirm's callback id, so the emptied update checked is the one
        // after the Yes and not the opening fill that held 30.
        assertTrue(out.substring(out.indexOf("[allclean]")).contains("client.invokeControlMethod: report.updataValue[[{r=2, v=null, c=1}, {r=3, v=null, c=1}]]\n"), out);
        // No C01 cell in CNY is left after the save, so the 30 of 1001 was removed from the cube.
        assertTrue(J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").stream().map(JSONObject.class::cast)
                .noneMatch(c -> "C01".equals(c.getString("Entity")) && "CNY".equals(c.getString("Currency"))));
    }

    /** J9: btn_offset works on the data summary (audit trail ATTotal) only; on T01's tab (EntityInput) it asks to switch there. */
    @Test
    void j09OffsetWantsTheDataSummary() throws Exception {
        String out = Launcher.run("form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(), "data:" + J08Data.withSheet("merge.json", "mergerun.json"),
                "app:bcm", "param:KEY_MODEL_ID=1", "cache:KEY_MODEL_ID=1", "param:reportpostman=" + postman(80L), "item:btn_offset");
        // The tip must end the output, so nothing else follows the refusal.
        assertTrue(out.endsWith("showTipNotification: 请先切换到数据汇总\n"), out);
    }

    /**
     * J12: the working paper query lays out the postman's paper (T02, its stored column list) for the tab's organisation: the organisation row
     * inserted above the area, the column header, the cells read from the cube; btn_row_name / btn_row_number switch the row members'
     * display, btn_simple the organisation's.
     */
    @Test
    void j12WorkPaperQueryLaysOutThePaperAndSwitchesTheRowDisplay() throws Exception {
        // withPaper(false) gives one column without the debit and credit split; postman(81L) opens
        // template 81 for entity 102.
        String out = Launcher.run("form", "bcm_wpqueryanalysis", WorkPaperQueryAnalysisPlugin.class.getName(),
                "data:" + J08Data.withPaper(false, "merge.json", "mergerun.json"), "app:bcm", "param:KEY_MODEL_ID=1", "cache:KEY_MODEL_ID=1",
                "param:reportpostman=" + postman(81L), "param:yearId=231", "param:periodId=241", "param:scenarioId=221", "param:schemeId=0",
                "item:btn_row_name", "item:btn_row_number", "item:btn_simple");
        // The tab key joins the template and entity ids with |, and the per-tab display setting
        // uses it as the suffix of cache_showtype.
        assertTrue(out.contains("pageCache.put: tabkey_selected = 81|102\n"), out);
        // The organisation row is inserted at zero-based row 1, pushing the area down one row, and
        // C01 is then written at row 2, column 1 as number and name.
        assertTrue(out.contains("client.invokeControlMethod: report.insertRow[{status=true, copyStyle=true, data=[1]}]\n"
                + "client.invokeControlMethod: report.updataValue[[{r=2, c=1, v=C01 Company A}]]\n"), out);
        // Column A after the insert: the header at row 1, the empty organisation row at 2, and the
        // accounts at 3 and 4, shown as number and name by default.
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=1, c=0, v=Account Account}, {r=2, c=0, v=null}, {r=3, c=0, v=1001 Cash}, "
                + "{r=4, c=0, v=ANone None}]]\n"), out);
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=1, c=1, v=Amount}]]\n"), out);
        // the column's members (C01, Rpt, CNY, EntityInput) read 1001's value from the cube
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=3, v=30, c=1}, {r=4, v=null, c=1}]]\n"), out);
        // Each display switch is cached per tab before the labels are rewritten; btn_row_name
        // leaves names only.
        assertTrue(out.contains("pageCache.put: cache_showtype81|102 = btn_row_name\nclient.invokeControlMethod: report.updataValue[[{r=1, c=0, v=Account}, "
                + "{r=2, c=0, v=null}, {r=3, c=0, v=Cash}, {r=4, c=0, v=None}]]\n"), out);
        // btn_row_number leaves numbers only, with the same rows as before.
        assertTrue(out.contains("pageCache.put: cache_showtype81|102 = btn_row_number\nclient.invokeControlMethod: report.updataValue[[{r=1, c=0, v=Account}, "
                + "{r=2, c=0, v=null}, {r=3, c=0, v=1001}, {r=4, c=0, v=ANone}]]\n"), out);
        // btn_simple: the organisation row shows C01's short name
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=2, c=1, v=CA}]]\n"), out);
    }

    /** A working paper template (J12 designer) with the data area B3:B4 over the given sheet, kept as the designer keeps it. */
    private static TemplateModel paperTemplate(SpreadManager sm) {
        // The model is set by hand, data unit 1 both in the model and as the sheet user object
        // dataunit, with type 0 on sheet 0. rptdata holds the sheet with these objects set.
        TemplateModel template = new TemplateModel();
        template.setModelId(1L);
        template.setIsOldTemplate(false);
        template.setNumber("WP01");
        template.setName("Paper");
        template.setDataUnit("1");
        // The area repeats the sheet's own area from J08Data.sheet, B3:B4 for two accounts.
        AreaRangeEntry area = new AreaRangeEntry(template);
        area.setAreaRange("B3:B4");
        area.setStartPosition("B3");
        template.addAreaRangeEntries(area);
        sm.getBook().getSheet(0).putUserObject("type", "0");
        sm.getBook().getSheet(0).putUserObject("dataunit", "1");
        template.setRptData(JsonSerializerUtil.toJson(sm));
        return template;
    }

    /** J12: a value typed into the working paper template's data area is refused and cleared (stand-in step spread:); one outside it is kept. */
    @Test
    void j12WorkPaperTemplateRefusesValuesInItsDataArea() throws Exception {
        // The two-account sheet with area B3:B4; the same sheet goes into the template model and
        // into the KEY_SPREAD_MODEL cache.
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(J08Data.sheet(new String[] {"1001", "ANone"}, "ICNone"));
        // The update_value_fail flag is put before the refused cell is cleared and removed after
        // the tip, so it spans only this one batch.
        String out = Launcher.run("form", "bcm_wptemplate", "kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplatePlugin", "data:" + J08Data.model(), "app:bcm",
                "param:KEY_MODEL_ID=1", "param:template_model=" + ObjectSerialUtil.toByteSerialized(paperTemplate(sm)), "cache:KEY_SPREAD_MODEL=" + JsonSerializerUtil.toJson(sm),
                "spread:UPDATE_MULVALUE={\"values\":[{\"r\":2,\"c\":1,\"v\":5},{\"r\":0,\"c\":3,\"v\":\"Note\"}]}");
        // B3 lies in the paper's data area (no formula rows there): cleared on the client, one tip for the batch; D1 is left as typed
        assertTrue(out.endsWith("pageCache.put: update_value_fail = true\nclient.invokeControlMethod: template_spread.updataValue[[{r=2, v=null, c=1}]]\n"
                + "showTipNotification: 数据区域不能录入数值。\npageCache.remove: update_value_fail\n"), out);
    }

    /**
     * J12: the designer's context-menu item insertComponent (stand-in step invoke: without a value) on the paper's column opens the column dialog;
     * its answer inserts the column there: header written, the area one column wider, the stored column list with the new column first.
     */
    @Test
    void j12ColumnInsertedIntoThePaperJoinsItsColumnList() throws Exception {
        // Starts from the paper sheet without loanShow: one column, Amount, at column 1, and area
        // B3:B4.
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(J08Data.paperSheet(false));
        // The new column in its cached form: header Budget at column 1, process IRpt, audit trail
        // EntityInput, currency CNY.
        Column4Cache column = new Column4Cache("col_defined_1", "Budget", 1, false, null, "IRpt", "EntityInput", "CNY", null, false);
        // CELL_SELECT picks row 1, column 1, the header cell B2, where the column goes in. The
        // closed step answers with a pair whose first part is empty and whose second part is the
        // column.
        String out = Launcher.run("form", "bcm_wptemplate", "kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplatePlugin", "data:" + J08Data.model(), "app:bcm",
                "param:KEY_MODEL_ID=1", "param:template_model=" + ObjectSerialUtil.toByteSerialized(paperTemplate(sm)), "cache:KEY_SPREAD_MODEL=" + JsonSerializerUtil.toJson(sm),
                "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[1]}", "invoke:insertComponent",
                "closed:insertComponentFormulaCol=\"" + ObjectSerialUtil.toByteSerialized(Pair.onePair("", column)) + "\"");
        // The dialog parameters the run prints carry the new sign, colIndex 1 and isAddCol=true.
        assertTrue(out.contains(", sign=col_defined_1, insertComponent=insertComponent, collist="), out);
        assertTrue(out.contains(", colIndex=1, isAddCol=true, type=0, KEY_MODEL_ID=1}\n"), out);
        // The client gets a column inserted at 1, then the new header written into B2.
        assertTrue(out.contains("client.invokeControlMethod: template_spread.insertCol[{data=[1]}]\nclient.invokeControlMethod: template_spread.updataValue[[{r=1, c=1, v=Budget}]]\n"), out);
        // The loop keeps the last KEY_SPREAD_MODEL put, the state after the insert.
        Matcher cached = Pattern.compile("pageCache.put: KEY_SPREAD_MODEL = (\\S+)\n").matcher(out);
        String last = null;
        while (cached.find()) {
            last = cached.group(1);
        }
        SpreadManager saved = JsonSerializerUtil.toSpreadManager(last);
        // One inserted column widens B3:B4 to B3:C4.
        assertEquals("B3:C4", saved.getAreaManager().getPostionInfoSet().iterator().next().getAreaRange());
        List<Column> columns = SerializationUtils.deSerializeFromBase64((String) saved.getBook().getSheet(0).getUserObject("column_list"));
        // Each entry reads as header@index/process number: Budget takes index 1 first and Amount
        // shifts from 1 to 2.
        assertEquals("Budget@1/IRpt,Amount@2/Rpt", columns.stream().map(c -> c.getHeaderName() + "@" + c.getColIndex() + "/" + c.getProcess().p2.getNumber())
                .collect(Collectors.joining(",")));
    }

    /**
     * J11: the data-model dialog's answer places the inner-trade template's extended data area (B3 on: two member columns and one per field of
     * data model 5) and switches to the field view; the field names typed into the area become the template's fields.
     */
    @Test
    void j11InnerTradeTemplateAreaPlacedByItsDataModelTakesTheTypedFields() throws Exception {
        // Seller and purchaser are both organisation 102, mergenode 5 names the data model, and
        // the area starts at B3.
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("seller", 102L);
        dataModel.put("purchaser", 102L);
        dataModel.put("mergenode", 5L);
        dataModel.put("newAreaPointStart", "B3");
        // The closed: step carries the serialized map as the dialog's answer. The spread step then
        // types Org into D3 and Amount into E3, the field columns after member columns B and C.
        String out = Launcher.run("form", "bcm_papertemplate", "kd.fi.bcm.formplugin.papertemplate.innertrade.InnerTradeTemplatePlugin",
                "data:" + J08Data.join("extfields.json", "intrmodel.json"), "app:bcm", "param:KEY_MODEL_ID=1", "param:templatecatalog=51",
                "param:number=\"IT01\"", "param:mutiname=\"Sales\"", "param:usage=\"0\"",
                "closed:bcm_papertpl_datamodel=\"" + ObjectSerialUtil.toByteSerialized(dataModel) + "\"",
                "spread:UPDATE_MULVALUE={\"values\":[{\"r\":2,\"c\":3,\"v\":\"Org\"},{\"r\":2,\"c\":4,\"v\":\"Amount\"}]}");
        assertTrue(out.contains("pageCache.put: tab_current_key = tab_field\n"), out);
        // Only the last cached template model, the one after the typed fields, is kept for the
        // checks.
        Matcher cached = Pattern.compile("pageCache.put: paper_template_model = (\\S+)\n").matcher(out);
        InnerTradeTemplateModel template = null;
        while (cached.find()) {
            template = (InnerTradeTemplateModel) ObjectSerialUtil.deSerializedBytes(cached.group(1));
        }
        // B3:E3 is one row of four columns: the two member columns and the two fields of data
        // model 5.
        assertEquals("B3:E3", template.getAreaPoint());
        assertEquals(Long.valueOf(5L), template.getMergeNode());
        // the data model's field rows of Org and Amount
        assertEquals(Arrays.asList(501L, 502L), template.getPaperTemplateField().stream().map(PaperTemplateFieldEntry::getFieldId).collect(Collectors.toList()));
    }
}
