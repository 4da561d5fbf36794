package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.config.ConfigEditPlugin;

/** J6 parameter action first driven in round 9: CM006 (dynamic calculation) saved "yes" makes the model's dimensions dynamic (round 8's can't). */
class J06ConfigR9Test {
    @Test
    void j06Cm006SwitchedOnComputesTheModelsDimensionsAndParentsDynamically() throws Exception {
        // j01r9/cm006.json: the CM006 record's model as the record the page casts it to (the shared data holds a bare id)
        String data = J01Data.copyWithExtra("/j01r9/cm006.json");
        long cm006 = J01Data.id("bcm_configsetting", "CM006");
        String out = Launcher.run(data, "form", "bcm_configsetting", ConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "pk:" + cm006, "set:config=1", "op:save");
        assertTrue(out.endsWith("operation: save bcm_configsetting " + cm006 + "\n"), out);
        JSONObject store = J01Data.store(data);
        Map<String, Boolean> dynamic = new HashMap<>();
        store.getJSONArray("bcm_dimension").forEach(d -> dynamic.put(((JSONObject) d).getString("number"), ((JSONObject) d).getBooleanValue("isexcdycompute")));
        // entity, year, period, scenario and currency stay stored
        assertEquals("true true false false", dynamic.get("Account") + " " + dynamic.get("Process") + " " + dynamic.get("Entity") + " " + dynamic.get("Currency"));
        Map<String, String> storage = new HashMap<>();
        store.getJSONArray("bcm_accountmembertree").forEach(m -> storage.put(((JSONObject) m).getString("number"), ((JSONObject) m).getString("storagetype")));
        // R1003 (stored, 2) sums its leaves and is now computed (5); the leaf Cash and the label BS keep theirs
        assertEquals("5 4 1", storage.get("R1003") + " " + storage.get("Cash") + " " + storage.get("BS"));
    }
}
