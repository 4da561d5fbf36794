package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainImportPlugin;

/** J3 rate import: rows into a scenario the user may only read are refused. */
class J03RateImportR11Test {
    @Test
    void j03RatesIntoAScenarioTheUserMayOnlyReadAreNotImported() throws Exception {
        // j01r11/sceneperm.json: model 7101's administrator is another user; user 1 reads MRpt only (2)
        String data = J01Data.copyWithExtra("/j01r11/sceneperm.json");
        String out = Launcher.run(data, "import", ExchangeRateMaintainImportPlugin.class.getName(), "bcm_exchagerate",
                "[" + J01ActionsR5Test.rate("USD", "CNY", 7.1) + "]");
        assertTrue(out.contains("row 0: [无写入情景成员权限]"), out);
        assertEquals(null, J01Data.store(data).getJSONArray("bcm_exchagerate"), out);
    }
}
