package kd.fi.bcm.formplugin.disclosure.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J21: permission classes, and data permissions on them, are imported into the disclosure model the list was opened on. */
class J21PermClassImportTest {

    @Test
    void theListHandsItsModelToTheImport() throws Exception {
        String out = Launcher.run("form", "fidm_permclasslist", FIDMPermissionClassList.class.getName(), J17Data.copy(), "app:fidm",
                "param:dmmodelid=22", "item:btn_import");
        assertTrue(out.startsWith("showForm: bos_importstart {BillFormId=bcm_permissionclass"), out);
        assertTrue(out.contains("ClassName=kd.fi.bcm.formplugin.disclosure.perm.FidmPermissionClassImport"), out);
        assertTrue(out.contains("BcmModelId=22"), out);
    }

    @Test
    void rowsOfTheModelAreImportedOnceAndOthersRefused() throws Exception {
        String rows = Paths.get(getClass().getResource("/j17/permclass-rows.json").toURI()).toString();
        String data = J17Data.copy();
        String out = Launcher.run("import", FidmPermissionClassImport.class.getName(), "bcm_permissionclass", rows, data, "BcmModelId=22");
        assertEquals("row 1: [当前记录在文件中重复。]\nrow 2: [不能导入其他体系！]\nresult: {\"data\":{},\"success\":true}\n", out);
        String stored = new String(Files.readAllBytes(Paths.get(data.substring("data:".length()))), StandardCharsets.UTF_8);
        assertTrue(stored.contains("\"bcm_permissionclass\"") && stored.contains("\"number\":\"PC1\"") && !stored.contains("\"PC2\""), stored);
    }

    @Test
    void dataPermissionsOfKnownUsersAndClassesAreImported() throws Exception {
        String rows = Paths.get(getClass().getResource("/j17/dataauth-rows.json").toURI()).toString();
        String data = J17Data.copy();
        String out = Launcher.run("import", FidmDataAuthMainImport.class.getName(), "bcm_auth_info", rows, data, "BcmModelId=22");
        assertEquals("row 1: [系统中不存在用户编码为u9且用户名称为Nobody的用户！]\nrow 2: [系统中不存在导入的权限类！]\nresult: {\"data\":{},\"success\":true}\n", out);
        String stored = new String(Files.readAllBytes(Paths.get(data.substring("data:".length()))), StandardCharsets.UTF_8).replaceAll("\\s", "");
        assertTrue(stored.matches("(?s).*\"bcm_auth_info\":\\[\\{[^]]*\"users\":1,\"usertype\":\"bos_user\",\"username\":\"User1\",\"authclass\":950.*"), stored);
    }
}
