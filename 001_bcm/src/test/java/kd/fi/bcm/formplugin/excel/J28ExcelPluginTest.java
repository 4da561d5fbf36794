/*
 * Calls ExcelPlugin through the web API on j28-excel.json with no licence. A data request still
 * gets outer success true, but its inner success is false and it carries the refusal message.
 * checkLicense itself succeeds and reports hasLicense false with the same message.
 */
package kd.fi.bcm.formplugin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J28: an add-in request through the web API is refused without a licence; the licence check itself is answered. */
class J28ExcelPluginTest {

    @Test
    void refusesARequestWithoutLicenceAndAnswersTheLicenceCheck() throws Exception {
        String data = J26Data.copy("j28-excel.json");
        // The refusal sits in the inner payload, so a caller that checks only the outer success
        // flag would miss it.
        assertEquals("result: {\"data\":{\"backData\":\"No licence.\",\"success\":false},\"success\":true}\n",
                Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"getISSchemes\",\"param\":{\"modelId\":1}}", "data:" + data));
        assertEquals("result: {\"data\":{\"backData\":{\"hasLicense\":false,\"msg\":\"No licence.\"},\"success\":true},\"success\":true}\n",
                Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + data));
    }
}
