package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.TableAdjustPlugin;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.csl.LinkIntegrationPlugin;

/**
 * J9 round 12: the table adjustment page's adjusting audit trail taken from CWP's data source (BaseTableAdjustplugin), and the
 * integration detail of an LG model (LinkIntegrationPlugin): its column captions and its export; the report's formula view (CslReportProcessPlugin).
 */
class J09ReportsR12Test {

    /**
     * CWP's data source (4, table adjustment) is first held by TA in model 1 (j08/tadj.json): the dialog shows TA's adjustment (3, not CWP's 7)
     * and saves the typed 12 to RAdj / TA.
     */
    @Test
    void adjustmentGoesToTheFirstAuditTrailOfCwpsDataSource() throws Exception {
        Path data = J08Data.model("tableadjust.json", "tadj.json");
        Table<String, String, String> names = HashBasedTable.create();
        names.put("Account", "1001", "Cash");
        String out = Launcher.run("form", "bcm_tableadjustment", TableAdjustPlugin.class.getName(), "data:" + data, "param:model=1", "param:cube=M01",
                "param:orgId=102", "param:selectDimCell=[{\"Account\":\"1001\"}]",
                "param:commonMember={\"Entity\":\"C01\",\"Scenario\":\"Actual\",\"Year\":\"FY2026\",\"Period\":\"M_M01\",\"Currency\":\"CNY\","
                        + "\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\"}",
                "param:dimMemNum2Name=" + ObjectSerialUtil.toByteSerialized(names), "show:entryentity", "set:entryentity.adjustdata[0]=12", "click:btn_save");
        assertTrue(out.contains("pageCache.put: adjustatmem = TA\n"), out);
        assertTrue(out.contains("show: entryentity = [{accountnumber=1001, Account=Cash, cellvalue=100, adjustdata=3}]"), out);
        assertTrue(out.endsWith("returnDataToParent: true\n"), out);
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
        assertTrue(out.contains("columns: [batchname Location-Name, year Year, period Period, dim5, md_dim5, entity Source-Company, account Entity]\n"
                + "row: {id=4, batchname=B1, entity=C01, amount=9.00}\n"), out);
        Matcher url = Pattern.compile("client.addAction: download (\\S+)\n").matcher(out);
        assertTrue(url.find(), out);
        StringBuilder rows = new StringBuilder();
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            for (Row row : book.getSheetAt(0)) {
                row.forEach(c -> rows.append(new DataFormatter().formatCellValue(c)).append(' '));
                rows.append('|');
            }
        }
        assertTrue(rows.toString().startsWith("Location-Name Year Period Source-Company Entity Source-Account "), rows.toString());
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
        assertTrue(shown.contains("isreport=true") && shown.contains("isfloat=false") && shown.contains("tmpid=80") && shown.contains("orgNum=C01")
                && shown.contains("year=FY2026") && shown.contains("period=M_M01") && shown.contains("KEY_MODEL_ID=1"), shown);
    }
}
