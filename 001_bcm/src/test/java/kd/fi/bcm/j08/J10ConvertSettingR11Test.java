package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** J10: the conversion settings' audit-trail mode and an inserted formula row (round 11). */
class J10ConvertSettingR11Test {

    /**
     * Converting by a given audit trail (radio 1) enables its member field; the save is refused until that member is picked, then the mode and
     * the member (EntityInput) are stored with the base settings.
     */
    @Test
    void conversionByAGivenAuditTrailWantsItsMember() throws Exception {
        Path data = J08Data.model();
        String out = J10ConvertSettingR9Test.settings(data, "set:cvtdiffaudittrial=282", "set:radio_convertaudittrial=1", "item:bar_save",
                "set:convertaudittrial=281", "item:bar_save");
        assertTrue(out.contains("setEnable: [convertaudittrial] = true\n"), out);
        assertTrue(out.contains("showTipNotification: 请选择按指定审计线索执行折算的成员。\n"), out);
        JSONObject saved = J08Data.read(data).getJSONArray("bcm_basecvtformula").getJSONObject(0);
        assertEquals("1 281", saved.getString("convertmodel") + " " + saved.getJSONObject("convertaudittrial").getString("id"));
    }

    /** insertentry1: a formula row inserted before the stored one (order 2) takes that row's execution order, 2. */
    @Test
    void insertedFormulaRowTakesTheOrderOfTheRowBelow() throws Exception {
        assertTrue(J10ConvertSettingR9Test.settings(J08Data.model("cvtformula.json", "cvtstatus.json"), "op:insertentry1@convertformulaentry")
                .endsWith("operation: insertentry1 convertformulaentry 2 rows\nsetValue: executionorder1[0] = 2\n"));
    }
}
