/*
 * Opens the integration scheme picker of the dispatch parameter form for model 1001 and checks the
 * filter it applies.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J16 DispatchParamSettingPlugin: the integration scheme picker of a scheduled job. */
class J16DispatchSchemeTest {

    /** The model's enabled schemes only, leaving out the data-integration products and the Excel-import and JQ ones. */
    @Test
    void schemePickerOffersOnlyEnabledSchemesOutsideDataIntegrationAndImportProducts() throws Exception {
        // f7:isscheme opens the picker, and the filter it uses is printed as the last output line.
        String out = Launcher.run("form", "bcm_dispatchparam", "kd.fi.bcm.formplugin.schedule.DispatchParamSettingPlugin", "data:" + J13Data.copy("model.json"),
                "app:bcm", "param:initdata={\"model\":1001}", "field:model=bcm_model", "field:isscheme=bcm_isscheme", "f7:isscheme");
        // The filter keeps the model's schemes with status 1 and leaves out two lists of issrc
        // numbers. endsWith requires it to be the final output.
        assertTrue(out.endsWith("f7: isscheme bcm_isscheme {} [] [model = 1001 and (status = 1) and (issrc.number not in [DI, DI_MID, DI_MID_EX, DI_ISC_EX])"
                + " and (issrc.number not in [EXCEL, JQONLINE, JQ])]\n"), out);
    }
}
