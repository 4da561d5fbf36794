package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/** J4 period page rule first driven in round 9: an org that does not consolidate in the period chosen is named and cleared, unless CM030 keeps it. */
class J04PeriodR9Test {
    private static String choosePeriod(String data) throws Exception {
        // org E01 (j01r4/orgs.json) chosen for January, then February, where j01r9/nomerge.json has it not consolidated under Entity; the page's
        // steps as J04AdjustPeriodTest takes them
        return Launcher.run(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model",
                "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree",
                "set:model=7101", "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"), "set:entity=bcm_entitymembertree:9801",
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M02"), "show:entity");
    }

    @Test
    void j04AnOrgNotConsolidatedInTheChosenPeriodIsNamedAndClearedUnlessCm030KeepsIt() throws Exception {
        String cleared = choosePeriod(J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r9/nomerge.json"));
        assertTrue(cleared.contains("showTipNotification: Sub 1,在此期间不参与合并。\nsetValue: entity = null\n"), cleared);
        assertTrue(cleared.endsWith("show: entity = null\n"), cleared);
        String kept = choosePeriod(J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r9/nomerge.json", "/j01r9/cm030.json"));
        assertTrue(kept.contains("showTipNotification: Sub 1,在此期间不参与合并。\n"), kept);
        assertTrue(kept.contains("show: entity = bcm_entitymembertree{id=9801, "), kept);
    }
}
