package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.permissionclass.PermissionClassEdit;

/** J5: the model's preset permission class edited from the permission class list and confirmed. */
class J05PermissionClassTest {
    @Test
    void editingThePresetClassSavesItsRemark() throws Exception {
        long id = J01Data.id("bcm_permissionclass", "Default");
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_permissionclass", PermissionClassEdit.class.getName(),
                "param:model=7101", "param:edit=\"edit\"", "pk:" + id, "set:remark=Group-wide", "click:confirm");
        assertTrue(out.contains("setEnable: [number] = false"), out);
        assertTrue(out.endsWith("returnDataToParent: success\n"), out);
        assertEquals("Group-wide", QueryServiceHelper.queryOne("bcm_permissionclass", "remark", new QFilter("id", "=", id).toArray()).getString("remark"));
    }

    @Test
    void aNewClassNeedsANumberUnusedInTheModel() throws Exception {
        String taken = Launcher.run(J01Data.copy("model"), "form", "bcm_permissionclass", PermissionClassEdit.class.getName(),
                "param:model=7101", "set:number=Default", "click:confirm");
        assertEquals("showErrorNotification: 权限类编码重复。", taken.trim());
        String free = Launcher.run(J01Data.copy("model"), "form", "bcm_permissionclass", PermissionClassEdit.class.getName(),
                "param:model=7101", "set:number=Auditors", "click:confirm");
        assertTrue(free.endsWith("returnDataToParent: success\n"), free);
        assertTrue(QueryServiceHelper.exists("bcm_permissionclass", new QFilter[] {new QFilter("model", "=", 7101L), new QFilter("number", "=", "Auditors")}));
    }
}
