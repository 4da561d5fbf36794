/*
 * Opens an audit-trail member in its edit form and switches its storage type to 4 and then to 2.
 * It records each enable or disable of the associated stored member field. The root member and
 * ATTotal are expected to end up in opposite states.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimensionnew.AudittrialMemberEdit;

/** J2: an audit trail member's storage type changed keeps its associated stored member locked, but on ATTotal. */
class J02AuditTrailTest {
    /** The member of that number opened, its storage type changed twice. */
    private static String edit(String number) throws Exception {
        // Every call starts Launcher from its own J01Data.copy("model"). This keeps the root
        // member and ATTotal from seeing each other's edits.
        return Launcher.run(J01Data.copy("model"), "form", "bcm_audittrialmembertree", AudittrialMemberEdit.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + J01Data.id("bcm_audittrialmembertree", number), "set:storagetype=4", "set:storagetype=2");
    }

    @Test
    void theAssociatedMemberStaysLocked() throws Exception {
        // the root AuditTrail, a parent: the base page opens the field; each of the two changes locks it again
        String root = edit("AuditTrail");
        // endsWith pins the last two lines of the log to the two disables, one for each storage
        // type change, with nothing printed after them.
        assertTrue(root.endsWith("\nsetEnable: [assostoremem] = false\nsetEnable: [assostoremem] = false\n"), root);
        String total = edit("ATTotal");
        // For ATTotal the field is enabled, and no disable of it appears anywhere in the log.
        assertTrue(total.contains("setEnable: [assostoremem] = true\n") && !total.contains("[assostoremem] = false"), total);
    }
}
