/*
 * Runs the user, role, function-permission and permission-class pages of disclosure permissions
 * against the J19 data. Results are read from the printed trace or from the records stored
 * afterwards. A selection is given as a select step with entity and id, and a toolbar click as an
 * item step. Each test therefore replays one user action on a fresh copy of the data.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J19Data;

/** J21: the user and role pages of disclosure permissions: copying permissions, dropping administrators, the role list, the role picker, the function permission page and the permission class list. */
class J21PermPagesTest {
    private static final String USERS = FidmUserGroupTreeListPlugin.class.getName();

    @Test
    void copyPermissionOpensForTheTickedUsersOfDisclosureModels() throws Exception {
        String out = Launcher.run("form", "fidm_usergroup_user", USERS, J19Data.copy(), "app:fidm", "select:billlistap=bos_user:1", "item:btn_copyperm");
        // The copy form receives the dimension type of disclosure models and the ids of the ticked
        // users. With nothing ticked, the page shows a tip instead of opening it.
        assertEquals("showForm: fidm_copyperm {dimType=[DIM_DM_MODEL, fidm_model], userIds=[1]}\n", out);
        String none = Launcher.run("form", "fidm_usergroup_user", USERS, J19Data.copy(), "app:fidm", "item:btn_copyperm");
        assertEquals("showTipNotification: 请选择用户。\n", none);
    }

    @Test
    void droppingAnAdministratorTouchesDisclosureModelsOnly() throws Exception {
        String data = J19Data.copy();
        Launcher.run("form", "fidm_usergroup_user", USERS, data, "app:fidm", "select:billlistap=bos_user:1", "item:btn_deladmin");
        String stored = J19Data.stored(data);
        // Record 900 belongs to fidm and must lose all its model permission rows. The row of
        // record 903 for user 1 must stay, which shows that only disclosure models are touched.
        assertTrue(stored.contains("\"id\":900,\"app\":\"fidm\""), stored);
        assertTrue(stored.matches(".*\"id\":900,.*?\"modelpermentry\":\\[\\].*"), stored);
        assertTrue(stored.contains("\"modelpermentry\":[{\"id\":903,\"eusers\":1}]"), stored);
    }

    @Test
    void roleListShowsTheDisclosureRoleFormsToAdministratorsOnly() throws Exception {
        String roles = FidmRolePermListPlugin.class.getName();
        String out = Launcher.run("form", "fidm_roleperm", roles, J19Data.copy(), "app:fidm");
        assertTrue(out.startsWith("showForm: bos_list {"), out);
        assertTrue(out.contains("formShowParm_RoleAssignFormName_left=fidm_roleorguser")
                && out.contains("formShowParm_RoleAssignFormName_right=fidm_roleuserorg") && out.contains("FormShowParam_appNum=fidm"), out);
        String far = Launcher.run("form", "fidm_roleperm", roles, J19Data.copy(), "app:far");
        assertEquals("showTipNotification: 只有模型管理员可以分配权限。\n", far);
    }

    @Test
    void functionPermissionKeepsTheNodeButtonsOnWhateverRowIsClicked() throws Exception {
        // Row index -1 stands for a click outside any row. The trace shows the node buttons
        // disabled first and then enabled again, so they end up on.
        String out = Launcher.run("form", "fidm_funperm", FidmFunPermPlugin.class.getName(), J19Data.copy(), "app:fidm", "rowclick:entryentity=-1");
        assertEquals("setEnable: [btn_addnode, btn_delnode, delete_org] = false\nsetEnable: [btn_addnode, btn_delnode, delete_org] = true\n", out);
    }

    @Test
    void assigningRolesListsTheDisclosureRoles() throws Exception {
        // The role field is declared as a bcm_perm_role reference. The picker must still open on
        // fidm_perm_role with no filters.
        String out = Launcher.run("form", "fidm_user_assignrole", FidmUserAssignRolePlugin.class.getName(), J19Data.copy(), "app:fidm",
                "field:role=bcm_perm_role", "f7:role");
        assertEquals("f7: role fidm_perm_role {} [] []\n", out);
    }

    @Test
    void permissionClassesAreAddedAndEditedOnTheDisclosureModel() throws Exception {
        String list = FIDMPermissionClassList.class.getName();
        String add = Launcher.run("form", "fidm_permclasslist", list, J19Data.copy(), "app:fidm", "param:dmmodelid=100", "item:btn_add");
        // Adding passes model 100 as both model and fidmmodel, with modeltype 1. Editing from the
        // number hyperlink of class 950 adds edit=edit to the same parameters.
        assertTrue(add.endsWith("showForm: bcm_permissionclass {modeltype=1, model=100, fidmmodel=100}\n"), add);
        String edit = Launcher.run("form", "fidm_permclasslist", list, J19Data.copy(), "app:fidm", "param:dmmodelid=100",
                "hyperlink:billlistap=number,bcm_permissionclass:950");
        assertTrue(edit.endsWith("showForm: bcm_permissionclass {modeltype=1, edit=edit, model=100, fidmmodel=100}\n"), edit);
    }
}
