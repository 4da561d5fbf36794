/*
 * Drives the consolidation app's permission pages through Launcher.run, each test on a fresh data
 * copy from J01Data, and asserts on the transcript the run returns. endsWith checks that the
 * asserted line is the last one printed. Lasting effects are read back through QueryServiceHelper
 * or BusinessDataServiceHelper from the same records the pages change: role 7301 and model
 * permission 7201. The two tests without a data copy exercise row clicks and pickers that need no
 * stored records.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.perm.CommonFunPermPlugin;
import kd.fi.bcm.formplugin.perm.CommonModelPermListPlugin;
import kd.fi.bcm.formplugin.perm.CommonRoleEditPlugin;
import kd.fi.bcm.formplugin.perm.CommonUserAssignRolePlugin;
import kd.fi.bcm.formplugin.perm.CommonRoleManagementListPlugin;
import kd.fi.bcm.formplugin.perm.CommonRolePermListPlugin;
import kd.fi.bcm.formplugin.perm.CommonUserGroupTreeListPlugin;

/** J5: role management for the application's model administrators, role edit, administrators removed. */
class J05PermPagesTest {
    @Test
    void anAdministratorSeesTheRolesOthersAreRefused() throws Exception {
        // One copy serves both runs, so the refused run sees the same roles and only the app
        // differs.
        String data = J01Data.copyWithExtra();
        // "list:number,name" selects the printed columns, and the last printed row must be role
        // 7301 of app bcm.
        String out = Launcher.run(data, "form", "bcm_perm_rolemanage", CommonRoleManagementListPlugin.class.getName(), "app:bcm",
                "list:number,name");
        assertTrue(out.endsWith("row: {id=7301, number=R01, name=Reporter}\n"), out);
        // Under app fidm the page cancels its opening with the message that only model
        // administrators may manage roles.
        out = Launcher.run(data, "form", "bcm_perm_rolemanage", CommonRoleManagementListPlugin.class.getName(), "app:fidm");
        assertTrue(out.endsWith("cancelOpen: 只有模型管理员可以管理角色。\n"), out);
    }

    @Test
    void anEditedRoleIsSaved() throws Exception {
        // KEY_MODEL_ID is passed as a quoted JSON string, role 7301 is loaded by pk, its name is
        // changed, and then save runs.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_perm_role", CommonRoleEditPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "app:bcm", "pk:7301", "set:name=Auditor", "op:save");
        assertTrue(out.contains("operation: save bcm_perm_role 7301"), out);
        // Reading the name back from storage shows that the save reached the data, not just the
        // transcript.
        assertEquals("Auditor", QueryServiceHelper.queryOne("bcm_perm_role", "name", new QFilter("id", "=", 7301L).toArray()).getString("name"));
    }

    @Test
    void removedAdministratorsLeaveTheModelPermissions() throws Exception {
        // Ticking user 1 in billlistap before clicking btn_deladmin is what makes the removal
        // happen; J05PermTest clicks with nothing ticked and the entry stays.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_usergrouptree", CommonUserGroupTreeListPlugin.class.getName(),
                "app:bcm", "select:billlistap=bos_user:1", "item:btn_deladmin");
        assertTrue(!out.contains("exception:"), out);
        // Model permission 7201 keeps one entry when nothing is ticked, so zero here means the
        // ticked administrator's entry was removed.
        assertEquals(0, BusinessDataServiceHelper.loadSingle(7201L, "bcm_modelperm").getDynamicObjectCollection("modelpermentry").size());
    }

    @Test
    void clickingAnEntryRowOpensNodeEditing() throws Exception {
        // "rows:entryentity=1" creates one row, so that row index 0 exists to be clicked.
        String out = Launcher.run("form", "bcm_funperm", CommonFunPermPlugin.class.getName(), "rows:entryentity=1", "rowclick:entryentity=0");
        assertTrue(out.endsWith("setEnable: [btn_addnode, btn_delnode, delete_org] = true\n"), out);
    }

    @Test
    void theRolePickerListsTheApplicationsRoles() throws Exception {
        // The role field is declared as a bos_user field, and the printed f7 line must name
        // bcm_perm_role as the entity the picker opens on.
        String out = Launcher.run("form", "bcm_userassignrole", CommonUserAssignRolePlugin.class.getName(), "field:role=bos_user", "f7:role");
        assertTrue(out.endsWith("f7: role bcm_perm_role {} [] []\n"), out);
    }

    @Test
    void theModelAndRolePermissionListsOpenOnTheirRecords() throws Exception {
        String data = J01Data.copyWithExtra();
        // Both lists share one copy, and each must end on its record: 7201 for model permissions,
        // 7301 for roles.
        String out = Launcher.run(data, "form", "bcm_modelperm", CommonModelPermListPlugin.class.getName(), "app:bcm", "list:app");
        assertTrue(out.endsWith("row: {id=7201, app=bcm}\n"), out);
        out = Launcher.run(data, "form", "bcm_perm_role", CommonRolePermListPlugin.class.getName(), "app:bcm", "list:number");
        assertTrue(out.endsWith("row: {id=7301, number=R01}\n"), out);
    }
}
