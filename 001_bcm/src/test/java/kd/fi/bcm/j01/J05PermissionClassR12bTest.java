package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.permissionclass.PermissionClassEdit;

/** J5 (round 12b): a permission class number is checked across the apps: a disclosure class may not take a consolidation class's number
 * of the model, a consolidation class not a performance-analysis one's. */
class J05PermissionClassR12bTest {
    private static String[] permClass(String data, String app, String number) {
        return new String[] {data, "form", "bcm_permissionclass", PermissionClassEdit.class.getName(), "app:" + app, "param:model=7101",
            "param:fidmmodel=7101", "set:number=" + number, "click:confirm"};
    }

    @Test
    void aNumberTakenInAnotherAppOfTheModelIsRefused() throws Exception {
        // j01/model.json: class Default of the model (consolidation); j01r12/farclass.json: class Assets of the performance-analysis app
        String data = J01Data.copyWithExtra("/j01r12/farclass.json");
        assertEquals("showErrorNotification: 权限类编码不能与合并报表同体系中其他权限类编码重复。", Launcher.run(permClass(data, "fidm", "Default")).trim());
        assertEquals("showErrorNotification: 权限类编码不能与绩效分析相同体系中其他权限类编码重复。", Launcher.run(permClass(data, "bcm", "Assets")).trim());
        assertEquals(2, QueryServiceHelper.query("bcm_permissionclass", "id", new QFilter("number", "in", new String[] {"Default", "Assets"}).toArray()).size());
    }
}
