package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainPlugin;

/** J3: exchange-rate maintenance opens on the model's preset rate scheme. */
class J03ExchangeRateTest {
    private static final String ASK = "showTipNotification: 请选择情景、财年和期间。";
    private static final String[] OPEN = {"form", "bcm_exchangeratemaintain", ExchangeRateMaintainPlugin.class.getName(),
        "param:KEY_MODEL_ID=\"7101\"", "init:showtype=\"3\"", "field:scenario=bcm_scenemembertree",
        "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree"};

    private static String run(String... steps) throws Exception {
        String[] args = new String[OPEN.length + 1 + steps.length];
        args[0] = J01Data.copy("model");
        System.arraycopy(OPEN, 0, args, 1, OPEN.length);
        System.arraycopy(steps, 0, args, 1 + OPEN.length, steps.length);
        return Launcher.run(args);
    }

    @Test
    void opensOnThePresetRateSchemeAndAsksForTheView() throws Exception {
        String out = run();
        assertTrue(out.contains("pageCache.put: sysnodeid = " + J01Data.id("bcm_entitymembertree", "RatePreset")), out);
        assertTrue(out.contains(ASK), out);
    }
}
