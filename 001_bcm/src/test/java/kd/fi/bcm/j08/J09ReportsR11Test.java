package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;

/** J9: the consolidation report page (T01, January FY2026): extension data, a submitted flow or closed period, CSTE input saved (round 11). */
class J09ReportsR11Test {

    /**
     * tableAdjust (cell menu) on C01's floated extension row (B3, row 9511 of EXT1; the model's "Extends" dimension types its Amount column,
     * j08/adje.json): the extension adjustment dialog opens on that row and column, its answer is told and the report read again; on G01's
     * report (a merge node) the floated row is refused.
     */
    @Test
    void quickTableAdjustmentOfAFloatedExtensionRow() throws Exception {
        Path data = J09ReportsR10Test.savedByDimension("cwp.json", "adje.json");
        String out = J09ReportsR10Test.onIRpt(data, "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "invoke:tableAdjust",
                "closed:bcm_tableadjustment_exten=true");
        String shown = out.substring(out.indexOf("showForm: bcm_tableadjustment_exten {selects=rO0ABXNyABNqYXZhLnV0aWwuQXJyYXlMaXN0eIHSHZnHYZ0DAAFJAARzaXpleHAAAAABdwQAAAABdAAGYW1vdW50eA==, "));
        assertTrue(shown.contains(", selectDimCell=[{extrowpkid=9511}], commonMember={Entity=C01, Year=FY2026, Currency=CNY, Period=M_M01, Process=IRpt, "
                + "AuditTrail=EntityInput, Scenario=Actual}, model=1, cube=M01, extModelNumber=EXT1, orgId=102}\nshowSuccessNotification: 保存成功。\n"), shown);
        assertTrue(shown.endsWith("client.invokeControlMethod: report.updataValue[[{r=2, v=5, c=1}, {r=3, v=7, c=1}]]\n"), shown);
        assertTrue(J09ReportsR10Test.extensionReport(data, 101, "field:bcm_processmembertree=bcm_processmembertree", "set:bcm_processmembertree=271",
                "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}", "invoke:tableAdjust").endsWith("showTipNotification: 目前拓展数据暂不支持在合并节点执行快捷表式调整。\n"));
    }

    /**
     * btn_extdata2olap on C01's extension report is refused while C01's smart merge flow (CNY) is submitted (j08/ecflow.json), and, with period
     * management on, while C01's data period is closed (j08/closed.json); neither runs the extension-sync rule. btn_save on the closed period
     * is refused with the same tip, the sheet not asked for.
     */
    @Test
    void extensionSyncIsRefusedOnASubmittedFlowOrAClosedPeriod() throws Exception {
        Path data = J09ReportsR10Test.savedByDimension("extrule.json", "ecflow.json");
        assertTrue(J09ReportsR10Test.onIRpt(data, "item:btn_extdata2olap").endsWith("showTipNotification: 智能合并流程状态已提交或已归档，无法进行操作。\n"));
        data = J09ReportsR10Test.savedByDimension("extrule.json", "closed.json");
        assertTrue(J09ReportsR10Test.onIRpt(data, "item:btn_extdata2olap").endsWith("showTipNotification: 当前组织数据期间已关闭或未开启，无法进行操作。\n"));
        assertNull(J08Data.read(data).get("bcm_brexecuteinfoentity"));
        String saved = J09ReportsR10Test.onIRpt(data, "item:btn_save");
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
        store.getJSONObject("_olap").getJSONArray("M01").add(JSONObject.parseObject("{\"Entity\": \"C01\", \"Account\": \"1001\", \"Scenario\": \"Actual\", "
                + "\"Year\": \"FY2026\", \"Period\": \"M_M01\", \"Currency\": \"CNY\", \"Process\": \"CSTE\", \"AuditTrail\": \"ATTotal\", \"InternalCompany\": \"ICNone\", \"FMONEY\": 45}"));
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        Launcher.run("form", "bcm_cslreportprocess", CslReportProcessPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1", "cache:KEY_MODEL_ID=1",
                "param:reportpostman=" + J08ReportSheetsTest.postman(80L), "control:annotatetab=Tab", "field:bcm_processmembertree=bcm_processmembertree",
                "set:bcm_processmembertree=9821", "item:btn_save");
        assertTrue(J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").stream().map(JSONObject.class::cast).anyMatch(c -> "IRpt".equals(c.getString("Process"))
                && "EntityInput".equals(c.getString("AuditTrail")) && "1001 C01 CNY".equals(c.getString("Account") + " " + c.getString("Entity") + " " + c.getString("Currency"))
                && c.getBigDecimal("FMONEY").compareTo(new BigDecimal("45")) == 0));
    }
}
