/*
 * Opens the disclosure permission pages through the launcher and gives the application as an app
 * step. Under fidm, the output must show the user list opening with the disclosure role-assignment
 * form. Under another application, each page must refuse, and the test reads which path was taken
 * from the printed output.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J21: disclosure permissions are handed out by the administrators of a disclosure model only. */
class J21ModelPermTest {
    private static final String FORM = FidmModelPermListPlugin.class.getName();

    @Test
    void modelAdministratorGetsTheUserListOfTheDisclosureApp() throws Exception {
        String out = Launcher.run("form", "fidm_modelperm", FORM, J17Data.copy(), "app:fidm");
        assertTrue(out.startsWith("showForm: bos_list {"), out);
        assertTrue(out.contains("formShowParam_formName_assignRole=fidm_user_assignrole"), out);
        assertTrue(out.contains("FormShowParam_appNum=fidm"), out);
    }

    @Test
    void othersAreToldOnlyAdministratorsMayAssign() throws Exception {
        // Running under far instead of fidm makes the caller no model administrator here. The role
        // page then cancels its own opening instead of showing a tip.
        String far = Launcher.run("form", "fidm_modelperm", FORM, J17Data.copy(), "app:far");
        assertEquals("showTipNotification: 只有模型管理员可以分配权限。\n", far);
        String roles = Launcher.run("form", "fidm_perm_rolemanage", FidmRoleManagementListPlugin.class.getName(), J17Data.copy(), "app:far");
        assertEquals("cancelOpen: 只有模型管理员可以管理角色。\n", roles);
    }
}
