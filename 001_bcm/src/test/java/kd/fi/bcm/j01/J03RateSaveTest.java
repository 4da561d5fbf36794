/*
 * Saves, on the rate page with its period opened, a row that has a target currency and a rate but
 * no source; the save must end with the row-numbered tip and store no rates.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

/** J3: a rate row with a rate but no source currency stops the save, naming the row; nothing is written. */
class J03RateSaveTest {
    @Test
    void aRowWithoutItsSourceCurrencyIsNotSaved() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json");
        J03RateEntryTest.openPeriod(data);
        String out = J03RateEntryTest.page(data, "item:bar_addrow", "set:entryentity.target[0]=bcm_currencymembertree:9712",
                "set:entryentity.periodend[0]=7", "item:save");
        assertTrue(out.endsWith("showTipNotification: 第1行：原币或目标币为空。\n"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        // Either no array or an empty one means nothing was written.
        assertTrue(rates == null || rates.isEmpty(), out);
    }
}
