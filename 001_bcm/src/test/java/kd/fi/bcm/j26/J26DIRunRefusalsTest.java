/*
 * Presses import on the DI execute detail page twice, each time on its own store copy. It checks
 * that import only tips when the scheme is disabled or record 87 is queued or running. Each tip
 * must be the last output of its run, so nothing may be logged after the refusal.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J26: the DI execute detail page refuses to import for a disabled scheme or a record already queued or running (page as J26ActionsTest's
 * detail page on record 87; j26/didisabled.json: scheme 32 disabled; j26/direrunning.json: record 87 running, collect status 8).
 */
class J26DIRunRefusalsTest {

    @Test
    void importIsRefusedForADisabledSchemeAndARecordAlreadyRunning() throws Exception {
        String disabled = J26ActionsTest.detailPage(J26Data.copy("j26/di-platform.json", "j26/didisabled.json"), "btn_import");
        assertTrue(disabled.endsWith("showTipNotification: 当前方案已禁用，不能操作。\n"), disabled);
        // direrunning.json sets record 87 to collect status 8, which must count as queued or
        // running.
        String running = J26ActionsTest.detailPage(J26Data.copy("j26/di-platform.json", "j26/direrunning.json"), "btn_import");
        assertTrue(running.endsWith("showTipNotification: 当前记录正在排队或执行，不能操作。\n"), running);
    }
}
