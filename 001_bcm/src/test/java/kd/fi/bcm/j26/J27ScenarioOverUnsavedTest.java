/*
 * Types a ratio, then picks scenario 30 in the relation search and answers Yes to the unsaved-data
 * prompt. It checks that the scenario changes, the period stays and the grid empties.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J27: another scenario picked over an unsaved ratio in the relation search (page and data as J27DirectOver100Test; j26/budget.json: scenario Budget). */
class J27ScenarioOverUnsavedTest {

    @Test
    void yesDropsTheTypedRatioAndListsTheScenariosRelationsForTheSamePeriod() throws Exception {
        String out = J27DirectOver100Test.search(J27DirectOver100Test.data("budget.json"), "set:entryentity2.equvscale2[0]=0.6",
                "set:scenario=30", "confirm:propertyChangedTip=Yes", "show:scenario", "show:period", "show:entryentity2");
        // The prompt key propertyChangedTip marks the question as coming from the field change,
        // not from the refreshPage or exitTip prompts.
        assertTrue(out.contains("showConfirm: 有未保存的数据，是否继续操作 [propertyChangedTip]\n"), out);
        String shown = out.substring(out.indexOf("show: scenario"));
        // Budget with January kept; Budget holds no relation of G, the typed ratio is gone
        assertTrue(shown.startsWith("show: scenario = bcm_scenemembertree{id=30,") && shown.contains("show: period = bcm_periodmembertree{id=36,"), shown);
        assertTrue(shown.endsWith("show: entryentity2 = []\n"), shown);
    }
}
