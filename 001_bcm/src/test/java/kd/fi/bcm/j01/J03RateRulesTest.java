/*
 * Two rate rules run end to end through the launcher, each test on one data copy, so every run
 * sees what the earlier runs stored. The first test imports two legs, opens the rate org's January
 * data period on the period page, then triggers the triangular calculation on the rate page. The
 * second imports a mutual rate and then tries to override its generated reverse. Results are read
 * back by position from the store's bcm_exchagerate array.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainImportPlugin;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainPlugin;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/** J3 rate rules: a triangular rate computed on the rate page from two imported legs, a mutual rate imported with its reverse (own JVM: the model's members are cached per JVM). */
class J03RateRulesTest {
    @Test
    void j03ATriangularRateIsComputedThroughTheIntermediateCurrency() throws Exception {
        String data = J01Data.copyWithExtra("/j01/triangle.json");
        // USD to CNY at 7.1 and CNY to JPY at 20 share CNY as the intermediate currency.
        Launcher.run(data, "import", ExchangeRateMaintainImportPlugin.class.getName(), "bcm_exchagerate",
                "[" + J01ActionsTest.rate("USD", "CNY", 7.1) + "," + J01ActionsTest.rate("CNY", "JPY", 20) + "]");
        // RatePreset's January data period is opened on the period page before the rate page runs;
        // both runs share the same data copy.
        Launcher.run(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
            "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree",
            "field:entity=bcm_entitymembertree", "set:model=7101", "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
            "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
            "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"),
            "set:entity=bcm_entitymembertree:" + J01Data.id("bcm_entitymembertree", "RatePreset"), "select:treeentryentity=0", "item:opendataperiod");
        String out = Launcher.run(data, "form", "bcm_exchangeratemaintain", ExchangeRateMaintainPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "init:showtype=\"3\"", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:model=bcm_model", "set:model=7101", "set:scenario=" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:year=" + J01Data.id("bcm_fymembertree", "FY2026"), "set:period=" + J01Data.id("bcm_periodmembertree", "M_M01"),
                "item:btn_triangleratecalc");
        assertTrue(out.contains("showSuccessNotification: 计算已完成。"), out);
        // Index 2 is the computed row, after the two imported legs at 0 and 1.
        JSONObject rate = J01Data.store(data).getJSONArray("bcm_exchagerate").getJSONObject(2);
        assertEquals("USD -> CNY -> JPY", rate.getString("triangle"));
        // 7.1 × 20 = 142; compareTo ignores scale, so a stored 142.0 also matches.
        assertEquals(0, new BigDecimal("142").compareTo(rate.getBigDecimal("periodend")));
    }

    @Test
    void j03AMutualRateIsImportedWithItsReverseWhichCannotBeImportedOver() throws Exception {
        String data = J01Data.copyWithExtra("/j01/triangle.json");
        String rate = ExchangeRateMaintainImportPlugin.class.getName();
        // Replacing false with true in the row JSON flips its flag, making this the mutual rate.
        Launcher.run(data, "import", rate, "bcm_exchagerate", "[" + J01ActionsTest.rate("USD", "CNY", 8).replace("false", "true") + "]");
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        assertEquals("CNY", rates.getJSONObject(1).getJSONObject("source").getString("number"));
        // The reverse rate is 1 / 8 = 0.125.
        assertEquals(0, new BigDecimal("0.125").compareTo(rates.getJSONObject(1).getBigDecimal("periodend")));
        // The reverse row points back to the imported row through fromid.
        assertEquals(rates.getJSONObject(0).getLongValue("id"), rates.getJSONObject(1).getLongValue("fromid"));
        // Importing CNY to USD at 0.2 with override targets the generated reverse row, which the
        // import refuses.
        String out = Launcher.run(data, "import", rate, "bcm_exchagerate", "[" + J01ActionsTest.rate("CNY", "USD", 0.2) + "]", "importtype=overridenew");
        assertTrue(out.contains("row 0: [系统中存在汇率为互算得到，不允许导入。]"), out);
    }
}
