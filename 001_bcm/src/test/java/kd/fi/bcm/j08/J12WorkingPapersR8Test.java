package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperQueryAnalysisPlugin;

/** J12: the working paper query and designer (round 8). */
class J12WorkingPapersR8Test {

    /** Another period picked (February, where C01's cash holds 45): the page's filter takes it and the paper is read again for it (January's 30 gone). */
    @Test
    void periodPickedReadsThePaperAgainForIt() throws Exception {
        Path data = J08Data.withPaper(false, "merge.json", "mergerun.json", "loan.json", "period2.json");
        JSONObject store = J08Data.read(data);
        store.getJSONObject("_olap").getJSONArray("M01").add(JSONObject.parseObject("{\"Entity\": \"C01\", \"Account\": \"1001\", \"Scenario\": \"Actual\", \"Year\": \"FY2026\","
                + " \"Period\": \"M_M02\", \"Currency\": \"CNY\", \"Process\": \"Rpt\", \"AuditTrail\": \"EntityInput\", \"InternalCompany\": \"ICNone\", \"FMONEY\": 45}"));
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("form", "bcm_wpqueryanalysis", WorkPaperQueryAnalysisPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(81L), "param:yearId=231", "param:periodId=241", "param:scenarioId=221",
                "param:schemeId=0", "field:bcm_periodmembertree=bcm_periodmembertree", "set:bcm_periodmembertree=242");
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=3, v=30, c=1}, {r=4, v=null, c=1}]]\n"), out);
        String picked = out.substring(out.indexOf("pageCache.remove: FilterDimensinInfo"));
        assertTrue(picked.contains("\"bcm_periodmembertree\":{\"number\":\"M_M02\",\"name\":\"February\",\"id\":242"), picked);
        assertTrue(picked.contains("client.invokeControlMethod: report.updataValue[[{r=3, v=45, c=1}, {r=4, v=null, c=1}]]\n") && !picked.contains("v=30"), picked);
    }

    /** setFormula: the report-information formula the editor hands back is written into the designer's selected cell (A1) and sent to the sheet. */
    @Test
    void reportInformationFormulaLandsOnTheSelectedCell() throws Exception {
        String out = Launcher.run("form", "bcm_wptemplate", "kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplatePlugin", "data:" + J08Data.model(), "app:bcm",
                "param:KEY_MODEL_ID=1", "param:template_model=" + ObjectSerialUtil.toByteSerialized(J12WorkingPapersTest.template("WP01", "Paper")),
                "spread:CELL_SELECT={\"selRows\":[0],\"selCols\":[0]}", "closed:setFormula=\"NEWRPTINFO(\\\"Org\\\",\\\"name\\\",\\\"\\\")\"");
        assertTrue(out.contains("client.invokeControlMethod: template_spread.setFormula[[{r=0, c=0, f=NEWRPTINFO(\"Org\",\"name\",\"\"), isUndo=true}]]\n"), out);
    }
}
