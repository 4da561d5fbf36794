/*
 * Checks that the theme layout of TA01 refuses an EVENT_THEME_SAVE whose payload names no theme,
 * or names a different theme id, and reports no success. The save helper opens the layout for
 * theme 400 and sends one custom event with the given JSON.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisLayoutPlugin;
import kd.fi.bcm.j08.J08Data;

/** J22: theme TA01's (400, j22/far_analysis_store.json) layout refuses a save (EVENT_THEME_SAVE) that names no theme or another theme. */
class J22ThemeSaveRefusalsTest {

    /**
     * The control: step makes customcontrolap a CustomControl so that the EVENT_THEME_SAVE custom
     * event reaches the plugin; args is the JSON after the event name.
     */
    private static String save(Path data, String args) {
        return Launcher.run("form", "far_themeanalysislayout", ThemeAnalysisLayoutPlugin.class.getName(), "data:" + data, "param:themeAnalysisId=400",
                "param:dmmodelid=11", "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "custom:customcontrolap=EVENT_THEME_SAVE," + args);
    }

    @Test
    void aSaveWithoutTheThemeOrOfAnotherThemeIsRefused() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json");
        String board = "{\"id\":\"450\",\"name\":\"Old\",\"data_init\":{\"itemList\":[]}}";
        // The payload has only pageConfig, with no theme object, so the theme cannot be found.
        String out = save(data, "{\"pageConfig\":{\"number\":\"PageConfig\"}}");
        assertTrue(out.contains("\nshowErrorNotification: 主题对象不存在\n") && !out.contains("保存成功"), out);
        // The payload names theme 401 while the page was opened for 400, so the save is refused as
        // inconsistent even though it lists a board.
        out = save(data, "{\"pageConfig\":{\"number\":\"PageConfig\"},\"theme\":{\"id\":\"401\",\"pageList\":[" + board + "]}}");
        assertTrue(out.contains("\nshowErrorNotification: 主题数据不一致\n") && !out.contains("保存成功"), out);
    }
}
