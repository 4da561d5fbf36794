package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/** J9: the consolidation report page (T01, January FY2026) collecting from an integration scheme, summing extension data (round 10). */
class J09ReportsR10Test {

    /**
     * btn_collect offers the EAS report schemes mapped to T01 whose assignment covers C01 and whose scenario, year, organisation and period
     * mappings reach the page (S01; S02 is assigned to G01 only); S01 picked, the report is cleared, collected (no sheet of S01 is mapped to
     * T01's cells, so nothing is written), logged as collected for C01 and read again.
     */
    @Test
    void collectingFromTheOfferedSchemeIsLoggedForTheOrganisation() throws Exception {
        Path data = J08Data.withSheet("merge.json", "mergerun.json", "collect.json");
        String out = Launcher.run("form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(80L), "field:bcm_currencymembertree=bcm_currencymembertree",
                "init:bcm_currencymembertree=263", "item:btn_collect", "closed:btn_schemecollect=rows:bcm_isscheme:861");
        String shown = out.substring(out.indexOf("showForm: bcm_inte_listf7 {modelid=1} [id in [861]]\n"));
        assertTrue(shown.contains("\nclient.invokeControlMethod: report.updataValue[[{r=2, v=null, c=1}, {r=3, v=null, c=1}]]\n"), shown);
        assertTrue(shown.endsWith("client.invokeControlMethod: report.updataValue[[{r=2, v=30, c=1}, {r=3, v=null, c=1}]]\n"
                + "client.invokeControlMethod: report.getSpreadJson[calculate]\nshowSuccessNotification: 采集完成，相关结果可到集成日志中进行查看\n"), shown);
        JSONObject store = J08Data.read(data);
        JSONObject log = store.getJSONArray("bcm_isschemecollectlog").getJSONObject(0);
        assertEquals("102 861 231 241 263 采集成功 3", log.getString("org") + " " + log.getString("scheme") + " " + log.getString("fy") + " " + log.getString("period")
                + " " + log.getString("currency") + " " + log.getString("result") + " " + log.getString("collectorstate"));
        assertEquals(3, store.getJSONArray("bcm_isschemeexecuterec").getJSONObject(0).getIntValue("collectstatus"));
    }

    /**
     * btn_mergeext on G01's report, T01's area holding extension model EXT1 (j08/extmerge.json): the progress dialog opens on the page and
     * the merge thread clears G01's own extension rows (3), then saves the sum of its child C01's rows (5 + 7) as G01's merged input row.
     */
    @Test
    void extensionDataOfTheChildIsSummedIntoTheParentsRow() throws Exception {
        Path data = J08Data.withSheet("merge.json", "mergerun.json", "extmerge.json");
        String out = extensionReport(data, 101, "item:btn_mergeext");
        assertTrue(out.matches("(?s).*\nshowForm: bcm_datacollect_progress \\{ppageId=[-0-9a-f]+\\}\n"), out);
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
        String out = onIRpt(data, "item:btn_extdata2olap");
        assertTrue(out.endsWith("showSuccessNotification: 执行完成，可在规则执行情况中查看日志。\n"), out);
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
        String picked = out.substring(out.lastIndexOf("report.insertRow[[{count=1, index=3}]]")).replaceAll("(?m)^pageCache.*\n", "");
        assertTrue(picked.contains("\nclient.invokeControlMethod: report.setRowsVisible[{rows=[4], value=false, si=0}]\n"), picked);
        assertTrue(picked.endsWith("\nclient.invokeControlMethod: report.updataValue[[{r=2, v=5, c=1}, {r=3, v=7, c=1}]]\n"), picked);
    }

    /**
     * ext_showmore on a title cell (A1), outside T01's extension area, asks for a cell of an extension area first; on C01's floated row (B3)
     * the data set the load kept is read on, found spent and closed, and it tells that the area shows all of C01's rows already.
     */
    @Test
    void moreExtensionRowsAreAskedOnTheirArea() throws Exception {
        String out = onIRpt(savedByDimension(), "spread:CELL_SELECT={\"selRows\":[0],\"selCols\":[0]}", "item:ext_showmore",
                "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "item:ext_showmore");
        String asked = out.substring(out.indexOf("\nshowTipNotification: 请先选中拓展数据区域的单元格，再点击显示更多拓展数据。\n"));
        // the data set the report's load kept for B3:B4 is read on, found spent and closed
        assertTrue(asked.contains("\npageCache.put: datamodel2datasetcacheid = {\"80102\":{}}\npageCache.put: originRange2Cursors = {\"80102\":{}}\n"
                + "showTipNotification: 所选拓展数据区域的数据已经全部显示。\n"), asked);
    }

    /** The sheet data with T01 saved by dimension, C01's and G01's extension rows (j08/extmerge.json), the audit trails' data sources and the given files. */
    static Path savedByDimension(String... more) throws Exception {
        String[] files = {"merge.json", "mergerun.json", "extmerge.json", "savebydim.json", "extshow.json"};
        String[] all = Arrays.copyOf(files, files.length + more.length);
        System.arraycopy(more, 0, all, files.length, more.length);
        return J08Data.withSheet(all);
    }

    /** C01's report of T01 (as {@link #extensionReport}) with IRpt picked on the page, then the steps. */
    static String onIRpt(Path data, String... steps) throws Exception {
        String[] all = Arrays.copyOf(new String[] {"field:bcm_processmembertree=bcm_processmembertree", "set:bcm_processmembertree=271"}, 2 + steps.length);
        System.arraycopy(steps, 0, all, 2, steps.length);
        return extensionReport(data, 102, all);
    }

    /** The report of T01 for the given organisation (January FY2026, CNY), T01's area holding extension model EXT1 (group G1, amount), then the steps. */
    static String extensionReport(Path data, long org, String... steps) throws Exception {
        JSONObject store = J08Data.read(data);
        JSONObject t01 = store.getJSONArray("bcm_templateentity").getJSONObject(0);
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(t01.getString("rptdata"));
        ExtendInfo loans = new ExtendInfo("EXT1", "G1");
        loans.addCol("amount");
        sm.getAreaManager().getPostionInfoSet().iterator().next().setExtendInfos(loans);
        sm.getBook().getSheet(0).getCell(1, 1, true).setUserObject("ext_col", "amount");
        t01.put("rptdata", JsonSerializerUtil.toJson(sm));
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        Map<String, Long> members = new HashMap<>();
        String[] keys = {"tem", "entity", "scene", "fyear", "period", "currency", "model"};
        long[] ids = {80, org, 221, 231, 241, 263, 1};
        for (int i = 0; i < keys.length; i++) {
            members.put(keys[i], ids[i]);
        }
        String[] run = {"form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + ObjectSerialUtil.toByteSerialized(ReportPostmanFactory.getReportPostmanNoReport(false, members)),
                "control:annotatetab=Tab"};
        String[] all = Arrays.copyOf(run, run.length + steps.length);
        System.arraycopy(steps, 0, all, run.length, steps.length);
        return Launcher.run(all);
    }
}
