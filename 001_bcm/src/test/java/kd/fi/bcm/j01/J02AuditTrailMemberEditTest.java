/*
 * Opens a preset audit-trail member in its edit form by primary key, gives it a new name and runs
 * save. The test then reads the name back through QueryServiceHelper, which proves the change
 * reached the store and not only the form log.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimensionnew.AudittrialMemberEdit;

/** J2: a preset audit-trail member opened from the dimension page, renamed and saved. */
class J02AuditTrailMemberEditTest {
    @Test
    void editedMemberIsSaved() throws Exception {
        long id = J01Data.id("bcm_audittrialmembertree", "ATTotal");
        // Loading by "pk:" makes the save act on the existing row. The next assertion checks that
        // the save operation carries that same id.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_audittrialmembertree", AudittrialMemberEdit.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + id, "set:name=Audit total", "op:save");
        assertTrue(out.contains("operation: save bcm_audittrialmembertree " + id), out);
        assertEquals("Audit total", QueryServiceHelper.queryOne("bcm_audittrialmembertree", "name", new QFilter("id", "=", id).toArray()).getString("name"));
    }
}
