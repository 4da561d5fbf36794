/*
 * Runs InvestMsService.recalculateRatioRelation through the launcher with a period outside the
 * scenario's periods. It checks that the service answers with a 422 error on the periodId field,
 * and that the two stored investment relations are left as they were.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J34: InvestMsService.recalculateRatioRelation (share ratios recalculated into investment relations) on j29/J34_invpaper.json with
 * j29/J34_invsheet.json and j29/J34_ratio.json (a period M_M03 outside the scenario's periods).
 */
class J34RatioTest {

    /**
     * Only the period id varies. Model, scenario, year and org stay fixed, and recalculateOptions
     * 2, calcType 1 and calcRange 4 are passed as they stand.
     */
    private static String recalculate(long periodId) {
        return Launcher.run("service", "InvestMsService", "recalculateRatioRelation", "{\"modelId\":3480000000001,\"scenarioId\":3480000000151,"
                + "\"yearId\":3480000000131,\"periodId\":" + periodId + ",\"orgId\":3480000000102,\"recalculateOptions\":2,\"calcType\":1,\"calcRange\":4}",
                J29Store.merged(null, "J34_invsheet", "j29/J34_ratio")).trim();
    }

    @Test
    void aPeriodOutsideTheScenariosPeriodsIsRefusedAndTheStoredRelationsStay() {
        // M_M03 is a period of the model, not one of MRpt's (M_M01, M_M02)
        assertEquals("{\"code\":422,\"message\":\"业务校验失败。\",\"data\":{\"periodId\":\"期间3480000000143不存在于“情景3480000000151”的适用期间。\"}}",
                recalculate(3480000000143L));
        // Two rows still present shows that the refusal came before any stored relation was
        // replaced.
        assertEquals(2, QueryServiceHelper.query("bcm_invrelation", "id", null).size());
    }
}
