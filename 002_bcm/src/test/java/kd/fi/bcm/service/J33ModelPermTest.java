/*
 * Checks that two outside services refuse model J29M for a user with no role on it. It then makes
 * user 1 an administrator and checks that the query gets past the permission check. The two
 * services word the refusal differently: the query answers errorCode and message, and entity
 * creation answers errorMsg.
 */
package kd.fi.bcm.service;

import static kd.fi.bcm.service.J29Store.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;

/** J32/J33: the services of outside apps refuse a model the user has no role on and is not an administrator of. */
class J33ModelPermTest {

    @Test
    void aUserWithoutARoleOnTheModelIsRefusedUntilMadeItsAdministrator() {
        // j29/J33_userrole: user 1's only model role is on another model; J29M has no administrator
        String data = J31ServiceRulesTest.dataWith("j29", "J29_model", "j29/J33_userrole");
        assertEquals("{\"success\":false,\"errorCode\":\"fail\",\"message\":\"用户无当前体系使用权限。\"}",
                Launcher.run("service", "OlapDataQueryMsService", "queryData", "J29M", "{}", data).trim());
        // No data argument: this call runs on the store the query above loaded, so the same role
        // records apply.
        assertEquals("{\"success\":false,\"errorMsg\":\"用户无当前体系使用权限。\"}",
                Launcher.run("service", "EntityMemberMsService", "batchCreateEntity", "J29M", "S1", "[]").trim());

        // the user made an administrator of J29M: the service goes on to read its parameter
        DynamicObject perm = save("bcm_modelperm", "model", 2900000000001L);
        // save returns the stored permission record, and this adds an entry row naming user 1 as a
        // user.
        perm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", 1L);
        // Saved again, because the entry row was added after the first save.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {perm});
        // An empty parameter now gets the parameter error instead of the permission refusal, which
        // shows the permission check passed.
        assertEquals("{\"success\":false,\"errorCode\":\"fail\",\"message\":\"param is invalid.\"}",
                Launcher.run("service", "OlapDataQueryMsService", "queryData", "J29M", "").trim());
    }
}
