package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.report.CheckReportListPlugin;

/** J9: the check report list (bcm_checkrecordlist, licensed) is refused under its id. */
class J09CheckReportListGateTest {

    @Test
    void refusedUnderItsId() throws Exception {
        String out = Launcher.run("form", "bcm_checkrecordlist", CheckReportListPlugin.class.getName(), "app:bcm");
        assertTrue(out.contains("cancelOpen: No licence."), out);
    }
}
