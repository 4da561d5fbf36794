package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/** J4 (round 12b): the org picker of the period page opens only once year, scenario and period are given, and then with them. */
class J04PeriodR12bTest {
    @Test
    void theOrgPickerNeedsYearScenarioAndPeriod() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree",
                "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree", "set:model=7101",
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"), "f7:entity");
        assertTrue(out.endsWith("showTipNotification: 未指定财年、情景、期间。\n"), out);
        String all = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree",
                "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree", "set:model=7101",
                "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"), "f7:entity");
        // given all three, it opens with them and without the scheme choice
        String f7 = all.substring(all.lastIndexOf("f7: entity bcm_entitymembertree {"));
        assertTrue(f7.contains("isShowCslScheme=false") && f7.contains("needSchemeFlag=false") && f7.contains("yearNum=FY2026")
                && f7.contains("periodId=" + J01Data.id("bcm_periodmembertree", "M_M01")) && f7.contains("scenarioId=" + J01Data.id("bcm_scenemembertree", "MRpt")), f7);
    }
}
