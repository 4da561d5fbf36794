/*
 * Opens the January data period of the preset rate entity through the period settings page, then
 * adds one rate row on the rate maintenance page, fills its currencies through the selector
 * callbacks and saves. Both runs work on the same data, so the second sees the period the first
 * opened. The order matters: the rate page refuses rows while the period is closed. The stored
 * rate is then read back from the store and checked field by field.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainPlugin;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/** J3: a rate entered for the preset rate scheme once its data period is open (J4). */
class J03ExchangeRateSaveTest {
    @Test
    void aRateIsSavedForTheOpenPeriod() throws Exception {
        // One data copy serves both runs; the ids below are resolved through AddedRecordsData from
        // member numbers and kept as strings for the step arguments.
        String data = AddedRecordsData.copy("orgs_changerecords", "rates_usdcny");
        String year = String.valueOf(AddedRecordsData.id("bcm_fymembertree", "FY2026"));
        String scenario = String.valueOf(AddedRecordsData.id("bcm_scenemembertree", "MRpt"));
        String period = String.valueOf(AddedRecordsData.id("bcm_periodmembertree", "M_M01"));
        // On the period settings page the members are set as type:id pairs, and tree row 0 is
        // selected before opendataperiod runs on it.
        String opened = Launcher.run(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:year=bcm_fymembertree",
                "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree",
                "set:model=7101", "set:year=bcm_fymembertree:" + year, "set:scenario=bcm_scenemembertree:" + scenario,
                "set:period=bcm_periodmembertree:" + period,
                "set:entity=bcm_entitymembertree:" + AddedRecordsData.id("bcm_entitymembertree", "RatePreset"),
                "select:treeentryentity=0", "item:opendataperiod");
        // Without this open the save below would meet the closed-period refusal shown in
        // J03ExchangeRateTest.
        assertTrue(opened.contains("打开数据期间成功。"), opened);
        // Entry fields are declared with their types before any set; the two closed steps answer
        // the source and target selectors as if rows 9711 and 9712 had been picked, filling the
        // row bar_addrow just added.
        String out = Launcher.run(data, "form", "bcm_exchangeratemaintain", ExchangeRateMaintainPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "init:showtype=\"3\"", "field:model=bcm_model", "field:entryentity.source=bcm_processmembertree", "field:entryentity.target=bcm_currencymembertree",
                "field:entryentity.periodend=decimal", "field:entryentity.seq=int", "field:entryentity.average=decimal", "field:entryentity.userdefine=decimal", "field:entryentity.precision=int", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree",
                "set:model=7101", "set:scenario=" + scenario, "set:year=" + year, "set:period=" + period,
                "item:bar_addrow", "closed:sourcef7=rows:bcm_processmembertree:9711", "closed:targetf7=rows:bcm_currencymembertree:9712",
                "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1",
                "item:save");
        // The save notice also reports that triangular rates were recalculated.
        assertTrue(out.contains("showSuccessNotification: 保存成功，已重新计算三角汇率。"), out);
        // The first stored rate is read; source and target are stored as objects that carry their
        // ids.
        JSONObject rate = (JSONObject) AddedRecordsData.readStore(data).getJSONArray("bcm_exchagerate").get(0);
        assertEquals(9711L, rate.getJSONObject("source").getLongValue("id"));
        assertEquals(9712L, rate.getJSONObject("target").getLongValue("id"));
        // compareTo rather than equals, so 7.1 matches a stored value such as 7.1000 whatever its
        // scale.
        assertEquals(0, new BigDecimal("7.1").compareTo(rate.getBigDecimal("periodend")));
        // The entity is stored as a plain id, the preset rate entity the period was opened for.
        assertEquals(AddedRecordsData.id("bcm_entitymembertree", "RatePreset"), rate.getLongValue("entity"));
    }
}
