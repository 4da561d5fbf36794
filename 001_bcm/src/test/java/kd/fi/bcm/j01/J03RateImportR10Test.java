package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainImportPlugin;

/** J3 rate import rules first driven in round 10: no import over a stored triangular rate, of a triangular rate, nor of a mutual rate whose reverse is stored. */
class J03RateImportR10Test {
    @Test
    void j03TriangularRatesAndMutualRatesWhoseReverseIsStoredAreNotImported() throws Exception {
        // j01r5/triangle.json: CNY (process), JPY, USD; j01r10/storedrates.json: CNY→USD stored, USD→JPY stored as a triangular rate
        String data = J01Data.copyWithExtra("/j01r5/triangle.json", "/j01r10/storedrates.json");
        String out = Launcher.run(data, "import", ExchangeRateMaintainImportPlugin.class.getName(), "bcm_exchagerate",
                "[" + J01ActionsR5Test.rate("USD", "CNY", 7.1).replace("false", "true") + "," + J01ActionsR5Test.rate("USD", "JPY", 21) + ","
                        + J01ActionsR5Test.rate("CNY", "JPY", 3).replace("}", ",\"triangle\":\"CNY -> USD -> JPY\"}") + "]");
        assertTrue(out.contains("row 0: [本条数据的互算汇率已存在，无法新增。]"), out);
        assertTrue(out.contains("row 1: [系统中存在汇率为三角汇率，不允许导入]"), out);
        assertTrue(out.contains("row 2: [三角汇率不能导入。]"), out);
        assertEquals(2, J01Data.store(data).getJSONArray("bcm_exchagerate").size());
    }
}
