/*
 * Drives recalculateRatioRelation through the launcher for a chosen org and checks a successful
 * run and its two refusals. Each call sends the same request JSON with only orgId changed,
 * followed by whatever store data the caller gives. Results are then read back from
 * bcm_invrelation and bcm_invrelationlog, so the assertions after each call depend on that call
 * having run against the expected data.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J34: InvestMsService.recalculateRatioRelation run to its result, and its refusals. */
class J34RecalculateTest {

    /** The static ratios of the org recalculated on the store of the data argument (none: as it stands). */
    private static String recalculate(long org, String... data) {
        // Model 3, scenario 31, year 32 and period 36 are fixed. Only orgId changes, so the same
        // request can check the group 39 and the leaf 38.
        String ask = "{\"modelId\":3,\"scenarioId\":31,\"yearId\":32,\"periodId\":36,\"orgId\":" + org + ",\"recalculateOptions\":2,\"calcType\":1,\"calcRange\":4}";
        // Stream.concat puts the data arguments after the four service arguments. With no data,
        // exactly four arguments reach the launcher.
        return Launcher.run(java.util.stream.Stream.concat(java.util.stream.Stream.of("service", "InvestMsService", "recalculateRatioRelation", ask),
                java.util.stream.Stream.of(data)).toArray(String[]::new)).trim();
    }

    /** j29/J34_recalc: J27RecalculateTest's group G (39) of model 3, its holding company E1 60% of E2 since 2024, scenario 31 of period 36. */
    @Test
    void recalculatingAGroupsStaticRatiosDerivesItsDirectRelationFromTheHoldings() {
        // A 200 with null data is the only success answer here, and the relation and log checks
        // below rely on this run having replaced relation 505.
        assertEquals("{\"code\":200,\"message\":\"成功。\",\"data\":null}", recalculate(39, J29Store.data("j29", "J34_recalc")));
        // the stored relation 505 gives way to the computed one: E1 (40) holds 60% of E2 (38) directly, 40% minority; the run logged as
        // the outside app's recalculation (9) of G (39)
        assertEquals("[2 40 38 39 60.00 60.00 40.00]", QueryServiceHelper.query("bcm_invrelation",
                "invrelatype,shareholder,investeecompany,orgunit,equvscale,confirmscale,minconfirmscale", null).stream()
                .map(r -> r.getString("invrelatype") + " " + r.get("shareholder") + " " + r.get("investeecompany") + " " + r.get("orgunit") + " "
                        + r.get("equvscale") + " " + r.get("confirmscale") + " " + r.get("minconfirmscale")).collect(java.util.stream.Collectors.toList()).toString());
        // queryOne takes a single row, so the check assumes the run wrote one log entry, read as
        // its orgunit and operation joined by a space.
        kd.bos.dataentity.entity.DynamicObject log = QueryServiceHelper.queryOne("bcm_invrelationlog", "orgunit,operation", null);
        assertEquals("39 9", log.getString("orgunit") + " " + log.getString("operation"));
    }

    /**
     * Both refusals must leave the store unchanged, which the last assertion checks by finding
     * relation 505 alone.
     */
    @Test
    void theRecalculationRefusesAnOrgThatIsNoGroupAndAUserWhoseRoleLacksItsItem() {
        // E2 (38), a leaf
        assertEquals("{\"code\":422,\"message\":\"业务校验失败。\",\"data\":{\"orgId\":\"请传入合并节点。\"}}",
                recalculate(38, J29Store.data("j29", "J34_recalc")));
        // j29/J34_recalc_noperm: user 1 no longer the model's administrator, his role R8 on it holding another item of the relation search
        assertEquals("{\"code\":403,\"message\":\"权限校验失败。\",\"data\":\"无【合并所有权设置】-【股权重算】体系功能权限。\"}",
                recalculate(39, J31ServiceRulesTest.dataWith("j29", "J34_recalc", "j29/J34_recalc_noperm")));
        // Neither the 422 for the leaf nor the 403 for the missing function permission replaced
        // the stored relation, so only id 505 remains.
        assertEquals("[505]", QueryServiceHelper.query("bcm_invrelation", "id", null).stream().map(r -> r.getString("id"))
                .collect(java.util.stream.Collectors.toList()).toString());
    }
}
