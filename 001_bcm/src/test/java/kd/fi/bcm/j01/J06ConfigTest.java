/*
 * Exercises ConfigEditPlugin on single parameters picked by number, each on a fresh copy of model
 * 7101's data, sometimes extended with a JSON file of extra records. Opening a parameter can hide,
 * lock or reset fields depending on the model's data. Saving certain parameters changes other
 * entities of the model, which the tests read back through J01Data.store. Transcript assertions
 * fix both the order of page actions and the final stored values.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.config.ConfigEditPlugin;

/**
 * J6: a back-end parameter (its list page opened with isBackParam) is typed as text, 是 saved as 1.
 * <p>
 * J6 parameter actions: the scenario of CM034 picked among the model's own scenarios; CM048 locked once a member has its own balance direction;
 * CM044 switched on confirms the submitted merge checks.
 * <p>
 * J6 parameter action: CM006 (dynamic calculation) saved "yes" makes the model's dimensions dynamic.
 * <p>
 * J6 parameter CM031 (original currency) switched on: the model gets its Currency!OC member. CM006 is locked off while the model's OLAP
 * server has no dynamic computing.
 */
class J06ConfigTest {
    @Test
    void j06ABackEndParameterTypedAsYesIsSavedSwitchedOn() throws Exception {
        long id = J01Data.id("bcm_configsetting", "CM001");
        // parentparam marks the page as opened from a back-end parameter list, which puts the text
        // field configtext in charge.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "parentparam:isBackParam=\"true\"", "pk:" + id, "field:configtext=text", "set:configtext=是", "op:save");
        // On opening, the page writes 否 into configtext and hides config; the typed 是 then saves
        // config as 1.
        assertTrue(out.contains("setValue: configtext = 否\nsetVisible: [config] = false\n"), out);
        assertTrue(out.contains("operation: save bcm_configsetting " + id), out);
        assertEquals("1", QueryServiceHelper.queryOne("bcm_configsetting", "config", new QFilter("id", "=", id).toArray()).getString("config"));
    }

    @Test
    void j06TheScenarioOfCm034IsPickedAmongTheModelsScenariosBelowTheRoot() throws Exception {
        // Switching config on shows the scenario field, and its F7 is filtered to model 7101's
        // scenarios other than the root member Scenario.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "pk:" + J01Data.id("bcm_configsetting", "CM034"), "field:scenario=bcm_scenemembertree", "set:config=1", "f7:scenario");
        assertTrue(out.endsWith("setVisible: [scenario] = true\nf7: scenario bcm_scenemembertree {} [] [model.id = 7101 and (number != Scenario)]\n"), out);
    }

    @Test
    void j06Cm048IsLockedOnceAMemberOfTheModelHasItsOwnBalanceDirection() throws Exception {
        // j01/bal.json: the change type EOP with balance direction 1
        String out = Launcher.run(J01Data.copyWithExtra("/j01/bal.json"), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + J01Data.id("bcm_configsetting", "CM048"));
        // With bal.json a member of the model has its own balance direction, so opening CM048
        // disables config as the last action.
        assertTrue(out.endsWith("setEnable: [config] = false\n"), out);
        // Without that file the same parameter opens with config left enabled.
        String free = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + J01Data.id("bcm_configsetting", "CM048"));
        assertFalse(free.contains("setEnable: [config] = false"), free);
    }

    @Test
    void j06Cm044SwitchedOnConfirmsTheChecksOfTheSubmittedMergeFlows() throws Exception {
        // j01/merge.json: merge controls of the model, 8801 submitted (flow C), 8802 not (flow A), both checks B
        String data = J01Data.copyWithExtra("/j01/merge.json");
        String out = Launcher.run(data, "form", "bcm_configsetting", ConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "pk:" + J01Data.id("bcm_configsetting", "CM044"), "set:config=1", "op:save");
        assertTrue(out.endsWith("operation: save bcm_configsetting " + J01Data.id("bcm_configsetting", "CM044") + "\n"), out);
        JSONArray controls = J01Data.store(data).getJSONArray("bcm_mergecontrol");
        // Of the two controls, only the submitted 8801 moves from B to its flow's C; 8802 keeps B.
        assertEquals("8801 C, 8802 B", controls.getJSONObject(0).getLongValue("id") + " " + controls.getJSONObject(0).getString("checkstatus") + ", "
                + controls.getJSONObject(1).getLongValue("id") + " " + controls.getJSONObject(1).getString("checkstatus"));
    }

    @Test
    void j06Cm006SwitchedOnComputesTheModelsDimensionsAndParentsDynamically() throws Exception {
        // j01/cm006.json: the CM006 record's model as the record the page casts it to (the shared data holds a bare id)
        String data = J01Data.copyWithExtra("/j01/cm006.json");
        long cm006 = J01Data.id("bcm_configsetting", "CM006");
        String out = Launcher.run(data, "form", "bcm_configsetting", ConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "pk:" + cm006, "set:config=1", "op:save");
        assertTrue(out.endsWith("operation: save bcm_configsetting " + cm006 + "\n"), out);
        JSONObject store = J01Data.store(data);
        // Collects each dimension's isexcdycompute flag by its number.
        Map<String, Boolean> dynamic = new HashMap<>();
        store.getJSONArray("bcm_dimension").forEach(d -> dynamic.put(((JSONObject) d).getString("number"), ((JSONObject) d).getBooleanValue("isexcdycompute")));
        // entity, year, period, scenario and currency stay stored
        assertEquals("true true false false", dynamic.get("Account") + " " + dynamic.get("Process") + " " + dynamic.get("Entity") + " " + dynamic.get("Currency"));
        // Maps account members to their storage types to see which ones the save changed.
        Map<String, String> storage = new HashMap<>();
        store.getJSONArray("bcm_accountmembertree").forEach(m -> storage.put(((JSONObject) m).getString("number"), ((JSONObject) m).getString("storagetype")));
        // R1003 (stored, 2) sums its leaves and is now computed (5); the leaf Cash and the label BS keep theirs
        assertEquals("5 4 1", storage.get("R1003") + " " + storage.get("Cash") + " " + storage.get("BS"));
    }

    @Test
    void j06Cm031SwitchedOnAddsTheOriginalCurrencyMember() throws Exception {
        // j01/cm031.json: the CM031 record's model as the record the page casts it to
        String data = J01Data.copyWithExtra("/j01/cm031.json");
        long cm031 = J01Data.id("bcm_configsetting", "CM031");
        String out = Launcher.run(data, "form", "bcm_configsetting", ConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "pk:" + cm031, "set:config=1", "op:save");
        assertTrue(out.endsWith("operation: save bcm_configsetting " + cm031 + "\n"), out);
        // oc ends as the last currency member numbered OC, or null if the tree has none.
        JSONObject oc = null;
        for (Object m : J01Data.store(data).getJSONArray("bcm_currencymembertree")) {
            oc = "OC".equals(((JSONObject) m).getString("number")) ? (JSONObject) m : oc;
        }
        assertTrue(oc != null, out);
        // The added member's long number places it under Currency, and its parent must hold the
        // expected id.
        assertEquals("Currency!OC 7360877437104294", oc.getString("longnumber") + " " + oc.get("parent"), out);
    }

    @Test
    void j06Cm006IsLockedOffWhileTheModelsOlapServerHasNoDynamicComputing() throws Exception {
        // j01/nodynamic.json: cube M1's server without dynamic computing
        String out = Launcher.run(J01Data.copyWithExtra("/j01/nodynamic.json"), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + J01Data.id("bcm_configsetting", "CM006"));
        // With nodynamic.json, opening CM006 sets config to 0, disables config, configtext and
        // btnsave, and then shows the tip, in that order.
        assertTrue(out.contains("setValue: config = 0\nsetEnable: [config, configtext, btnsave] = false\n"
                + "showTipNotification: 当前体系关联的OLAP服务没有配置动态计算，请联系系统管理员。\n"), out);
    }
}
