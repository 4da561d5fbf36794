package kd.fi.bcm.k2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainPlugin;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/** J3: a rate entered for the preset rate scheme once its data period is open (J4). */
class J03ExchangeRateSaveTest {
    @Test
    void aRateIsSavedForTheOpenPeriod() throws Exception {
        String data = K2Data.copy("orgs", "rates");
        String year = String.valueOf(K2Data.id("bcm_fymembertree", "FY2026"));
        String scenario = String.valueOf(K2Data.id("bcm_scenemembertree", "MRpt"));
        String period = String.valueOf(K2Data.id("bcm_periodmembertree", "M_M01"));
        String opened = Launcher.run(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:entryentity.source=bcm_processmembertree", "field:entryentity.target=bcm_currencymembertree",
                "field:entryentity.periodend=decimal", "field:entryentity.average=decimal", "field:entryentity.userdefine=decimal", "field:entryentity.precision=decimal", "field:year=bcm_fymembertree",
                "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree",
                "set:model=7101", "set:year=bcm_fymembertree:" + year, "set:scenario=bcm_scenemembertree:" + scenario,
                "set:period=bcm_periodmembertree:" + period,
                "set:entity=bcm_entitymembertree:" + K2Data.id("bcm_entitymembertree", "RatePreset"),
                "select:treeentryentity=0", "item:opendataperiod");
        assertTrue(opened.contains("打开数据期间成功。"), opened);
        String out = Launcher.run(data, "form", "bcm_exchangeratemaintain", ExchangeRateMaintainPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "init:showtype=\"3\"", "field:model=bcm_model", "field:entryentity.source=bcm_processmembertree", "field:entryentity.target=bcm_currencymembertree",
                "field:entryentity.periodend=decimal", "field:entryentity.average=decimal", "field:entryentity.userdefine=decimal", "field:entryentity.precision=decimal", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree",
                "set:model=7101", "set:scenario=" + scenario, "set:year=" + year, "set:period=" + period,
                "item:bar_addrow", "closed:sourcef7=rows:bcm_processmembertree:9711", "closed:targetf7=rows:bcm_currencymembertree:9712",
                "item:save", "show:entryentity");
        System.out.println(out);
        assertTrue(!out.contains("exception: "), out);
    }
}
