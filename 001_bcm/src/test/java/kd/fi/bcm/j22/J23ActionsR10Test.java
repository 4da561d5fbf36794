package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.formplugin.analytics.DimDesignerControlPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J23), round 10: solution AS01 of j22r4/analytics_solution_store.json. */
class J23ActionsR10Test {

    /**
     * In the designer the solution page shows, with Entity (E01) and Account on the rows (j22r9/solution_two_rows.json), Entity dragged onto the
     * columns (drop, many to many) keeps its members there; applied (btn_ok), with E01 in force for the period (j22r5/valid_entity.json), the
     * solution page heads its column E01 under its parent and reads 1001's cell for it (10).
     */
    @Test
    void aRowDimensionDraggedOntoTheColumnsKeepsItsMembers() throws Exception {
        String out = Launcher.run("form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(), "data:"
                + J08Data.join("../j22r4/analytics_solution_store.json", "../j22r5/valid_entity.json", "../j22r9/solution_two_rows.json"),
                "param:model=1", "parentform:bcm_analyticssolutiondata", "parentplugin:" + AnalyticsSolutionDataPlugin.class.getName(),
                "parentparam:model=1", "parentfield:model=bcm_model", "parentapp:cm", "control:pagedimpanel=Container",
                "custom:designer=drop,[\"colpanel\",\"entitymul\"]", "click:btn_ok");
        String dropped = out.substring(out.indexOf("pageCache.put: EXCHANGE = MulToMul\n"), out.indexOf("pageCache.remove: EXCHANGE\n"));
        String applied = out.substring(out.indexOf("\nparent.pageCache.put: queryData = queryData\n"));
        assertTrue(dropped.contains("\nsetValue: entitymul = E01 Head office;\n") && dropped.contains("\npageCache.put: entitymulCache = 101;10\n")
                && applied.contains("{r=1, v=Entity_E01 Head office, c=1}]]\n")
                && applied.contains("\nparent.client.invokeControlMethod: report.updataValue[[{r=2, v=10, c=1}]]\n"), out.substring(out.length() - 400));
    }
}
