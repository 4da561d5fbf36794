/*
 * Opens the year and period lists of the automatic mapping form for model 1 and checks the filters
 * the form adds: the model's leaf members, without the current and last year or period.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeAutoPlugn;

/** J26: the automatic mapping form's year and period lists (data j26/hwparam.json, model 1). */
class J26SchemeAutoF7Test {

    @Test
    void yearAndPeriodListsOfferTheModelsDetailMembersWithoutTheRelativeOnes() throws Exception {
        // The field steps bind year and period to their member trees before the lists open.
        String out = J26Data.form("bcm_isschemeauto", ISSchemeAutoPlugn.class, J26Data.copy("j26/hwparam.json"), "param:KEY_MODEL_ID=\"1\"",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "f7:year", "f7:period");
        assertTrue(out.endsWith("f7: year bcm_fymembertree {} [] [model = 1 and (isleaf = 1) and (number != CurrentYear) and (number != LastYear)]\n"
                + "f7: period bcm_periodmembertree {} [] [model = 1 and (isleaf = 1) and (number != CurrentPeriod) and (number != LastPeriod)]\n"), out);
    }
}
