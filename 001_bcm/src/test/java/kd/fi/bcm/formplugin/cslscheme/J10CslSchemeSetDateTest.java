package kd.fi.bcm.formplugin.cslscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J10: the effective-date dialog of consolidation schemes. */
class J10CslSchemeSetDateTest {

    @Test
    void confirmWithoutADateAsksForOne() {
        String out = Launcher.run("form", "bcm_cslscheme_setdate", CslSchemeSetDatePlugin.class.getName(), "click:btnok");
        assertEquals("showTipNotification: 请选择生效日期\n", out);
    }
}
