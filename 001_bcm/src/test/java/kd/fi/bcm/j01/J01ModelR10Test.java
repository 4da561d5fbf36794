package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelUpgradeLogPlugin;

/** J1 model page rules first driven in round 10. */
class J01ModelR10Test {
    @Test
    void j01TheDynamicCalculationSettingsNeedAnEnableYearAndASecondSaveWithoutChangeSavesNothing() throws Exception {
        // the upgrade page as J01ModelPagesTest opens it (its enable year FY2026): saved with the year cleared, then with FY2026 twice
        String data = J01Data.copy("model");
        String out = Launcher.run(data, "form", "bcm_modelupgradelog", ModelUpgradeLogPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:upgradeid=9001", "set:enableyear=", "click:save", "set:enableyear=FY2026", "click:save", "click:save");
        assertTrue(out.contains("showTipNotification: 请先设置动态计算启用年\n"), out);
        assertTrue(out.indexOf("showTipNotification: 请先设置动态计算启用年") < out.indexOf("showSuccessNotification: 保存成功。"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\nshowTipNotification: 数据无变更。\n"), out);
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_upgrade_dyncalcinfo").size());
    }
}
