/*
 * Checks that with the member permissions of J33_memberperm, a user who does not administer J34V
 * sees only O1 in the visible-entities answer. The scheme member lookup for the same user returns
 * nothing, because G1, the parent of O1, is denied.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J33: the entities BCMToFSAMsService tells the analysis app the user may see. */
class J33VisibleEntitiesTest {

    @Test
    void aUserNotTheModelsAdministratorSeesOnlyTheEntitiesHeHasAPermissionOnAndNoneBelowOneOfNoPermission() {
        // J33FsaTemplateAndLookupTest's model J34V; j29/J33_memberperm: user 1 no longer its administrator, Entity's default "no permission",
        // read on O1 given to user 1
        String data = J29Store.merged(null, "J34_invsheet", "J33_members", "j29/J33_template", "j29/J33_memberperm");
        // The store is loaded from four merged data sets here, and the lookup below reuses it.
        assertEquals("{\"O1\":\"Org 1\"}", Launcher.run("service", "BCMToFSAMsService", "loadCurrentUserVisiableEntities", "3480000000001", "3480000000011", data).trim());
        // the scheme's member lookup for user 1 hides G1 (no permission) and all below it, O1 too
        assertEquals("{}", Launcher.run("service", "BCMToFSAMsService", "loadDimensionMembers", "3480000000001", "3480000000191", "bcm_entitymembertree",
                "3480000000011", "number", "[\"G1\",\"O1\"]", "true", "1").trim());
    }
}
