package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainPlugin;

/** J3: exchange-rate maintenance opens on the model's preset rate scheme and asks for scenario, year and period. */
class J03ExchangeRateTest {
    @Test
    void opensOnThePresetRateScheme() throws Exception {
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_exchangeratemaintain", ExchangeRateMaintainPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "init:showtype=\"3\"");
        assertTrue(out.contains("showTipNotification: 请选择情景、财年和期间。"), out);
        assertTrue(out.contains("pageCache.put: sysnodeid = " + J01Data.id("bcm_entitymembertree", "RatePreset")), out);
    }
}
