package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;

/** J1 OLAP clear refused while an audited adjustment holds data of the cleared members: the adjustment is named, nothing is cleared. */
class J01OlapClearR11Test {
    @Test
    void j01AClearOfMembersAnAuditedAdjustmentUsesIsRefusedNamingIt() throws Exception {
        // j01r9/eirpt.json: the clear scheme CLR09 (Process EIRpt) and two cells; j01r11/auditedadj.json: the audited ADJ-009 with a row under EIRpt
        String data = J01Data.copyWithExtra("/j01r9/eirpt.json", "/j01r11/auditedadj.json");
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "set:model=7101", "closed:btn_change=9991", "click:btn_clear");
        String shown = "showForm: bcm_olapclear_check {msg=无法执行数据清除操作，原因和对应操作路径如下：, tips=[3], checkInfos=";
        assertTrue(out.contains(shown) && !out.contains("showConfirm"), out);
        String infos = out.substring(out.indexOf(shown) + shown.length());
        Map<String, List<String>> checks = SerializationUtils.deSerializeFromBase64(infos.substring(0, infos.indexOf('}')).trim());
        assertEquals("[Entity;MRpt;FY2026;M_M01;EIRpt;ADJ-009]", String.valueOf(checks.get("adjust")), out);
        // without the adjustment the clear is asked and run (J01OlapClearR9Test)
        assertEquals(2, J01Data.store(data).getJSONObject("_olap").getJSONArray("M1").size());
    }
}
