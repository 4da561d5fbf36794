/*
 * Checks that picking period 37 in the relation search keeps the scenario and year. It also checks
 * that the search lists that period's relation. The test drives the page through
 * J27DirectOver100Test.search and reads the field dumps the page prints.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J27: another period picked in the relation search with nothing unsaved (page and data as J27DirectOver100Test; j26/february-relation.json: G's relation of February). */
class J27PeriodPickedTest {

    @Test
    void anotherPeriodPickedKeepsScenarioAndYearAndListsThatPeriodsRelations() throws Exception {
        String out = J27DirectOver100Test.search(J27DirectOver100Test.data("february-relation.json"), "set:period=37", "show:scenario",
                "show:year", "show:period", "show:entryentity2");
        // Cutting the output at the first scenario dump means the assertions only see what the
        // show steps print, not earlier log lines.
        String shown = out.substring(out.indexOf("show: scenario"));
        assertTrue(shown.startsWith("show: scenario = bcm_scenemembertree{id=31,"), shown);
        assertTrue(shown.contains("show: year = bcm_fymembertree{id=32,") && shown.contains("show: period = bcm_periodmembertree{id=37,"), shown);
        // February's relation 507, not January's 505
        assertTrue(shown.contains("show: entryentity2 = [{invrelation2=bcm_invrelation{id=507, "), shown);
    }
}
