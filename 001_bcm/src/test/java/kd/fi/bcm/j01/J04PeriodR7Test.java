package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/** J4 period page rule first driven in round 7: an org the model does not hold is cleared with a tip, and no org tree is left. */
class J04PeriodR7Test {
    @Test
    void j04AnOrgOfAnotherModelIsClearedWithATip() throws Exception {
        // j01r7/otherorg.json: X01 (9861), an org of model 7102; the page steps as J03RateEntryTest.openPeriod
        String out = Launcher.run(J01Data.copyWithExtra("/j01r7/otherorg.json"), "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree",
                "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree", "set:model=7101",
                "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"),
                "set:entity=bcm_entitymembertree:9861", "show:entity", "show:treeentryentity");
        assertTrue(out.contains("showTipNotification: 当前体系不存在该组织，已重置清空，请重新选择。\nsetValue: entity = null\n"), out);
        // the clearing raises the page's own change handler again (tree reloaded, rowIndex dropped twice), leaving no org
        assertTrue(out.endsWith("pageCache.remove: rowIndex\npageCache.remove: rowIndex\nshow: entity = null\nshow: treeentryentity = []\n"), out);
    }
}
