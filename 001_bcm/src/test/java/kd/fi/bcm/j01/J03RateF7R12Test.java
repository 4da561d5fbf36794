package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J3: the rate row's currency selectors list the model's translation currencies and take the picked one. */
class J03RateF7R12Test {
    @Test
    void theSourceAndTargetSelectorsFillTheFocusedRow() throws Exception {
        String data = J01Data.copyWithExtra("/j01r4/rates.json");
        J03RateEntryTest.openPeriod(data);
        String out = J03RateEntryTest.page(data, "item:bar_addrow", "f7:source", "f7:target",
                "closed:sourcef7=rows:bcm_processmembertree:9711", "closed:targetf7=rows:bcm_currencymembertree:9712", "show:entryentity");
        assertTrue(out.contains("f7: source null {} [model = 7101, parent.number = TCF] []\n"), out);
        assertTrue(out.contains("f7: target null {} [model = 7101, isleaf = 1, number not in [CNone, EC, PC, OC]] []\n"), out);
        String row = out.substring(out.lastIndexOf("show: entryentity"));
        assertTrue(row.contains("source=bcm_processmembertree{id=9711,") && row.contains("target=bcm_currencymembertree{id=9712,"), row);
    }
}
