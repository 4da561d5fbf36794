/*
 * Checks that a call made through InvShareRelaHelper reaches this project's investment service.
 * With a null first argument, the service answers with its validation message instead of failing.
 */
package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.invest.api.dto.InvResultDTO;
import kd.fi.bcm.business.invest.api.helper.InvShareRelaHelper;

class LauncherDispatchTest {

    /** The helper dispatches to fi/bcm InvestMsService.addInvShareRela; the project's service answers (here: no model given). */
    @Test
    void aDispatchToThisProjectsAppReachesItsService() throws Exception {
        InvResultDTO r = InvShareRelaHelper.testInvRelaMsService(null, "A", "B", "C", false, null, null, null, "CNY", null, null);
        assertEquals("体系不能为空。", r.getMessage());
    }
}
