package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelUpgradeLogPlugin;

/** J1 model actions first driven in the second wave of round 10. */
class J01ModelR10bTest {
    @Test
    void j01DynamicCalculationFromAYearWithAnExceptionPeriodShieldsThatYear() throws Exception {
        String data = J01Data.copy("model");
        String out = Launcher.run(data, "form", "bcm_modelupgradelog", ModelUpgradeLogPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:upgradeid=9001", "set:enableyear=FY2026", "set:exceperiod=M_M01", "click:save");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // without an exception period only the years before FY2026 are shielded (J01ModelR10Test)
        JSONObject store = J01Data.store(data);
        assertEquals(Set.of(J01Data.id("bcm_fymembertree", "FY2024"), J01Data.id("bcm_fymembertree", "FY2025"), J01Data.id("bcm_fymembertree", "FY2026")),
                store.getJSONArray("bcm_aggshieldruledis").stream().map(r -> ((JSONObject) r).getLong("member")).collect(Collectors.toSet()));
        assertEquals("M_M01", store.getJSONArray("bcm_upgrade_dyncalcinfo").getJSONObject(0).getString("data"));
    }
}
