/*
 * Opens both move dialogs for a user who is no model administrator, with docnoperm.json loaded. It
 * checks that the no-permission directory and catalog are missing from the offered tree while the
 * other targets stay.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.form.DocumentMovePlugin;
import kd.fi.bcm.formplugin.form.FileListEntityMovePlugin;

/** J7 move pages for a user who is no model administrator: targets in a no-permission class are not offered. */
class J07MovePermTest {
    // j01/docnoperm.json: directory Archive (8002) and catalog Quarterly (7360877437108401; a small id would come back from the
    // page cache's JSON as an Integer and not be matched) in a class user 1 holds with no permission ("1")

    @Test
    void j07ADirectoryTheUserMayNotSeeIsNoMoveTarget() throws Exception {
        // No node is clicked and nothing is confirmed: only the tree built when the dialog opens
        // is checked.
        String out = Launcher.run(J01Data.copyWithExtra("/j01/docs.json", "/j01/docnoperm.json"), "form", "bcm_documentmove",
                DocumentMovePlugin.class.getName(), "param:KEY_MODEL_ID=7101", "param:ids=[8003]");
        assertTrue(out.contains("\"text\":\"Policies\""), out);
        assertFalse(out.contains("Archive"), out);
    }

    @Test
    void j07ATemplateCatalogTheUserMayNotSeeIsNoMoveTarget() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra("/j01/docnoperm.json"), "form", "bcm_templatemove",
                FileListEntityMovePlugin.class.getName(), "param:KEY_MODEL_ID=7101");
        // root and Monthly remain, so the filter drops only the no-permission catalog Quarterly.
        assertTrue(out.contains("\"number\":\"root\""), out);
        assertTrue(out.contains("\"number\":\"Monthly\""), out);
        assertFalse(out.contains("Quarterly"), out);
    }
}
