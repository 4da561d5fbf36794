package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;

/** J1 OLAP operation rule first driven in round 9: a clear of the process EIRpt clears the cells stored under IRpt. */
class J01OlapClearR9Test {
    @Test
    void j01AClearOfTheEcReportProcessClearsItsCellsStoredUnderIRpt() throws Exception {
        // j01r9/eirpt.json: the saved clear scheme CLR09 (Process EIRpt) and two cells of R1003, one under Rpt, one under IRpt; run as
        // J01ModelActionsTest runs a clear scheme
        String data = J01Data.copyWithExtra("/j01r9/eirpt.json");
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "set:model=7101", "closed:btn_change=9991", "click:btn_clear", "confirm:btn_clear=Yes");
        assertTrue(out.contains("所有已选成员如下：\nProcess 过程：EIRpt EC报表\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 方案已执行，执行情况请查看日志。\n"), out);
        JSONArray cells = J01Data.store(data).getJSONObject("_olap").getJSONArray("M1");
        assertEquals(1, cells.size(), cells.toString());
        assertEquals("Rpt", cells.getJSONObject(0).getString("Process"));
    }
}
