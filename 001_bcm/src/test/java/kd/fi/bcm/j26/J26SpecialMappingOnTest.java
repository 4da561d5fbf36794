/*
 * Switches special mapping on for DI scheme 32, saves and answers its prompt, first No and then
 * Yes on the same data. No must reset the switch and leave the scheme and its one table route as
 * stored; Yes must save the switch on and clear the table routes.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DISchemeEditPlugin;

/** J26: special mapping switched on for DI scheme DI02, which holds a table route (j26/dischemes.json; j26/tableroute.json). */
class J26SpecialMappingOnTest {

    private static String switchOn(String data, String answer) {
        return J26Data.form("bcm_discheme", DISchemeEditPlugin.class, data, "param:scheme=32", "param:KEY_MODEL_ID=1",
                "set:specialmappingable=true", "item:btn_save", "confirm:mapping=" + answer);
    }

    @Test
    void switchingSpecialMappingOnAsksNoKeepsItOffYesSavesItAndClearsTheTableRoutes() throws Exception {
        String data = J26Data.copy("j26/dischemes.json", "j26/tableroute.json");
        // The No run goes first so that the Yes run starts from the unchanged store.
        String no = switchOn(data, "No");
        assertTrue(no.contains("showConfirm: 请选择是否开启特殊映射开关? [mapping]\nsetValue: specialmappingable = 0\n") && !no.contains("保存成功"), no);
        JSONObject store = J26Data.read(data);
        assertEquals(false, store.getJSONArray("bcm_isscheme").getJSONObject(0).getBoolean("specialmappingable"));
        assertEquals(1, store.getJSONArray("di_tableroute").size());
        String yes = switchOn(data, "Yes");
        assertTrue(yes.contains("showConfirm: 请选择是否开启特殊映射开关? [mapping]\n") && yes.contains("showSuccessNotification: 保存成功。\n"), yes);
        store = J26Data.read(data);
        assertEquals(true, store.getJSONArray("bcm_isscheme").getJSONObject(0).getBoolean("specialmappingable"));
        // A missing route list counts as cleared, as does an empty one.
        assertTrue(store.getJSONArray("di_tableroute") == null || store.getJSONArray("di_tableroute").isEmpty(), store.toJSONString());
    }
}
