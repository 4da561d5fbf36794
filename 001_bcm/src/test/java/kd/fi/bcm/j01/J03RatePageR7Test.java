package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

/** J3 rate page actions first driven in round 7: a rate plan deleted (the preset one kept); rates typed and not saved are saved on refresh, or on a period switch, when asked; a hand-typed reverse rate replaced by the mutual one. */
class J03RatePageR7Test {
    @Test
    void j03AnUnusedRatePlanIsDeletedThePresetOneIsKept() throws Exception {
        // j01r7/rateplan.json: the plan RateBudget (9801) beside the preset one the page focuses first
        String data = J01Data.copyWithExtra("/j01r7/rateplan.json");
        String out = J03RateEntryTest.page(data, "click:btndel", "nodeclick:treeviewap=9801", "click:btndel", "confirm:deleterate_confirm=Yes");
        assertTrue(out.contains("showTipNotification: 预置的汇率方案不允许删除。"), out);
        assertTrue(out.contains("showConfirm: 确认删除当前汇率方案？ [deleterate_confirm]\nshowSuccessNotification: 删除成功。\n"), out);
        String store = J01Data.store(data).toJSONString();
        assertFalse(store.contains("RateBudget"), out);
        assertTrue(store.contains("\"longnumber\":\"Entity!RateEntity!RatePreset\""), out);
    }

    @Test
    void j03TypedRatesAreSavedOnRefreshWhenAskedAndLeftOnCloseWhenNot() throws Exception {
        String data = J01Data.copyWithExtra("/j01r4/rates.json");
        J03RateEntryTest.openPeriod(data);
        // app: the save checks the user's permission in the page's app
        String out = J03RateEntryTest.page(data, "app:bcm", "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1",
                "item:reflesh", "confirm:refresh_save_confirm=Yes", "set:entryentity.periodend[0]=7.3", "item:close", "confirm:close_save_confirm=No");
        assertTrue(out.contains("[refresh_save_confirm]\n"), out);
        assertTrue(out.contains("showSuccessNotification: 保存成功，已重新计算三角汇率。"), out);
        assertTrue(out.endsWith("[close_save_confirm]\n"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        assertEquals(1, rates.size(), out);
        assertEquals(7.1, rates.getJSONObject(0).getDoubleValue("periodend"));
    }

    @Test
    void j03RatesTypedForOneMonthAreSavedToItWhenThePeriodIsSwitchedAndTheSaveConfirmed() throws Exception {
        String data = J01Data.copyWithExtra("/j01r4/rates.json");
        J03RateEntryTest.openPeriod(data);
        long january = J01Data.id("bcm_periodmembertree", "M_M01");
        String out = J03RateEntryTest.page(data, "app:bcm", "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1",
                "set:period=" + J01Data.id("bcm_periodmembertree", "M_M02"), "confirm:propertyChanged_save_confirm=Yes");
        assertTrue(out.contains("pageCache.put: oldValue_number = M_M01\nshowConfirm: 当前页面汇率数据已经发生变化，是否需要保存？ [propertyChanged_save_confirm]"), out);
        // February, not opened, then shows no rates
        assertTrue(out.contains("showTipNotification: 当前组织数据期间已关闭或未开启"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        assertEquals(1, rates.size(), out);
        assertEquals(january, rates.getJSONObject(0).getLongValue("period"));
    }

    @Test
    void j03AReverseRateTypedByHandIsReplacedByTheMutualOneWhenConfirmed() throws Exception {
        String data = J01Data.copyWithExtra("/j01r4/rates.json", "/j01r5/triangle.json");
        J03RateEntryTest.openPeriod(data);
        // row 0 USD to CNY 8; row 1 CNY (process 9721) to USD (9723) 0.2 typed; then row 0 ticked mutual
        String out = J03RateEntryTest.page(data, "field:entryentity.mutual=boolean", "item:bar_addrow",
                "set:entryentity.source[0]=bcm_processmembertree:9711", "set:entryentity.target[0]=bcm_currencymembertree:9712",
                "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=8", "item:bar_addrow",
                "set:entryentity.source[1]=bcm_processmembertree:9721", "set:entryentity.target[1]=bcm_currencymembertree:9723",
                "set:entryentity.precision[1]=4", "set:entryentity.periodend[1]=0.2", "set:entryentity.mutual[0]=true",
                "confirm:mutualcover_confirm=Yes", "item:save");
        assertTrue(out.contains("showConfirm: 将目标币对原币的汇率替换为互算得到的汇率，是否继续？ [mutualcover_confirm]"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        assertEquals(2, rates.size(), out);
        assertEquals(0.125, rates.getJSONObject(1).getDoubleValue("periodend"));
        assertEquals(rates.getJSONObject(0).getLongValue("id"), rates.getJSONObject(1).getLongValue("fromid"));
    }
}
