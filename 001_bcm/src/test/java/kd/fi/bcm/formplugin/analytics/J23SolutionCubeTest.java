/*
 * Runs the solution page on analytics_solution_data_perm.json, whose cube holds 30 for the default
 * solution's only data cell. The toolbar test reuses one argument array and replaces only its last
 * step, so its three runs share one data file copy. The save test runs twice on one copy, so the
 * second run opens what the first one stored.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;

/** J23: the solution page (bcm_analyticssolutiondata) on a model whose cube holds a value (the data file's _olap section), and its toolbar. */
class J23SolutionCubeTest {

    /** The default solution's cell, all accounts by all processes on the page's year, scenario, period, entity and currency, shows the cube's value. */
    @Test
    void theSolutionPageShowsTheCubesValue() throws Exception {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J22Files.copy("analytics_solution_data_perm.json"), "param:model=1", "field:model=bcm_model", "control:pagedimpanel=Container");
        // The default solution puts the Account root in row 1 and the Process root in column 1.
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=1, v=+  Account Accounts, c=0}, {r=0, v=+  Process Process, c=1}]]\n"), out);
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=1, v=30, c=1}]]\n"), out);
        assertTrue(!out.contains("showTipNotification") && !out.contains("showErrorNotification"), out);
    }

    /**
     * Returns the last recorded call; trim drops the final newline first.
     */
    private static String lastLine(String out) {
        String[] lines = out.trim().split("\n");
        return lines[lines.length - 1];
    }

    /** The page's toolbar on the unsaved default solution: the solution list opens for the model; nothing changed, nothing saved; save-as needs a saved solution. */
    @Test
    void theToolbarOfAnUnsavedSolution() throws Exception {
        // The empty last slot is filled with one toolbar step per run below.
        String[] page = {"form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J22Files.copy("analytics_solution_data_perm.json"), "app:cm", "param:model=1", "field:model=bcm_model", "control:pagedimpanel=Container", ""};
        page[page.length - 1] = "item:btn_list";
        // solutionId is null because the default solution has no saved record.
        assertEquals("showForm: bcm_analyticssolutionlist {model=1, solutionId=null}", lastLine(Launcher.run(page)));
        page[page.length - 1] = "item:btn_savedata";
        assertEquals("showTipNotification:  没有改变任何值，不需要保存。", lastLine(Launcher.run(page)));
        page[page.length - 1] = "item:btn_saveother";
        assertEquals("showTipNotification: 请先保存当前方案。", lastLine(Launcher.run(page)));
    }

    /** Saving the default solution (btn_save) stores it under the model and shows its data again; reopened later, it can be saved as another. */
    @Test
    void theDefaultSolutionIsSaved() throws Exception {
        java.nio.file.Path data = J22Files.copy("analytics_solution_data_perm.json");
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data, "app:cm", "param:model=1",
                "field:model=bcm_model", "control:pagedimpanel=Container", "item:btn_save");
        // Checks start at the success tip, so the cell value must be shown again after saving.
        String saved = out.substring(out.indexOf("showSuccessNotification: 保存成功。"));
        assertTrue(saved.contains("client.invokeControlMethod: report.updataValue[[{r=1, v=30, c=1}]]\n"), out);
        com.alibaba.fastjson.JSONObject solution = com.alibaba.fastjson.JSON.parseObject(new String(java.nio.file.Files.readAllBytes(data), "UTF-8"))
                .getJSONArray("bcm_analyticssoluentry").getJSONObject(0);
        assertEquals("默认方案", solution.getJSONObject("solutionname").getString("_locale"));
        assertEquals(1L, solution.getLongValue("model"));
        // The stored entry keeps five page dimensions, and its first row entry holds member id 40
        // as a number.
        assertEquals(5, solution.getJSONArray("pagedim").size());
        assertEquals(40L, solution.getJSONArray("rowdim").getJSONObject(0).getLongValue("rowmenberid"));
        // Same data file, so this run opens the saved solution instead of a new default, and
        // save-as opens its form.
        String reopened = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data, "app:cm",
                "param:model=1", "field:model=bcm_model", "control:pagedimpanel=Container", "item:btn_saveother");
        assertTrue(reopened.contains("client.invokeControlMethod: report.updataValue[[{r=1, v=30, c=1}]]\n"), reopened);
        // pageDimValueMap pairs each page dimension id with a member id, matching the members the
        // page shows, such as 100 for the entity and 71 for the year.
        assertTrue(lastLine(reopened).startsWith("showForm: bcm_saveothersolution {pageDimValueMap={34=22, 35=71, 36=90007, 37=91, 30=100}, solutionSerial="), reopened);
    }
}
