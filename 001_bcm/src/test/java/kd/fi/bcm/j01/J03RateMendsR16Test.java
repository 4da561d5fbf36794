package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/** J3 rate page (round 16): a period cleared on the page is put back, and the next period chosen is taken. */
class J03RateMendsR16Test {
    @Test
    void aPeriodChosenAfterThePeriodWasClearedIsTaken() throws Exception {
        // as J03RatePageR9Test: January's USD to CNY rate saved, February opened; then the period is cleared before February is chosen
        String data = J01Data.copyWithExtra("/j01r4/rates.json");
        J03RateEntryTest.openPeriod(data);
        J03RateEntryTest.page(data, "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1", "item:save");
        long february = J01Data.id("bcm_periodmembertree", "M_M02");
        Launcher.run(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model",
                "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree",
                "set:model=7101", "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:period=bcm_periodmembertree:" + february,
                "set:entity=bcm_entitymembertree:" + J01Data.id("bcm_entitymembertree", "RatePreset"), "select:treeentryentity=0", "item:opendataperiod");
        String out = J03RateEntryTest.page(data, "set:period=", "set:period=" + february);
        assertTrue(out.contains("showSuccessNotification: 复制并保存成功，当前汇率从上一期复制得到。\n"), out);
    }
}
