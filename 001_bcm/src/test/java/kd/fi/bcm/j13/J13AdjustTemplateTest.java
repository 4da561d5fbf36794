/*
 * Opens a new adjustment template form on j08 model records for model 1, scenario 221 and catalog
 * 8801. It fills number, name and multiple currency, presses OK, and checks that the
 * input-currency field appears and that leaving it empty is refused.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J13: the basic information of a new adjustment template (as J13AdjustmentsTest opens it, j08/adjtmpl.json). */
class J13AdjustTemplateTest {

    /** Multiple currencies chosen shows the input currency, and OK without one is refused. */
    @Test
    void multiCurrencyTemplateWithoutItsInputCurrencyIsRefused() throws Exception {
        String out = Launcher.run("form", "bcm_adjusttemplate", "kd.fi.bcm.formplugin.adjust.template.AdjustPaperTemplatePlugin", "data:" + J08Data.model(
                "adjtmpl.json"), "app:bcm", "param:KEY_MODEL_ID=1", "param:KEY_SCENARIO_ID=221", "param:templatecatalog=8801", "set:number=AT09",
                "set:name=Elimination", "set:multiplecurrency=1", "click:btn_ok");
        // The field becomes visible before the tip, so choosing multiple currencies reveals
        // foreigncurrency before OK is checked.
        assertTrue(out.endsWith("setVisible: [foreigncurrency] = true\nshowTipNotification: “输入币”不能为空。\n"), out);
    }
}
