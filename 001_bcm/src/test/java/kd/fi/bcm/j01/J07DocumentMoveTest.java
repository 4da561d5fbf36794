package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.form.DocumentMovePlugin;

/** J7: the move dialog shows the model's directories (not its documents) under the root as targets. */
class J07DocumentMoveTest {
    @Test
    void showsTheDirectoryTree() throws Exception {
        String out = Launcher.run(J01Data.copy("docs"), "form", "bcm_documentmove", DocumentMovePlugin.class.getName(),
                "param:KEY_MODEL_ID=7101");
        assertTrue(out.contains("\"id\":\"8002\""), out);
        assertTrue(out.contains("\"parentid\":\"8001\",\"text\":\"Archive\""), out);
        assertFalse(out.contains("rules.docx"), out);
    }
}
