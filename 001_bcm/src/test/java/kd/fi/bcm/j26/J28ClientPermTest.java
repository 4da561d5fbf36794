/*
 * Checks getEPMPermMap on two models, a role holding one item and an administrator, and
 * getUserInfo, whose isAdmin depends on the model id sent. Both load the same permission fixture
 * first.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J28: the add-in asks the user's permission items on a model (getEPMPermMap; j26/addin-perm.json: on model 7 the user's role R1
 * holds ITEM_A only; on model 9 the user is a model administrator), and the user's own info.
 */
class J28ClientPermTest {

    /** The request as the add-in sends it (the model id host-sized: Long). */
    private static Map<String, Object> ask(long modelId, String... items) {
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", modelId);
        // The item names are passed as a list and may include an empty name.
        param.put("permItems", Arrays.asList(items));
        return param;
    }

    @Test
    void itemsFollowTheUsersRolesOnTheModelAndAnAdministratorHoldsThemAll() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/addin-perm.json"));
        // The empty item name gets no entry. ITEM_A is granted by the role (1) and ITEM_B is not
        // (0). Comparing parsed objects ignores key order.
        assertEquals(JSON.parse("{\"ITEM_A\":1,\"ITEM_B\":0}"), JSON.parse(J26Data.request("getEPMPermMap", ask(7L, "ITEM_A", "ITEM_B", ""))));
        // On model 9 the administrator holds both items.
        assertEquals(JSON.parse("{\"ITEM_A\":1,\"ITEM_B\":1}"), JSON.parse(J26Data.request("getEPMPermMap", ask(9L, "ITEM_A", "ITEM_B"))));
    }

    @Test
    void theUsersInfoSaysWhetherTheyAdministerTheModel() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/addin-perm.json"));
        // The param is the model id alone, as a Long; the same user is an administrator on 9 and
        // not on 7.
        JSONObject onOwn = JSON.parseObject(J26Data.request("getUserInfo", 9L));
        assertEquals("U1", onOwn.getString("number"));
        assertEquals("u1@example.com", onOwn.getString("email"));
        assertEquals(true, onOwn.getBoolean("isAdmin"));
        assertEquals(false, JSON.parseObject(J26Data.request("getUserInfo", 7L)).getBoolean("isAdmin"));
    }
}
