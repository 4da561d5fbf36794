package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J34: InvestMsService.recalculateRatioRelation run to its result. */
class J34RecalculateR11Test {

    /** j29r11/J34_recalc: J27RecalculateR9Test's group G (39) of model 3, its holding company E1 60% of E2 since 2024, scenario 31 of period 36. */
    @Test
    void recalculatingAGroupsStaticRatiosDerivesItsDirectRelationFromTheHoldings() {
        String out = Launcher.run("service", "InvestMsService", "recalculateRatioRelation", "{\"modelId\":3,\"scenarioId\":31,\"yearId\":32,\"periodId\":36,"
                + "\"orgId\":39,\"recalculateOptions\":2,\"calcType\":1,\"calcRange\":4}", J29Store.data("j29r11", "J34_recalc"));
        assertEquals("{\"code\":200,\"message\":\"成功。\",\"data\":null}", out.trim());
        // the stored relation 505 gives way to the computed one: E1 (40) holds 60% of E2 (38) directly, 40% minority; the run logged as
        // the outside app's recalculation (9) of G (39)
        assertEquals("[2 40 38 39 60.00 60.00 40.00]", QueryServiceHelper.query("bcm_invrelation",
                "invrelatype,shareholder,investeecompany,orgunit,equvscale,confirmscale,minconfirmscale", null).stream()
                .map(r -> r.getString("invrelatype") + " " + r.get("shareholder") + " " + r.get("investeecompany") + " " + r.get("orgunit") + " "
                        + r.get("equvscale") + " " + r.get("confirmscale") + " " + r.get("minconfirmscale")).collect(java.util.stream.Collectors.toList()).toString());
        kd.bos.dataentity.entity.DynamicObject log = QueryServiceHelper.queryOne("bcm_invrelationlog", "orgunit,operation", null);
        assertEquals("39 9", log.getString("orgunit") + " " + log.getString("operation"));
    }
}
