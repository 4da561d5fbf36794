/*
 * Presses delete, run and recall on the change case handling list with no record ticked and checks
 * that each shows the same tip and that all three stored records remain.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.changecase.InvCaseHandleListPlugin;

/** J27: change case handling records deleted, run or recalled with none ticked (j26/invcase.json: pages 51, 52, 53). */
class J27CaseNoneTickedTest {

    private static String click(String data, String item) {
        // Binds the filter fields and sets scenario 31, year 32 and scheme 33 before the button is
        // pressed.
        return J26Data.form("bcm_invcasehandle", InvCaseHandleListPlugin.class, data, "field:model=bcm_model", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme", "set:scenario=31",
                "set:year=32", "set:cslscheme=33", "item:" + item);
    }

    @Test
    void eachAsksForARecordAndLeavesTheRecords() throws Exception {
        String data = J26Data.copy("j26/invcase.json");
        for (String item : new String[] {"btn_delete", "btn_handle", "btn_back"}) {
            String out = click(data, item);
            assertTrue(out.endsWith("showTipNotification: 请至少选择一条记录进行操作。\n"), item + ": " + out);
        }
        // The three records are still stored after all three presses.
        assertEquals(3, J26Data.read(data).getJSONArray("bcm_invcasepagedim").size());
    }
}
