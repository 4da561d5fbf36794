package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;

/** J9: the consolidation report page (T01 of C01, January FY2026) collecting from an integration scheme (round 10). */
class J09ReportsR10Test {

    /**
     * btn_collect offers the EAS report schemes mapped to T01 whose assignment covers C01 and whose scenario, year, organisation and period
     * mappings reach the page (S01; S02 is assigned to G01 only); S01 picked, the report is cleared, collected (no sheet of S01 is mapped to
     * T01's cells, so nothing is written), logged as collected for C01 and read again.
     */
    @Test
    void collectingFromTheOfferedSchemeIsLoggedForTheOrganisation() throws Exception {
        Path data = J08Data.withSheet("merge.json", "../j08r4/mergerun.json", "../j08r10/collect.json");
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
}
