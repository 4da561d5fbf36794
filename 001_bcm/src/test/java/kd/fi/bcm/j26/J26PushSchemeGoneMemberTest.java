/*
 * Loads scheme EA02, whose account member no longer exists, into the push form and checks that
 * loading stops at that member. The entity choice read before it is cached, an error tells the
 * user to set the scheme up again, and no account choice is cached.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.EADataPushBillPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26: a push scheme whose account member is gone, loaded into the push form (j26/push.json; j26/pushdeleted.json: scheme EA02 on account 99). */
class J26PushSchemeGoneMemberTest {

    @Test
    void loadingASchemeWithADeletedMemberAsksToSetItUpAgain() throws Exception {
        String out = J26Data.form("bcm_ea_datapushbill", EADataPushBillPlugin.class, J26Data.copy("j26/push.json", "j26/pushdeleted.json"),
                "param:modelIdCust=1", "closed:action_scheme={\"schemeId\":\"62\",\"schemeName\":\"Gone account\",\"schemeNumber\":\"EA02\","
                + "\"schemeApplyScope\":\"1\",\"schemeCreator\":\"1\",\"relattableprefix\":\"t_bcm_ea_m01_fact\",\"exprtype\":\"1\",\"isextractdata\":\"true\","
                + "\"iscontaindydata\":\"false\",\"iscontaintitle\":\"1\",\"separator\":\",\"}");
        // the members read before the gone one are kept (E1), the rest of the scheme's choices are not loaded
        assertTrue(out.contains("pageCache.put: entity = [{\"number\":\"E1\",\"scope\":\"10\",\"name\":\"Company 1\",\"pid\":\"\",\"id\":\"12\"}]\n"
                + "showErrorNotification: 方案中的科目维度有成员已被删除，请重新设置方案！\n"), out);
        // Matching on the opening bracket checks that no account list was cached, whatever other
        // account output appears.
        assertFalse(out.contains("pageCache.put: account = [{"), out);
    }
}
