/*
 * Runs the document move dialog on model 7101 for document 8003, clicks a directory node and
 * confirms. It then reads the document's parentid back from bcm_docmodel to see whether the move
 * was stored.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.form.DocumentMovePlugin;

/**
 * J7: the move dialog offers the model's directories (not its documents) and moves the chosen documents into one.
 * <p>
 * J7 move action: a directory the user may only read is refused as the target.
 */
class J07DocumentMoveTest {
    @Test
    void movesTheDocumentIntoTheChosenDirectory() throws Exception {
        String out = Launcher.run(J01Data.copy("docs"), "form", "bcm_documentmove", DocumentMovePlugin.class.getName(),
                "param:KEY_MODEL_ID=7101", "param:ids=[8003]", "nodeclick:treeviewap=8001", "click:btn_confirm");
        // The tree JSON lists Archive under 8001 and no document such as rules.docx, so only
        // directories are offered.
        assertTrue(out.contains("\"parentid\":\"8001\",\"text\":\"Archive\""), out);
        assertFalse(out.contains("rules.docx"), out);
        assertTrue(out.contains("returnDataToParent: 8001"), out);
        // The record is read after the run, so the stored move is checked and not only the
        // returned id.
        assertEquals(8001L, QueryServiceHelper.queryOne("bcm_docmodel", "parentid", new QFilter("id", "=", 8003L).toArray()).getLong("parentid"));
    }

    @Test
    void j07ADirectoryTheUserMayOnlyReadIsNoMoveTarget() throws Exception {
        // j01/docperm.json: Policies (8001) in a permission class the user (1, no model administrator here) holds read-only
        String out = Launcher.run(J01Data.copyWithExtra("/j01/docs.json", "/j01/docperm.json"), "form", "bcm_documentmove",
                DocumentMovePlugin.class.getName(), "param:KEY_MODEL_ID=7101", "param:ids=[8003]", "nodeclick:treeviewap=8001", "click:btn_confirm");
        // Policies still appears in the tree: read access keeps it visible but refuses it as a
        // target.
        assertTrue(out.contains("\"text\":\"Policies\""), out);
        // The refusal tip must end the output, so no returnDataToParent follows it, and 8003 stays
        // under its former directory 8002.
        assertTrue(out.endsWith("showTipNotification: 您没有目录【Policies】的写入权限\n"), out);
        assertEquals(8002L, QueryServiceHelper.queryOne("bcm_docmodel", "parentid", new QFilter("id", "=", 8003L).toArray()).getLong("parentid"));
    }
}
