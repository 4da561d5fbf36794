/*
 * Opens the image upload dialog from the design page and clicks its close button, checking that
 * closing is the only recorded action.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.AnalysisUploadImagePlugin;

/** J22: the image upload dialog (far_analysisupploadimage) closed by its btn_close (launcher step closes:shown). */
class J22UploadImageCloseTest {

    /** Closing hands nothing back: the page closes and that is all. */
    @Test
    void closeHandsNothingBack() throws Exception {
        // formId and pkId name the design page and record 1 that opened the dialog.
        String out = Launcher.run("form", "far_analysisupploadimage", AnalysisUploadImagePlugin.class.getName(), "param:formId=\"far_analysisdesign\"",
                "param:pkId=\"1\"", "closes:shown", "click:btn_close");
        // The trimmed transcript must be exactly this one line, so no data, callback or other call
        // came before or after the close.
        assertEquals("close: far_analysisupploadimage", out.trim());
    }
}
