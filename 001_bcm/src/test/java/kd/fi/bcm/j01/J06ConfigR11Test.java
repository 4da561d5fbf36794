package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.config.ConfigEditPlugin;

/** J6 parameter CM031 (original currency) switched on: the model gets its Currency!OC member. */
class J06ConfigR11Test {
    @Test
    void j06Cm031SwitchedOnAddsTheOriginalCurrencyMember() throws Exception {
        // j01r11/cm031.json: the CM031 record's model as the record the page casts it to
        String data = J01Data.copyWithExtra("/j01r11/cm031.json");
        long cm031 = J01Data.id("bcm_configsetting", "CM031");
        String out = Launcher.run(data, "form", "bcm_configsetting", ConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "pk:" + cm031, "set:config=1", "op:save");
        assertTrue(out.endsWith("operation: save bcm_configsetting " + cm031 + "\n"), out);
        JSONObject oc = null;
        for (Object m : J01Data.store(data).getJSONArray("bcm_currencymembertree")) {
            oc = "OC".equals(((JSONObject) m).getString("number")) ? (JSONObject) m : oc;
        }
        assertTrue(oc != null, out);
        assertEquals("Currency!OC 7360877437104294", oc.getString("longnumber") + " " + oc.get("parent"), out);
    }
}
