/*
 * Checks the side effects behind two J05 page actions. A saved role must leave a matching entry in
 * ILogService.Local.LOGS. Clicking btn_deladmin with no user ticked must keep model permission
 * 7201's entry.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.perm.CommonRoleEditPlugin;
import kd.fi.bcm.formplugin.perm.CommonUserGroupTreeListPlugin;

/** J5: a saved role is logged under the model; removing administrators with no user ticked leaves them. */
class J05PermTest {
    @Test
    void aSavedRoleIsWrittenToTheLog() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_perm_role", CommonRoleEditPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "app:bcm", "pk:7301", "set:name=Auditor", "op:save");
        assertTrue(out.contains("operation: save bcm_perm_role 7301"), out);
        // All three fields must match on one log entry, so a log from another object or operation
        // cannot pass; the description pairs M1 with R01, the role's number.
        assertTrue(ILogService.Local.LOGS.stream().anyMatch(log -> "bcm_perm_role".equals(log.getBizObjID()) && "save".equals(log.getOpName())
                && "M1 R01".equals(log.getOpDescription())), out);
    }

    @Test
    void noUserTickedLeavesTheAdministrators() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_usergrouptree", CommonUserGroupTreeListPlugin.class.getName(),
                "app:bcm", "item:btn_deladmin");
        assertTrue(!out.contains("exception:"), out);
        // One entry remains, the same entry J05PermPagesTest removes by ticking user 1.
        assertEquals(1, BusinessDataServiceHelper.loadSingle(7201L, "bcm_modelperm").getDynamicObjectCollection("modelpermentry").size());
    }
}
