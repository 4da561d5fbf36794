/*
 * Runs the solution designer through J23ActionsTest.designer with one drop step and one apply
 * click, then checks the output in two places: the slice written while the drop exchange is open,
 * and the queryData hand-back to the parent page.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.J22Files;

/** J23 DimDesignerControlPlugin: solution AS01 of j22/analytics_solution_store.json in the designer its page shows (J23ActionsTest.designer). */
class J23DesignerDropTest {

    /** The page dimension Period (M_M01) dragged to the end of the page (drop, single to single) keeps its member, so applying (btn_ok) hands the solution back. */
    @Test
    void aPageDimensionMovedWithinThePageKeepsItsMember() throws Exception {
        String out = J23ActionsTest.designer(J22Files.copy("analytics_solution_store.json"), "custom:designer=drop,[\"pagepanel\",\"period\"]", "click:btn_ok");
        // The slice runs from the EXCHANGE put made at the drop to its removal, so only values set
        // during the exchange count; a missing marker gives -1 to substring, which throws.
        String dropped = out.substring(out.indexOf("pageCache.put: EXCHANGE = SingleToSingle\n"), out.indexOf("pageCache.remove: EXCHANGE\n"));
        // The failure message is the output's last 400 characters, where the apply steps are
        // printed.
        assertTrue(dropped.contains("\nsetValue: period = 81\n") && out.contains("\nparent.pageCache.put: queryData = queryData\n"), out.substring(out.length() - 400));
    }
}
