/*
 * Opens the disclosure permission pages with far-admin.json loaded, as an administrator of the far
 * app, and checks which lists open for that app. The pages that have no code of their own must
 * print nothing.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.perm.FIDMDataAuthAddPlugin;
import kd.fi.bcm.formplugin.disclosure.perm.FIDMPermissionClassEdit;
import kd.fi.bcm.formplugin.disclosure.perm.FidmBatchImportStartPlugin;
import kd.fi.bcm.formplugin.disclosure.perm.FidmBatchImportingPlugin;
import kd.fi.bcm.formplugin.disclosure.perm.FidmModelPermListPlugin;
import kd.fi.bcm.formplugin.disclosure.perm.FidmRoleManagementListPlugin;
import kd.fi.bcm.formplugin.disclosure.perm.FidmRolePermListPlugin;
import kd.fi.bcm.j13.J13Data;

/** J21: the analysis app's (far) administrators on the disclosure permission pages (data j20/far-admin.json), and the pages with no code of their own. */
class J21PermTest {

    private static String data() throws Exception {
        // Every call makes a new copy of j20/far-admin.json through J13Data.copy, so each page run
        // starts from the same records.
        return "data:" + J13Data.copy("j20", "far-admin.json");
    }

    @Test
    void anAnalysisAdministratorGetsTheUserAndRoleListsOfTheAnalysisApp() throws Exception {
        // The user list opens as bos_list with exactly these four parameters, all tied to the far
        // app and fidm_model.
        String users = Launcher.run("form", "fidm_modelperm", FidmModelPermListPlugin.class.getName(), data(), "app:far");
        assertEquals("showForm: bos_list {formShowParam_formName_assignRole=fidm_user_assignrole, FormShowParam_appNum=far, "
                + "FormShowParam_dimension=fidm_model, formShowParam_formName_assignPerm=fidm_user_assignperm}\n", users);
        String roles = Launcher.run("form", "fidm_roleperm", FidmRolePermListPlugin.class.getName(), data(), "app:far");
        // Only the app and the role-assign form are checked in the role list's parameters.
        assertTrue(roles.startsWith("showForm: bos_list {") && roles.contains("FormShowParam_appNum=far")
                && roles.contains("formShowParm_RoleAssignFormName_left=fidm_roleorguser"), roles);
        // list:number,name prints each listed row; only role R01 may appear.
        String manage = Launcher.run("form", "fidm_perm_rolemanage", FidmRoleManagementListPlugin.class.getName(), data(), "app:far", "list:number,name");
        assertEquals("row: {id=801, number=R01, name=Reviewer}\n", manage);
        // The same records opened under app bcm are refused with the notice that only a model
        // administrator can assign permissions.
        String other = Launcher.run("form", "fidm_roleperm", FidmRolePermListPlugin.class.getName(), data(), "app:bcm");
        assertEquals("showTipNotification: 只有模型管理员可以分配权限。\n", other);
    }

    @Test
    void thePagesWithNoCodeOfTheirOwnOpenWithNothingDone() throws Exception {
        // Empty output means the page made no printed call while it opened.
        assertEquals("", Launcher.run("form", "fidm_dataauth_add", FIDMDataAuthAddPlugin.class.getName(), data(), "app:fidm"));
        assertEquals("", Launcher.run("form", "fidm_permclass", FIDMPermissionClassEdit.class.getName(), data(), "app:fidm"));
        assertEquals("", Launcher.run("form", "bos_importstart", FidmBatchImportStartPlugin.class.getName(), data(), "app:fidm"));
        assertEquals("", Launcher.run("form", "bos_importing", FidmBatchImportingPlugin.class.getName(), data(), "app:fidm"));
    }
}
