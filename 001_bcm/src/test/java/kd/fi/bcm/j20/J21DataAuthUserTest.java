/*
 * Imports data permission rows for users from j20/dataauth-user-rows.json into a fresh copy of the
 * records, then checks the refused rows and what was still stored.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.perm.FidmDataAuthMainImport;

/** J21: a data permission row for a user is imported only when both the user's code and name match a stored user. */
class J21DataAuthUserTest {

    @Test
    void aUserRowWithAnotherNameOrAnUnknownCodeIsRefused() throws Exception {
        String data = J17Data.copy();
        // The rows file is found on the test class path and passed to the import runner as a plain
        // file path.
        String rows = java.nio.file.Paths.get(J21DataAuthUserTest.class.getResource("/j20/dataauth-user-rows.json").toURI()).toString();
        String out = Launcher.run("import", FidmDataAuthMainImport.class.getName(), "bcm_auth_info", rows, data, "BcmModelId=22");
        // Row 0 has a known code with another name, and row 1 has an unknown code; each is refused
        // with its own code and name.
        assertTrue(out.startsWith("row 0: [系统中不存在用户编码为u1且用户名称为Someone的用户！]\nrow 1: [系统中不存在用户编码为u9且用户名称为User1的用户！]\n"), out);
        String stored = J17Data.stored(data);
        // The stored records must still gain a bcm_auth_info entry of user type bos_user, so
        // refusing rows 0 and 1 does not stop the import.
        assertTrue(stored.contains("\"bcm_auth_info\":[{") && stored.contains("\"usertype\":\"bos_user\"") && stored.contains("\"data_auth\":\"2\""), stored);
    }
}
