/*
 * Feeds rows to the rate import plug-in as the import page hands them, then checks what is stored
 * and which rows are refused: a stored rate, a row repeated in one file, an unknown target
 * currency, triangular and mutual conflicts, and scenario permission. One test then opens the
 * maintenance page on an imported rate. Rows are JSON objects that name members by number, and the
 * stored rate holds the ids those numbers resolve to. row builds the preset-scheme row for January
 * FY2026 under MRpt with only the target left free.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainImportPlugin;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainPlugin;

/**
 * J3: exchange rates imported for the preset rate scheme, as the import page hands the rows.
 * <p>
 * J3 rate import rules: no import over a stored triangular rate, of a triangular rate, nor of a mutual rate whose reverse is stored.
 * <p>
 * J3 rate import: rows into a scenario the user may only read are refused.
 */
class J03RateImportTest {
    /**
     * USD source, closing rate 7.1, average 7.05, precision 4, not mutual; only the target number
     * varies.
     */
    private static String row(String target) {
        return "{\"model\":{\"shownumber\":\"M1\"},\"scene\":{\"number\":\"MRpt\"},\"fy\":{\"number\":\"FY2026\"},"
                + "\"period\":{\"number\":\"M_M01\"},\"entity\":{\"number\":\"RatePreset\"},\"source\":{\"number\":\"USD\"},"
                + "\"target\":{\"number\":\"" + target + "\"},\"periodend\":7.1,\"average\":7.05,\"precision\":4,\"mutual\":false}";
    }

    @Test
    void anImportedRateIsStoredAtItsPrecision() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "import", ExchangeRateMaintainImportPlugin.class.getName(),
                "bcm_exchagerate", "[" + row("CNY") + "]");
        // A clean import reports success with an empty data object.
        assertTrue(out.contains("result: {\"data\":{},\"success\":true}"), out);
        DynamicObject rate = QueryServiceHelper.queryOne("bcm_exchagerate", "source,target,entity.number,periodend,average", null);
        // The numbers USD and CNY were resolved to the ids 9711 and 9712.
        assertEquals(9711L, rate.getLong("source"));
        assertEquals(9712L, rate.getLong("target"));
        assertEquals("RatePreset", rate.getString("entity.number"));
        assertEquals(0, new BigDecimal("7.1").compareTo(rate.getBigDecimal("periodend")));
        assertEquals(0, new BigDecimal("7.05").compareTo(rate.getBigDecimal("average")));
    }

    @Test
    void aRowTwiceInTheFileIsRefusedOnce() throws Exception {
        // Three rows: CNY twice, then JPY, a target the system does not hold.
        String out = Launcher.run(J01Data.copyWithExtra(), "import", ExchangeRateMaintainImportPlugin.class.getName(),
                "bcm_exchagerate", "[" + row("CNY") + "," + row("CNY") + "," + row("JPY") + "]");
        assertTrue(out.contains("当前记录在文件中重复。"), out);
        assertTrue(out.contains("系统中不存在导入的目标币编码"), out);
        // One rate stored: the second CNY row is refused as a repeat and the JPY row for its
        // unknown target.
        assertEquals(1, QueryServiceHelper.query("bcm_exchagerate", "id", null).size());
    }

    @Test
    void theMaintenancePageShowsAnImportedRateWhoseOtherColumnsWereNeverSet() throws Exception {
        // The imported rate lacks the columns that only a page save sets; the page must still list
        // it when opened on its period.
        String data = J01Data.copyWithExtra();
        Launcher.run(data, "import", ExchangeRateMaintainImportPlugin.class.getName(), "bcm_exchagerate", "[" + row("CNY") + "]");
        String out = Launcher.run(data, "form", "bcm_exchangeratemaintain", ExchangeRateMaintainPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "init:showtype=\"3\"", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "set:scenario=" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:year=" + J01Data.id("bcm_fymembertree", "FY2026"), "set:period=" + J01Data.id("bcm_periodmembertree", "M_M01"), "show:entryentity");
        // The grid row carries the source number USD and the page raises no exception.
        assertTrue(out.contains("show: entryentity = [{id=") && out.contains("number=USD") && !out.contains("exception:"), out);
    }

    @Test
    void j03TriangularRatesAndMutualRatesWhoseReverseIsStoredAreNotImported() throws Exception {
        // j01/triangle.json: CNY (process), JPY, USD; j01/storedrates.json: CNY→USD stored, USD→JPY stored as a triangular rate
        String data = J01Data.copyWithExtra("/j01/triangle.json", "/j01/storedrates.json");
        // Row 0 turns mutual by replacing false with true in the built JSON; row 1 is USD to JPY,
        // already stored as triangular; row 2 carries a triangle path and so is itself triangular.
        String out = Launcher.run(data, "import", ExchangeRateMaintainImportPlugin.class.getName(), "bcm_exchagerate",
                "[" + J01ActionsTest.rate("USD", "CNY", 7.1).replace("false", "true") + "," + J01ActionsTest.rate("USD", "JPY", 21) + ","
                        + J01ActionsTest.rate("CNY", "JPY", 3).replace("}", ",\"triangle\":\"CNY -> USD -> JPY\"}") + "]");
        // Row 0 is refused because its reverse, CNY to USD, is already stored.
        assertTrue(out.contains("row 0: [本条数据的互算汇率已存在，无法新增。]"), out);
        assertTrue(out.contains("row 1: [系统中存在汇率为三角汇率，不允许导入]"), out);
        assertTrue(out.contains("row 2: [三角汇率不能导入。]"), out);
        // Only the two stored rates remain; none of the three rows was added.
        assertEquals(2, J01Data.store(data).getJSONArray("bcm_exchagerate").size());
    }

    @Test
    void j03RatesIntoAScenarioTheUserMayOnlyReadAreNotImported() throws Exception {
        // j01/sceneperm.json: model 7101's administrator is another user; user 1 reads MRpt only (2)
        String data = J01Data.copyWithExtra("/j01/sceneperm.json");
        String out = Launcher.run(data, "import", ExchangeRateMaintainImportPlugin.class.getName(), "bcm_exchagerate",
                "[" + J01ActionsTest.rate("USD", "CNY", 7.1) + "]");
        // The only row is refused, so no rate array is written.
        assertTrue(out.contains("row 0: [无写入情景成员权限]"), out);
        assertEquals(null, J01Data.store(data).getJSONArray("bcm_exchagerate"), out);
    }
}
