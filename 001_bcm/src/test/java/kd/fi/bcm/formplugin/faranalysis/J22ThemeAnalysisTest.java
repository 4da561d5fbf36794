/*
 * Opens stored theme analysis 400 for edit, selects its first board and checks that the parameter
 * editor opens for that board in the theme's model.
 */
package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.J22Files;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisPlugin;

/** J22: a stored theme analysis (far_themeanalysis, opened for edit as the theme list opens it) edits the parameters of one of its boards. */
class J22ThemeAnalysisTest {

    @Test
    void theParametersOfABoardAreEditedForTheThemesModel() throws Exception {
        String out = Launcher.run("form", "far_themeanalysis", ThemeAnalysisPlugin.class.getName(), "data:" + J22Files.copy("theme_store.json"), "param:dmmodelid=\"11\"",
                "param:operation=\"edit\"", "pk:400", "select:board_list=0", "item:btn_param_edit");
        // The board in row 0 is 101, so boardid and pkId are both 101; model 11 is passed on as
        // dmmodelid.
        assertTrue(out.endsWith("showForm: far_param_edit {formId=far_param_edit, param_edit={Entity=31}, model_type=1, boardid=101, pkId=101, dmmodelid=11}\n"), out);
    }
}
