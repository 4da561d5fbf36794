/*
 * Checks that exporting from the permission class list, when no import/export template is
 * configured, ends in a tip rather than an error on the page.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.perm.FIDMPermissionClassList;

/** J21: the permission class list's export, with no import/export template configured, tells why instead of failing the page. */
class J21PermClassExportTest {

    @Test
    void anExportWithoutItsLayoutIsReportedAsFailed() throws Exception {
        // The whole output must equal the tip alone, so no other call may be printed.
        String out = Launcher.run("form", "fidm_permclasslist", FIDMPermissionClassList.class.getName(), J17Data.copy("/j19/disclosure.json"), "app:fidm",
                "param:dmmodelid=100", "item:btn_export");
        // no bos_importtemplate row for bcm_permissionclass: ExportUtil refuses, the list's catch shows it
        assertTrue(out.equals("showTipNotification: 导出失败：请配置引入引出模板！\n"), out);
    }
}
