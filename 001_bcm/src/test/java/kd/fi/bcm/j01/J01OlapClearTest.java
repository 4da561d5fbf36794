/*
 * Runs saved clear schemes through ModelOlapOperationPlugin on model 7101: closed:btn_change picks
 * the scheme by id, click:btn_clear asks for the clear, and a confirm step answers the question.
 * One test confirms and checks the remaining OLAP cells. The other two find the clear refused:
 * they cut the Base64 check lists out of the showForm line for bcm_olapclear_check, deserialize
 * them, and check that no confirmation was asked and no cell removed.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;

/**
 * J1 OLAP operation rule: a clear of the process EIRpt clears the cells stored under IRpt.
 * <p>
 * J1 OLAP clear refused while an audited adjustment holds data of the cleared members: the adjustment is named, nothing is cleared.
 * <p>
 * J1 OLAP clear refused while the merge flow of a cleared org and period is submitted: the org and period are named, nothing is cleared.
 */
class J01OlapClearTest {
    @Test
    void j01AClearOfTheEcReportProcessClearsItsCellsStoredUnderIRpt() throws Exception {
        // j01/eirpt.json: the saved clear scheme CLR09 (Process EIRpt) and two cells of R1003, one under Rpt, one under IRpt; run as
        // J01ModelActionsTest runs a clear scheme
        String data = J01Data.copyWithExtra("/j01/eirpt.json");
        // 9991 picks scheme CLR09; confirm:btn_clear=Yes answers the question btn_clear asks
        // before it clears.
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "set:model=7101", "closed:btn_change=9991", "click:btn_clear", "confirm:btn_clear=Yes");
        // The question lists the selected members, here Process EIRpt alone.
        assertTrue(out.contains("所有已选成员如下：\nProcess 过程：EIRpt EC报表\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 方案已执行，执行情况请查看日志。\n"), out);
        JSONArray cells = J01Data.store(data).getJSONObject("_olap").getJSONArray("M1");
        // One of the two cells is left, and it is the Rpt one, so only the IRpt cell was cleared.
        assertEquals(1, cells.size(), cells.toString());
        assertEquals("Rpt", cells.getJSONObject(0).getString("Process"));
    }

    @Test
    void j01AClearOfMembersAnAuditedAdjustmentUsesIsRefusedNamingIt() throws Exception {
        // j01/eirpt.json: the clear scheme CLR09 (Process EIRpt) and two cells; j01/auditedadj.json: the audited ADJ-009 with a row under EIRpt
        String data = J01Data.copyWithExtra("/j01/eirpt.json", "/j01/auditedadj.json");
        // No confirm step is given, since the refusal comes before any question.
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "set:model=7101", "closed:btn_change=9991", "click:btn_clear");
        // tips=[3] names the adjustment reason; the Base64 check lists follow checkInfos= and end
        // at the closing brace.
        String shown = "showForm: bcm_olapclear_check {msg=无法执行数据清除操作，原因和对应操作路径如下：, tips=[3], checkInfos=";
        assertTrue(out.contains(shown) && !out.contains("showConfirm"), out);
        String infos = out.substring(out.indexOf(shown) + shown.length());
        // Base64 has no '}', so the first brace after checkInfos= ends the value; trim drops any
        // spaces around it.
        Map<String, List<String>> checks = SerializationUtils.deSerializeFromBase64(infos.substring(0, infos.indexOf('}')).trim());
        // The row names org Entity, scenario MRpt, FY2026, M_M01, process EIRpt and entry ADJ-009.
        assertEquals("[Entity;MRpt;FY2026;M_M01;EIRpt;ADJ-009]", String.valueOf(checks.get("adjust")), out);
        // without the adjustment the clear is asked and run (as above)
        assertEquals(2, J01Data.store(data).getJSONObject("_olap").getJSONArray("M1").size());
    }

    @Test
    void j01AClearOfAPeriodWhoseMergeFlowIsSubmittedIsRefusedNamingIt() throws Exception {
        // j01/olapclear.json: scheme CLR02 (Entity, MRpt, FY2026, M_M01) and one cell; j01/mergedflow.json: that period open, Entity's flow submitted (C)
        String data = J01Data.copyWithExtra("/j01/olapclear.json", "/j01/mergedflow.json");
        // 9502 picks scheme CLR02 of olapclear.json.
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "set:model=7101", "closed:btn_change=9502", "click:btn_clear");
        // tips=[2] is the submitted-flow reason.
        String shown = "showForm: bcm_olapclear_check {msg=无法执行数据清除操作，原因和对应操作路径如下：, tips=[2], checkInfos=";
        assertTrue(out.contains(shown) && !out.contains("showConfirm"), out);
        String infos = out.substring(out.indexOf(shown) + shown.length());
        Map<String, List<String>> checks = SerializationUtils.deSerializeFromBase64(infos.substring(0, infos.indexOf('}')).trim());
        // A merged row holds org, scenario, year and period only, with no process or entry.
        assertEquals("[Entity;MRpt;FY2026;M_M01]", String.valueOf(checks.get("merged")), out);
        // The one cell of olapclear.json is still stored.
        assertEquals(1, J01Data.store(data).getJSONObject("_olap").getJSONArray("M1").size());
    }
}
