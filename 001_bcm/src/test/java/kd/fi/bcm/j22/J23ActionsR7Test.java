package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J23), round 7: solution AS01 of j22r4/analytics_solution_store.json with its row on the account root (j22r7/analytics_root_row.json). */
class J23ActionsR7Test {

    /**
     * "Expand all descendants" (btn_unfolddescendant) on the selected root row inserts its members below it with their values (1001: 10);
     * on a leaf row it tells there is nothing below.
     */
    @Test
    void expandingARowShowsItsDescendantsWithTheirValues() throws Exception {
        String[] page = {"form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "", "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "field:filternodatamember=boolean", "set:filternodatamember=false", "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[0]}",
                "item:btn_unfolddescendant"};
        page[3] = "data:" + J08Data.join("../j22r4/analytics_solution_store.json", "../j22r7/analytics_root_row.json");
        String out = Launcher.run(page);
        assertTrue(out.contains("client.invokeControlMethod: report.insertRow[{status=true, data=[{count=2, index=2}]}]\n")
                && out.contains("report.updataValue[[{r=1, c=0, v=-  Account Accounts}, {r=2, v=1001 Cash, c=0}, {r=3, v=2001 Debt, c=0}]]\n")
                && out.contains("report.updataValue[[{r=1, v=null, c=1}, {r=2, v=10, c=1}, {r=3, v=null, c=1}]]\n"), out);
        page[3] = "data:" + J08Data.join("../j22r4/analytics_solution_store.json");
        assertTrue(Launcher.run(page).endsWith("showTipNotification: 单元格没有下级，无法展开。\n"));
    }
}
