package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.permissionclass.PermissionClassEdit;

/** J5 permission class actions first driven in round 8: a blank number refused; a new class of the consolidation app logged as a data permission change. */
class J05PermissionClassR8Test {
    @Test
    void j05ABlankNumberIsRefused() throws Exception {
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_permissionclass", PermissionClassEdit.class.getName(),
                "param:model=7101", "set:number= ", "click:confirm");
        assertEquals("showErrorNotification: 权限类编码不允许为空。", out.trim());
    }

    @Test
    void j05ANewClassIsLoggedAsADataPermissionChangeOfItsModel() throws Exception {
        String data = J01Data.copy("model");
        String out = Launcher.run(data, "form", "bcm_permissionclass", PermissionClassEdit.class.getName(), "app:bcm", "param:model=7101",
                "set:number=Auditors", "click:confirm");
        assertTrue(out.endsWith("returnDataToParent: success\n"), out);
        JSONArray logs = J01Data.store(data).getJSONArray("bcm_datapermlog");
        assertEquals(1, logs.size());
        JSONObject log = logs.getJSONObject(0);
        assertEquals("7101 Auditors 权限类-新增 bcm", log.getLongValue("modelid") + " " + log.getString("permclassnumber") + " "
                + log.getString("operation") + " " + log.getString("appnumber"));
    }
}
