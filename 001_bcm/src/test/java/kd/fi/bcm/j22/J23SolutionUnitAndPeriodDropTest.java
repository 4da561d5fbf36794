/*
 * Runs the solution page and designer helpers of J23ActionsTest on a copy of the store. One test
 * switches the data unit and back; the other drops Period from the page onto the columns and
 * applies, then follows the change through to the parent page's header and cell values.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.J22Files;

/** J23: solution AS01 of j22/analytics_solution_store.json, its page (bcm_analyticssolutiondata) and designer. */
class J23SolutionUnitAndPeriodDropTest {

    /** Back to the unit of one (btn_unit0) after thousands (btn_unit3), the data cell (10, 0.01 in thousands) shows its stored value again. */
    @Test
    void backToTheUnitOfOneTheCellShowsItsValueAgain() throws Exception {
        String out = J23ActionsTest.page(J22Files.copy("analytics_solution_store.json"), "item:btn_unit3", "item:btn_unit0");
        // Slicing from the last put of the thousands unit keeps only the refresh made after
        // switching back, and endsWith requires the unit-of-one put to be printed last.
        String after = out.substring(out.lastIndexOf("pageCache.put: dataunit = btn_unit3"));
        assertTrue(after.contains("\nclient.invokeControlMethod: report.updataValue[[{r=1, v=10, c=1}]]\n") && after.endsWith("\npageCache.put: dataunit = btn_unit0\n"), after);
    }

    /**
     * In the designer the solution page shows, the page dimension Period (M_M01) dragged onto the columns (drop, single to many) keeps its member
     * there; applied (btn_ok), the solution page heads its column M_M01 and reads 1001's cell for it (10).
     */
    @Test
    void aPageDimensionDraggedOntoTheColumnsKeepsItsMember() throws Exception {
        String out = J23ActionsTest.designer(J22Files.copy("analytics_solution_store.json"), "custom:designer=drop,[\"colpanel\",\"period\"]", "click:btn_ok");
        // Moving a single page member onto a many-member panel is marked SingleToMul, where a drop
        // within the page is SingleToSingle; only the exchange window is searched.
        String dropped = out.substring(out.indexOf("pageCache.put: EXCHANGE = SingleToMul\n"), out.indexOf("pageCache.remove: EXCHANGE\n"));
        // The parent's queryData put marks the apply, so this slice holds the parent page's
        // redraw: the new column header at r=1, c=1 and 1001's value moved down to r=2, c=1.
        String applied = out.substring(out.indexOf("\nparent.pageCache.put: queryData = queryData\n"));
        assertTrue(dropped.contains("\nsetValue: periodmul = M_M01 M_M01;\n") && dropped.contains("\npageCache.put: periodmulCache = 81;10\n")
                && applied.contains(", {r=1, v=M_M01 M_M01, c=1}]]\n") && applied.contains("\nparent.client.invokeControlMethod: report.updataValue[[{r=2, v=10, c=1}]]\n"),
                out.substring(out.length() - 400));
    }
}
