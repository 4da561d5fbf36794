/*
 * Checks the theme list's refusal tips for copying, deleting and editing when no theme, or a theme
 * missing from the store, is selected. Each case runs the list with its own steps through last,
 * which keeps only the transcript's final line, the tip.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisListPlugin;
import kd.fi.bcm.j08.J08Data;

/** J22: the theme list's (far_themeanalysislist) refusals, on theme TA01 (400) of model 11 (j22/far_analysis_store.json). */
class J22ThemeListRefusalsTest {

    /**
     * Builds the fixed six list arguments, appends the given steps, runs the launcher and returns
     * only the last transcript line.
     */
    private static String last(String... steps) throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json");
        // The array holds the six fixed arguments plus one slot per step, so the steps follow the
        // list arguments in order.
        String[] run = new String[6 + steps.length];
        String[] list = {"form", "far_themeanalysislist", ThemeAnalysisListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11"};
        System.arraycopy(list, 0, run, 0, 6);
        System.arraycopy(steps, 0, run, 6, steps.length);
        // trim drops the trailing newline, so the last element of the split is the last recorded
        // line rather than an empty string; an empty transcript yields one empty line.
        String[] lines = Launcher.run(run).trim().split("\n");
        return lines[lines.length - 1];
    }

    /** Delete and copy want a theme ticked; delete and edit of a theme no longer stored are told to refresh. */
    @Test
    void deleteCopyAndEditWantAStoredThemeTicked() throws Exception {
        // With nothing selected, delete and copy each answer with their own tip.
        assertEquals("showTipNotification: 请选择一条要删除的数据。", last("item:btn_delete"));
        assertEquals("showTipNotification: 先选中面板后进行复制操作。", last("item:btn_copy"));
        // Theme 499 is selected although it is not stored, so both delete and edit ask for the
        // list to be refreshed.
        assertEquals("showTipNotification: 所选数据已删除，请刷新列表数据后再操作。", last("select:billlistap=far_themeanalysis:499", "item:btn_delete"));
        assertEquals("showTipNotification: 所选数据已删除，请刷新列表数据后再操作。", last("select:billlistap=far_themeanalysis:499", "item:btn_edit_item"));
    }
}
