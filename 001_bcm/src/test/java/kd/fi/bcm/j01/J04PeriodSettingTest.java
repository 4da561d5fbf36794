/*
 * Opening a data period with no row ticked is refused: the page caches model id 7101, and the tip
 * asking for a row is its last output.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/** J4: period settings of the model; opening or closing a period needs a chosen row. */
class J04PeriodSettingTest {
    @Test
    void openingAPeriodWithoutARowAsksForOne() throws Exception {
        // Only the model parameter is given; no row is selected before the open.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "item:opendataperiod");
        assertTrue(out.contains("pageCache.put: KEY_MODEL_ID = 7101"), out);
        assertTrue(out.endsWith("showTipNotification: 请选择具体行。\n"), out);
    }
}
