package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeSetDatePlugin;

/** J10: the effective-date dialog of a consolidation scheme hands the chosen date back and closes. */
class J10ConsolidationTest {

    @Test
    void chosenDateGoesBackToTheScheme() {
        String out = Launcher.run("form", "bcm_cslscheme_setdate", CslSchemeSetDatePlugin.class.getName(),
                "field:enabledate=date", "set:enabledate=2026-03-01 00:00:00", "click:btnok");
        assertTrue(out.contains("returnDataToParent: Sun Mar 01 00:00:00 "), out);
    }
}
