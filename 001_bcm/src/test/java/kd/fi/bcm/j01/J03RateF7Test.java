/*
 * Checks the filters the rate row's source and target selectors open with, the row they fill once
 * closed, and the shared-scenario column of a plan shared by two scenarios, using
 * J03RateEntryTest's helpers.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * J3: the rate row's currency selectors list the model's translation currencies and take the picked one; a row added to a plan
 * shared by scenarios names them.
 */
class J03RateF7Test {
    @Test
    void theSourceAndTargetSelectorsFillTheFocusedRow() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json");
        J03RateEntryTest.openPeriod(data);
        String out = J03RateEntryTest.page(data, "item:bar_addrow", "f7:source", "f7:target",
                "closed:sourcef7=rows:bcm_processmembertree:9711", "closed:targetf7=rows:bcm_currencymembertree:9712", "show:entryentity");
        // The source selector is limited to the model's members under parent TCF; the target
        // selector to leaf members outside the four listed numbers.
        assertTrue(out.contains("f7: source null {} [model = 7101, parent.number = TCF] []\n"), out);
        assertTrue(out.contains("f7: target null {} [model = 7101, isleaf = 1, number not in [CNone, EC, PC, OC]] []\n"), out);
        // Only the last grid print is checked, the one after both selectors have closed.
        String row = out.substring(out.lastIndexOf("show: entryentity"));
        assertTrue(row.contains("source=bcm_processmembertree{id=9711,") && row.contains("target=bcm_currencymembertree{id=9712,"), row);
    }

    @Test
    void aRowAddedToAPlanSharedByScenariosNamesThem() throws Exception {
        // j01/rateplan.json: plan RateBudget (9801); j01/sharedplan.json: it shared by MRpt (月报, the page's scenario) and ARpt (年报),
        // its January data period open in both
        String out = J03RateEntryTest.page(J01Data.copyWithExtra("/j01/rateplan.json", "/j01/sharedplan.json"), "field:entryentity.sharescene=text",
                "nodeclick:treeviewap=9801", "item:bar_addrow", "show:entryentity");
        // The sharescene column is shown once the clicked plan is a shared one.
        assertTrue(out.contains("setVisible: [sharescene] = true\n"), out);
        String row = out.substring(out.lastIndexOf("show: entryentity"));
        // The two scenario names may come in either order.
        assertTrue(row.contains("sharescene=月报,年报}") || row.contains("sharescene=年报,月报}"), row);
    }
}
