/*
 * Enters and deletes rates on the rate maintenance page, and holds two helpers that other test
 * classes reuse. openPeriod opens January FY2026 for the preset rate entity under MRpt; page opens
 * the rate page on that same scenario, year and period over the same data and runs the given
 * steps. openPeriod has to run first on the data, or the page refuses new rows as for a closed
 * period. Each test checks the result by reading the store back.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainPlugin;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/** J3: rates typed into the rate page of the preset rate scheme, once its data period is opened (J4), and saved; a stored rate deleted. */
class J03RateEntryTest {

    /**
     * Fails the caller on any exception in the transcript rather than checking a message, since
     * callers need only the period the open leaves in the store.
     */
    static void openPeriod(String data) throws Exception {
        String out = Launcher.run(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree",
                "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree", "set:model=7101",
                "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"),
                "set:period=bcm_periodmembertree:" + J01Data.id("bcm_periodmembertree", "M_M01"),
                "set:entity=bcm_entitymembertree:" + J01Data.id("bcm_entitymembertree", "RatePreset"),
                "select:treeentryentity=0", "item:opendataperiod");
        assertTrue(!out.contains("exception:"), out);
    }

    /**
     * Declares every entry field the rate tests set, so a step may name any of them; the steps go
     * after the fixed opening, so they run on the chosen period.
     */
    static String page(String data, String... steps) throws Exception {
        String[] open = {data, "form", "bcm_exchangeratemaintain", ExchangeRateMaintainPlugin.class.getName(),
            "param:KEY_MODEL_ID=\"7101\"", "init:showtype=\"3\"", "field:scenario=bcm_scenemembertree",
            "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree",
            "field:model=bcm_model", "set:model=7101", "field:entryentity.source=bcm_processmembertree", "field:entryentity.target=bcm_currencymembertree",
            "field:entryentity.periodend=decimal", "field:entryentity.average=decimal", "field:entryentity.userdefine=decimal", "field:entryentity.precision=int", "field:entryentity.seq=int",
            "set:scenario=" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:year=" + J01Data.id("bcm_fymembertree", "FY2026"),
            "set:period=" + J01Data.id("bcm_periodmembertree", "M_M01")};
        String[] all = new String[open.length + steps.length];
        System.arraycopy(open, 0, all, 0, open.length);
        System.arraycopy(steps, 0, all, open.length, steps.length);
        return Launcher.run(all);
    }

    @Test
    void typedRateIsSavedForTheSchemeAndPeriod() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json");
        openPeriod(data);
        // Currencies are set straight on row 0 as type:id, without the selector callbacks that
        // J03RateF7Test exercises.
        String out = page(data, "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712",
                "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1", "set:entryentity.average[0]=7.05", "item:save");
        // The trailing newline shows the notice ends there, with nothing after it.
        assertTrue(out.contains("showSuccessNotification: 保存成功，已重新计算三角汇率。\n"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        // One typed row gives one stored rate; without the mutual tick no reverse rate is added.
        assertEquals(1, rates.size(), out);
        JSONObject rate = rates.getJSONObject(0);
        assertEquals(J01Data.id("bcm_entitymembertree", "RatePreset"), rate.getLongValue("entity"));
        assertEquals(9711, rate.getJSONObject("source").getLongValue("id"));
        assertEquals(9712, rate.getJSONObject("target").getLongValue("id"));
        // Read as doubles, 7.1 and 7.05 compare exactly with the same literals.
        assertEquals(7.1, rate.getDoubleValue("periodend"));
        assertEquals(7.05, rate.getDoubleValue("average"));
        assertEquals(4, rate.getIntValue("precision"));
    }

    @Test
    void deletedRateIsGoneAfterSaving() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json");
        openPeriod(data);
        // No precision is set here; the first session stores the rate, so the second session finds
        // it as row 0.
        page(data, "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.periodend[0]=7", "item:save");
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_exchagerate").size());
        // Row 0 is selected and focused so bar_delrow acts on it; the save then removes the stored
        // rate.
        String out = page(data, "select:entryentity=0", "rowclick:entryentity=0", "item:bar_delrow", "item:save");
        assertTrue(out.contains("showSuccessNotification: 保存成功"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        // A missing rate array and an empty one both count as deleted.
        assertTrue(rates == null || rates.isEmpty(), out);
    }
}
