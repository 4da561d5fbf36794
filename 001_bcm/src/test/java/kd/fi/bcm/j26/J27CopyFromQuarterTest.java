/*
 * Asks the elimination sheet list to copy from another period while period 38, the quarter that is
 * not a leaf, is chosen. The only expected output at the end is the error notification asking for
 * a detail period.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin;

/** J27: the elimination sheet list's copy from another period asked on a quarter (j26/invcase.json; j26/quarter.json: Q1, not a leaf). */
class J27CopyFromQuarterTest {

    @Test
    void copyingIntoAPeriodThatIsNotALeafIsRefused() throws Exception {
        // All five context values are set, so the refusal can only come from the period. When only
        // the scenario is left empty, as in J27InvestTest, a different message is shown.
        String out = J26Data.form("bcm_invelimsheetlist", InvelimSheetListPlugin.class, J26Data.copy("j26/invcase.json", "j26/quarter.json"),
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree",
                "field:cslscheme=bcm_cslscheme", "set:model=3", "set:scenario=31", "set:year=32", "set:period=38", "set:cslscheme=33", "item:btn_copyfrom");
        assertTrue(out.endsWith("showErrorNotification: 请选择明细期间。\n"), out);
    }
}
