package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin;
import kd.fi.bcm.j13.J13Data;

/** J13: the licensed list of offset entries is refused under its id. */
class J13RptAdjustListGateTest {

    @Test
    void refusedUnderItsId() throws Exception {
        String out = Launcher.run("form", "bcm_rptadjustentry_offset", RptAdjustdListPlugin.class.getName(), "data:" + J13Data.copy("adjustlist.json"), "app:bcm",
                "param:KEY_MODEL_ID=1001");
        assertTrue(out.contains("cancelOpen: No licence."), out);
    }
}
