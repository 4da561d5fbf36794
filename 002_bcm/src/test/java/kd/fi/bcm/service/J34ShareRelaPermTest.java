/*
 * Checks that addInvShareRela refuses a holding for a user who is no longer the model's
 * administrator and may only read the investee HS. After a write permission on HS alone is stored
 * for that user, the same holding is saved. The second call passes no data, so it runs on the
 * store built by the first call plus the one saved permission row.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J34: InvestMsService.addInvShareRela for a user who may only read the investee. */
class J34ShareRelaPermTest {

    @Test
    void aHoldingIsRefusedToAUserNotTheModelsAdministratorWhoMayOnlyReadTheInvesteeUntilGivenWriteOnIt() {
        // J34ShareRelaRulesTest's holding HP 60% of HS; j29/J34_readonly: user 1 no longer the administrator of J34H, its orgs read-only
        String holding = "{\"modelId\":3490000000001,\"shareHolderNum\":\"HP\",\"investeeCompanyNum\":\"HS\",\"invChangeTypeNum\":\"BD001\","
                + "\"iscontrol\":true,\"shareScale\":60,\"investDate\":\"2024-01-01\",\"investAmount\":600,\"holderCurrencyNum\":\"CNY\"}";
        // This service answers in a success/errorCode envelope, not the code/message envelope of
        // recalculateRatioRelation.
        assertEquals("{\"success\":false,\"data\":null,\"message\":\"您对被投资单位无写权限。\",\"errorCode\":\"fail\"}", Launcher.run("service",
                "InvestMsService", "addInvShareRela", holding, J31ServiceRulesTest.dataWith("j29", "J34_sharerela", "j29/J34_readonly")).trim());
        // Zero share relations shows that the refusal came before anything was saved.
        assertEquals(0, QueryServiceHelper.query("bcm_invsharerela", "id", null).size());
        // write given on HS alone: the holding is saved
        J29Store.save("bcm_memberperm", "membertype", "bcm_entitymembertree", "model", 3490000000001L, "dimension", 3490000000011L,
                "member", 3490000000103L, "range", 10, "permission", 1, "iscustomprop", false, "users", 1L, "usertype", "user");
        // The only difference from the refused call is the bcm_memberperm row saved just above.
        // Member 3490000000103 with permission 1 is what lets the same holding through.
        assertEquals("{\"success\":true,\"data\":\"\",\"message\":null,\"errorCode\":\"success\"}",
                Launcher.run("service", "InvestMsService", "addInvShareRela", holding).trim());
        // Exactly one row shows that the earlier refusal left nothing behind to duplicate.
        assertEquals(1, QueryServiceHelper.query("bcm_invsharerela", "id", null).size());
    }
}
