/*
 * Reuses the data and search helpers of J27DirectOver100Test, with direct.json joined, to click
 * the deleted-list buttons of relation grid 2 and of the dynamic-ratio grid 100 in one run. Each
 * list form opens with a filter, and the test checks both filters.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J27: the relation search's lists of deleted rows (showdelete<n>, showdelete100) for the focused org G (data as J27DirectOver100Test). */
class J27DeletedListsTest {

    @Test
    void deletedRelationsAndDynamicRatiosOpenFilteredOnTheFocusedOrg() throws Exception {
        // Both clicks happen in one run. contains finds the first list form earlier in the trace,
        // and endsWith pins the second, which prints last.
        String out = J27DirectOver100Test.search(J27DirectOver100Test.data("direct.json"), "item:showdelete2", "item:showdelete100");
        // relation type 2 (the second grid): G's relations of that type marked deleted, in the page's scenario, year and period
        assertTrue(out.contains("showForm: bos_list bcm_invrelation filter=model = 3 and (scenario = 31) and (year = 32) and (period = 36)"
                + " and (orgunit.number = G) and (invrelatype = 2) and (isdelete = 1)\n"), out);
        // the dynamic ratios (grid 100): the deleted rows (status 1) of G's merge node, second level
        assertTrue(out.endsWith("showForm: bos_list bcm_dynamicstockratio filter=model = 3 and (year = 32) and (scenario = 31) and (period = 36)"
                + " and (merge = 39) and (level = 2) and (status = 1)\n"), out);
    }
}
