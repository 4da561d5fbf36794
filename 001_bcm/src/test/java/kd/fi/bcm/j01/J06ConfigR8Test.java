package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.config.ConfigEditPlugin;

/** J6 parameter actions first driven in round 8: the scenario of CM034 picked among the model's own scenarios. */
class J06ConfigR8Test {
    @Test
    void j06TheScenarioOfCm034IsPickedAmongTheModelsScenariosBelowTheRoot() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "pk:" + J01Data.id("bcm_configsetting", "CM034"), "field:scenario=bcm_scenemembertree", "set:config=1", "f7:scenario");
        assertTrue(out.endsWith("setVisible: [scenario] = true\nf7: scenario bcm_scenemembertree {} [] [model.id = 7101 and (number != Scenario)]\n"), out);
    }
}
