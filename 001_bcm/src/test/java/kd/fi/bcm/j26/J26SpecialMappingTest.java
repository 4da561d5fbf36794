/*
 * Switches special mapping off for DI scheme 32, saves and answers Yes to the prompt about
 * deleting the special and member mappings, then checks the stored data: the switch is off, only
 * map 902 and single map 905 are left, and the table routes are gone.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DISchemeEditPlugin;

/** J26: a DI scheme's special mapping switched off (j26/dischemes.json: DI02; j26/special.json: its special and single maps, a table route). */
class J26SpecialMappingTest {

    @Test
    void switchingSpecialMappingOffAsksThenSavesAndDropsTheSpecialMapWithItsMembersAndTheTableRoutes() throws Exception {
        String data = J26Data.copy("j26/dischemes.json", "j26/special.json");
        // The switch is set before the save, so the prompt comes from the save, and the answer is
        // matched to it by its key specialmapping.
        String out = J26Data.form("bcm_discheme", DISchemeEditPlugin.class, data, "param:scheme=32", "param:KEY_MODEL_ID=1",
                "set:specialmappingable=false", "item:btn_save", "confirm:specialmapping=Yes");
        assertTrue(out.contains("showConfirm: 请选择是否删除方案特殊映射及成员映射? [specialmapping]\n"), out);
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n"), out);
        JSONObject store = J26Data.read(data);
        assertEquals(false, store.getJSONArray("bcm_isscheme").getJSONObject(0).getBoolean("specialmappingable"));
        // the special map (type 6) and its member map are gone, the single map stays; the scheme's table routes are cleared
        assertEquals("[902]", store.getJSONArray("bcm_isdimmap").stream().map(m -> ((JSONObject) m).get("id")).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals("[905]", store.getJSONArray("bcm_issinglemap").stream().map(m -> ((JSONObject) m).get("id")).collect(java.util.stream.Collectors.toList()).toString());
        assertTrue(store.getJSONArray("di_tableroute") == null || store.getJSONArray("di_tableroute").isEmpty(), store.toJSONString());
    }
}
