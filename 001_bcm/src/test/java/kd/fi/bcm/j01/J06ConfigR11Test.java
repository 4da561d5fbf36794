package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.config.ConfigEditPlugin;

/** J6 parameter CM031 (original currency) switched on: the model gets its Currency!OC member. CM006 is locked off while the model's OLAP
 * server has no dynamic computing (round 10's can't; stand-in fcd563a2). */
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

    @Test
    void j06Cm006IsLockedOffWhileTheModelsOlapServerHasNoDynamicComputing() throws Exception {
        // j01r11/nodynamic.json: cube M1's server without dynamic computing
        String out = Launcher.run(J01Data.copyWithExtra("/j01r11/nodynamic.json"), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + J01Data.id("bcm_configsetting", "CM006"));
        assertTrue(out.contains("setValue: config = 0\nsetEnable: [config, configtext, btnsave] = false\n"
                + "showTipNotification: 当前体系关联的OLAP服务没有配置动态计算，请联系系统管理员。\n"), out);
    }
}
