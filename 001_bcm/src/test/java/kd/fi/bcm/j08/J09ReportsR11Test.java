package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J9: the consolidation report page (T01, January FY2026) on extension data (round 11). */
class J09ReportsR11Test {

    /**
     * tableAdjust (cell menu) on C01's floated extension row (B3, row 9511 of EXT1; the model's "Extends" dimension types its Amount column,
     * j08r11/adje.json): the extension adjustment dialog opens on that row and column, its answer is told and the report read again; on G01's
     * report (a merge node) the floated row is refused.
     */
    @Test
    void quickTableAdjustmentOfAFloatedExtensionRow() throws Exception {
        Path data = J09ReportsR10Test.savedByDimension("../j08r9/cwp.json", "../j08r11/adje.json");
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
     * btn_extdata2olap on C01's extension report is refused while C01's smart merge flow (CNY) is submitted (j08r11/ecflow.json), and, with period
     * management on, while C01's data period is closed (j08r11/closed.json); neither runs the extension-sync rule.
     */
    @Test
    void extensionSyncIsRefusedOnASubmittedFlowOrAClosedPeriod() throws Exception {
        Path data = J09ReportsR10Test.savedByDimension("../j08r10/extrule.json", "../j08r11/ecflow.json");
        assertTrue(J09ReportsR10Test.onIRpt(data, "item:btn_extdata2olap").endsWith("showTipNotification: 智能合并流程状态已提交或已归档，无法进行操作。\n"));
        data = J09ReportsR10Test.savedByDimension("../j08r10/extrule.json", "../j08r11/closed.json");
        assertTrue(J09ReportsR10Test.onIRpt(data, "item:btn_extdata2olap").endsWith("showTipNotification: 当前组织数据期间已关闭或未开启，无法进行操作。\n"));
        assertNull(J08Data.read(data).get("bcm_brexecuteinfoentity"));
    }
}
