/*
 * Checks both ends of a permission-class import. The list must start the import with the model it
 * was opened on. The two import plugins, run on JSON row files from the test resources, must
 * accept only the rows that fit model 22. importRows copies the records, runs an import with
 * BcmModelId=22, and returns the per-row messages together with the records stored afterwards.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

    /** Imports the rows of a test resource into a fresh copy of the records; answers the output and the records stored after. */
    private static String[] importRows(Class<?> plugin, String entity, String rows) throws Exception {
        String data = J17Data.copy();
        // The resource is turned into a file path so the launcher can read it from disk.
        // getResource returns null for a missing resource, so toURI would then throw.
        String out = Launcher.run("import", plugin.getName(), entity, Paths.get(J21PermClassImportTest.class.getResource(rows).toURI()).toString(),
                data, "BcmModelId=22");
        return new String[] {out, J17Data.stored(data)};
    }

    @Test
    void rowsOfTheModelAreImportedOnceAndOthersRefused() throws Exception {
        String[] r = importRows(FidmPermissionClassImport.class, "bcm_permissionclass", "/j17/permclass-rows.json");
        // Row 1 repeats an earlier row of the file and row 2 belongs to another model. The result
        // still reports success, and only the accepted row is stored, so PC1 is present and PC2
        // absent.
        assertEquals("row 1: [当前记录在文件中重复。]\nrow 2: [不能导入其他体系！]\nresult: {\"data\":{},\"success\":true}\n", r[0]);
        assertTrue(r[1].contains("\"number\":\"PC1\"") && !r[1].contains("\"PC2\""), r[1]);
    }

    @Test
    void dataPermissionsOfKnownUsersAndClassesAreImported() throws Exception {
        String[] r = importRows(FidmDataAuthMainImport.class, "bcm_auth_info", "/j17/dataauth-rows.json");
        // Each refused row names something the data lacks, an unknown user or an unknown class.
        // The pattern then requires the stored auth row to carry user 1 of type bos_user with
        // class 950.
        assertEquals("row 1: [系统中不存在用户编码为u9且用户名称为Nobody的用户！]\nrow 2: [系统中不存在导入的权限类！]\nresult: {\"data\":{},\"success\":true}\n", r[0]);
        assertTrue(r[1].matches("(?s).*\"bcm_auth_info\":\\[\\{[^]]*\"users\":1,\"usertype\":\"bos_user\",\"username\":\"User1\",\"authclass\":950.*"), r[1]);
    }
}
