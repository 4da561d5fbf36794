package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;

/** J1 OLAP clear refused while the merge flow of a cleared org and period is submitted: the org and period are named, nothing is cleared. */
class J01OlapClearR11dTest {
    @Test
    void j01AClearOfAPeriodWhoseMergeFlowIsSubmittedIsRefusedNamingIt() throws Exception {
        // j01r4/olapclear.json: scheme CLR02 (Entity, MRpt, FY2026, M_M01) and one cell; j01r11/mergedflow.json: that period open, Entity's flow submitted (C)
        String data = J01Data.copyWithExtra("/j01r4/olapclear.json", "/j01r11/mergedflow.json");
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "set:model=7101", "closed:btn_change=9502", "click:btn_clear");
        String shown = "showForm: bcm_olapclear_check {msg=无法执行数据清除操作，原因和对应操作路径如下：, tips=[2], checkInfos=";
        assertTrue(out.contains(shown) && !out.contains("showConfirm"), out);
        String infos = out.substring(out.indexOf(shown) + shown.length());
        Map<String, List<String>> checks = SerializationUtils.deSerializeFromBase64(infos.substring(0, infos.indexOf('}')).trim());
        assertEquals("[Entity;MRpt;FY2026;M_M01]", String.valueOf(checks.get("merged")), out);
        assertEquals(1, J01Data.store(data).getJSONObject("_olap").getJSONArray("M1").size());
    }
}
