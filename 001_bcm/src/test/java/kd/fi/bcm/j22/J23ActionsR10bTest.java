package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;

/** Issue 20 (J23), round 10, second wave: the analytics solution page (bcm_analyticssolutiondata) of j22r4/analytics_solution_store.json. */
class J23ActionsR10bTest {

    /** Back to the unit of one (btn_unit0) after thousands (btn_unit3), the data cell (10, 0.01 in thousands) shows its stored value again. */
    @Test
    void backToTheUnitOfOneTheCellShowsItsValueAgain() throws Exception {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + J22Files.copy("j22r4",
                "analytics_solution_store.json"), "app:cm", "param:model=1", "field:model=bcm_model", "control:pagedimpanel=Container", "item:btn_unit3", "item:btn_unit0");
        String after = out.substring(out.lastIndexOf("pageCache.put: dataunit = btn_unit3"));
        assertTrue(after.contains("\nclient.invokeControlMethod: report.updataValue[[{r=1, v=10, c=1}]]\n") && after.endsWith("\npageCache.put: dataunit = btn_unit0\n"), after);
    }
}
