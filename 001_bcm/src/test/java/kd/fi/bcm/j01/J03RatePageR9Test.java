package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/** J3 rate page actions first driven in round 9: a period without rates chosen takes the previous period's rates and saves them; the cells of a
 * mutual pair and a row without currencies refuse their edits. */
class J03RatePageR9Test {
    @Test
    void j03APeriodWithoutRatesTakesThePreviousPeriodsRatesAndSavesThem() throws Exception {
        String data = J01Data.copyWithExtra("/j01r4/rates.json");
        // a USD to CNY rate of 7.1 saved for the open January, as J03RatePageR6Test saves it; February opened for the rate scheme too
        J03RateEntryTest.openPeriod(data);
        J03RateEntryTest.page(data, "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1", "item:save");
        long february = J01Data.id("bcm_periodmembertree", "M_M02");
        Launcher.run(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model",
                "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree",
                "set:model=7101", "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:period=bcm_periodmembertree:" + february,
                "set:entity=bcm_entitymembertree:" + J01Data.id("bcm_entitymembertree", "RatePreset"), "select:treeentryentity=0", "item:opendataperiod");
        String out = J03RateEntryTest.page(data, "set:period=" + february);
        assertTrue(out.contains("showSuccessNotification: 复制并保存成功，当前汇率从上一期复制得到。\n"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        assertEquals(2, rates.size(), out);
        JSONObject copied = rates.getJSONObject(1);
        assertEquals(february + " USD CNY 7.1", copied.getLongValue("period") + " " + copied.getJSONObject("source").getString("number") + " "
                + copied.getJSONObject("target").getString("number") + " " + copied.getBigDecimal("periodend").stripTrailingZeros().toPlainString());
        assertTrue(copied.getLongValue("id") != rates.getJSONObject(0).getLongValue("id"), out);
    }

    @Test
    void j03TheCellsOfAMutualPairAndARowWithoutCurrenciesRefuseTheirEdits() throws Exception {
        // the USD to CNY rate of 8 saved with its mutual tick, as J03RatePageR6Test saves it: rows USD-CNY (ticked) and CNY-USD (computed)
        String data = J01Data.copyWithExtra("/j01r4/rates.json", "/j01r5/triangle.json");
        J03RateEntryTest.openPeriod(data);
        J03RateEntryTest.page(data, "field:entryentity.mutual=boolean", "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=8",
                "set:entryentity.mutual[0]=true", "item:save");
        String out = J03RateEntryTest.page(data, "field:entryentity.mutual=boolean", "cellclick:entryentity=source,0", "cellclick:entryentity=periodend,1",
                "item:bar_addrow", "cellclick:entryentity=mutual,2");
        assertTrue(out.contains("showTipNotification: 当前汇率记录已互算得到其他汇率记录，不可修改当前汇率记录的原币和目标币。\n"), out);
        assertTrue(out.contains("showTipNotification: 不可修改互算或三角计算得到的汇率值。\n"), out);
        assertTrue(out.endsWith("showTipNotification: 原币或目标币为空，不可执行汇率互算。\n"), out);
    }
}
