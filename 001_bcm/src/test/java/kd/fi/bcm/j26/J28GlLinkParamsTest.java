/*
 * Asks getGlPageParamByFormulas for two formulas on model 4. Only the GLBAL formula, whose
 * function has a link method in the fixture, yields a page: its form id plus its query parameter
 * as a JSON string.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J28: the add-in asks the linked pages of GL formulas (getGlPageParamByFormulas) on model 4 of j26/formulas.json, GLBAL given a
 * link method whose service answers one page (j26/gl-link.json).
 */
class J28GlLinkParamsTest {

    @Test
    void eachFormulasLinkServiceHandsThePageToOpenAndItsQuery() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/formulas.json", "j26/gl-link.json"));
        // Two formulas go in and one entry comes out. reportQueryParam is itself a JSON string
        // nested inside the answer, not an object.
        String out = J26Data.request("getGlPageParamByFormulas", "{\"CommParam\":{},\"Formulas\":[\"GLBAL(\\\"A1\\\",\\\"E1\\\")\",\"GLRATE()\"],\"modelId\":4}");
        assertEquals("[{\"formId\":\"gl_rpt_balance\",\"reportQueryParam\":\"{\\\"org\\\":\\\"E1\\\"}\"}]", out);
    }
}
