/*
 * Opens the DI execute detail page on record 87, requests the scheme and company pickers, and
 * checks the entity and filters that each f7 step reports. The scheme picker must be limited to
 * model 8, template catalog type 2 and status 1. The company picker must be limited to
 * consolidation scheme 85, passed in as cslschemeId.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailPlugin;

/** J26: the pickers of the DI execute detail page (opened as J26ActionsTest's detail page on record 87, j26/di-platform.json). */
class J26DIPickersTest {

    @Test
    void theSchemePickerOffersTheModelsEnabledDISchemesAndTheCompanyPickerThoseOfTheView() throws Exception {
        String out = J26Data.form("di_executdetailreport", DIExecuteDetailPlugin.class, J26Data.copy("j26/di-platform.json"), "param:modelId=8",
                "param:schemeId=32", "param:scenarioId=82", "param:yearId=83", "param:yearNumber=\"FY2024\"", "param:periodId=84",
                "param:periodNumber=\"M_M01\"", "param:orgId=81", "param:cslschemeId=85", "param:executeId=87", "f7:scheme", "f7:entity");
        // contains is used rather than endsWith because both pickers print, and only their filters
        // are under test here.
        assertTrue(out.contains("f7: scheme bcm_isscheme {} [model = 8, templatecatalog.type = 2, status = 1] []\n"), out);
        assertTrue(out.contains("f7: entity bcm_entitymembertree {} [cslscheme = 85] []\n"), out);
    }
}
