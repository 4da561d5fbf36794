package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.config.ConfigEditPlugin;

/** J6 parameter actions first driven in round 8: the scenario of CM034 picked among the model's own scenarios; CM048 locked once a member has its own balance direction;
 * CM044 switched on confirms the submitted merge checks. */
class J06ConfigR8Test {
    @Test
    void j06TheScenarioOfCm034IsPickedAmongTheModelsScenariosBelowTheRoot() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "pk:" + J01Data.id("bcm_configsetting", "CM034"), "field:scenario=bcm_scenemembertree", "set:config=1", "f7:scenario");
        assertTrue(out.endsWith("setVisible: [scenario] = true\nf7: scenario bcm_scenemembertree {} [] [model.id = 7101 and (number != Scenario)]\n"), out);
    }

    @Test
    void j06Cm048IsLockedOnceAMemberOfTheModelHasItsOwnBalanceDirection() throws Exception {
        // j01r8/bal.json: the change type EOP with balance direction 1
        String out = Launcher.run(J01Data.copyWithExtra("/j01r8/bal.json"), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + J01Data.id("bcm_configsetting", "CM048"));
        assertTrue(out.endsWith("setEnable: [config] = false\n"), out);
        String free = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + J01Data.id("bcm_configsetting", "CM048"));
        assertFalse(free.contains("setEnable: [config] = false"), free);
    }

    @Test
    void j06Cm044SwitchedOnConfirmsTheChecksOfTheSubmittedMergeFlows() throws Exception {
        // j01r8/merge.json: merge controls of the model, 8801 submitted (flow C), 8802 not (flow A), both checks B
        String data = J01Data.copyWithExtra("/j01r8/merge.json");
        String out = Launcher.run(data, "form", "bcm_configsetting", ConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "pk:" + J01Data.id("bcm_configsetting", "CM044"), "set:config=1", "op:save");
        assertTrue(out.endsWith("operation: save bcm_configsetting " + J01Data.id("bcm_configsetting", "CM044") + "\n"), out);
        JSONArray controls = J01Data.store(data).getJSONArray("bcm_mergecontrol");
        assertEquals("8801 C, 8802 B", controls.getJSONObject(0).getLongValue("id") + " " + controls.getJSONObject(0).getString("checkstatus") + ", "
                + controls.getJSONObject(1).getLongValue("id") + " " + controls.getJSONObject(1).getString("checkstatus"));
    }
}
