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

/** J3: exchange rates imported for the preset rate scheme, as the import page hands the rows. */
class J03RateImportTest {
    private static String row(String target) {
        return "{\"model\":{\"shownumber\":\"M1\"},\"scene\":{\"number\":\"MRpt\"},\"fy\":{\"number\":\"FY2026\"},"
                + "\"period\":{\"number\":\"M_M01\"},\"entity\":{\"number\":\"RatePreset\"},\"source\":{\"number\":\"USD\"},"
                + "\"target\":{\"number\":\"" + target + "\"},\"periodend\":7.1,\"average\":7.05,\"precision\":4,\"mutual\":false}";
    }

    @Test
    void anImportedRateIsStoredAtItsPrecision() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "import", ExchangeRateMaintainImportPlugin.class.getName(),
                "bcm_exchagerate", "[" + row("CNY") + "]");
        assertTrue(out.contains("result: {\"data\":{},\"success\":true}"), out);
        DynamicObject rate = QueryServiceHelper.queryOne("bcm_exchagerate", "source,target,entity.number,periodend,average", null);
        assertEquals(9711L, rate.getLong("source"));
        assertEquals(9712L, rate.getLong("target"));
        assertEquals("RatePreset", rate.getString("entity.number"));
        assertEquals(0, new BigDecimal("7.1").compareTo(rate.getBigDecimal("periodend")));
        assertEquals(0, new BigDecimal("7.05").compareTo(rate.getBigDecimal("average")));
    }

    @Test
    void aRowTwiceInTheFileIsRefusedOnce() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "import", ExchangeRateMaintainImportPlugin.class.getName(),
                "bcm_exchagerate", "[" + row("CNY") + "," + row("CNY") + "," + row("JPY") + "]");
        assertTrue(out.contains("当前记录在文件中重复。"), out);
        assertTrue(out.contains("系统中不存在导入的目标币编码"), out);
        assertEquals(1, QueryServiceHelper.query("bcm_exchagerate", "id", null).size());
    }

    @Test
    void theMaintenancePageShowsAnImportedRateWhoseOtherColumnsWereNeverSet() throws Exception {
        String data = J01Data.copyWithExtra();
        Launcher.run(data, "import", ExchangeRateMaintainImportPlugin.class.getName(), "bcm_exchagerate", "[" + row("CNY") + "]");
        String out = Launcher.run(data, "form", "bcm_exchangeratemaintain", ExchangeRateMaintainPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "init:showtype=\"3\"", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "set:scenario=" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:year=" + J01Data.id("bcm_fymembertree", "FY2026"), "set:period=" + J01Data.id("bcm_periodmembertree", "M_M01"), "show:entryentity");
        assertTrue(out.contains("show: entryentity = [{id=") && out.contains("number=USD") && !out.contains("exception:"), out);
    }
}
