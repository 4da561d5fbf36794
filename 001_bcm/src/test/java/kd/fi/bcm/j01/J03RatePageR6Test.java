package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** J3 rate page actions first driven in round 6: the mutual tick computes the reverse rate into a row of its own; the ticked rate exported; the rate formulas computed. */
class J03RatePageR6Test {
    @Test
    void j03AMutualTickOnThePageAddsTheReverseRate() throws Exception {
        String data = J01Data.copyWithExtra("/j01r4/rates.json", "/j01r5/triangle.json");
        J03RateEntryTest.openPeriod(data);
        String out = J03RateEntryTest.page(data, "field:entryentity.mutual=boolean", "item:bar_addrow",
                "set:entryentity.source[0]=bcm_processmembertree:9711", "set:entryentity.target[0]=bcm_currencymembertree:9712",
                "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=8", "set:entryentity.mutual[0]=true", "item:save");
        assertTrue(out.contains("showSuccessNotification: 保存成功"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        assertEquals(2, rates.size(), out);
        JSONObject reverse = rates.getJSONObject(1);
        assertEquals("CNY", reverse.getJSONObject("source").getString("number"));
        assertEquals("USD", reverse.getJSONObject("target").getString("number"));
        assertEquals(0.125, reverse.getDoubleValue("periodend"));
        assertEquals(rates.getJSONObject(0).getLongValue("id"), reverse.getLongValue("fromid"));
    }

    @Test
    void j03TheTickedRateIsExportedThroughTheRateTemplate() throws Exception {
        String data = J01Data.copyWithExtra("/j01r4/rates.json", "/j01r6/ratetpl.json");
        saveUsdCnyRate(data);
        // app: the metadata service of the page's app lays out the sheet
        String out = J01Data.exported(J03RateEntryTest.page(data, "app:bcm", "item:btn_export", "select:entryentity=0", "item:btn_export"), 3);
        assertTrue(out.contains("showTipNotification: 请选择记录\n"), out);
        // the header block (rows 0-3), then the rate with its currencies' numbers
        assertTrue(out.contains("0:bcm_exchagerate,"), out);
        assertTrue(out.endsWith(" 4:USD,CNY,7.1 "), out);
    }

    @Test
    void j03TheModelsRateFormulaRecomputesTheClosingRate() throws Exception {
        // j01r6/rateformula.json: an enabled formula (7.1+0.2)*2 for the ClosingRate account, no org: every open rate org
        String data = J01Data.copyWithExtra("/j01r4/rates.json", "/j01r6/rateformula.json");
        saveUsdCnyRate(data);
        String out = J03RateEntryTest.page(data, "item:btn_calculateformula");
        assertTrue(out.contains("showSuccessNotification: 汇率公式计算已完成。"), out);
        assertEquals(14.6, J01Data.store(data).getJSONArray("bcm_exchagerate").getJSONObject(0).getDoubleValue("periodend"));
    }

    /** A USD to CNY rate of 7.1 saved on the page for the open period. */
    private static void saveUsdCnyRate(String data) throws Exception {
        J03RateEntryTest.openPeriod(data);
        J03RateEntryTest.page(data, "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1", "item:save");
    }
}
