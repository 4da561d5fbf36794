/*
 * Saves a new scheme twice on the same data. The first number differs from the stored S01 only in
 * case, and the second is free. save sets source 71 and leaves the target and name to the form, so
 * the two runs share every step except the number.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeEditPlugin;

/**
 * J26: a new integration scheme: a ledger (NGACC) source sets the cloud target and the default name; saving refuses a
 * number the model already has, whatever its case.
 */
class J26SchemeEditTest {

    /**
     * The field steps give name a locale type and point istarg, issrc and isscheme at their
     * entities, and templatecatalog 5 comes in as a page parameter.
     */
    private static String save(String data, String number) {
        return J26Data.form("bcm_isscheme", ISSchemeEditPlugin.class, data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:templatecatalog={\"id\":\"5\"}", "field:name=locale", "field:istarg=bcm_isproduct",
                "field:issrc=bcm_isproduct", "field:isscheme=bcm_isscheme", "set:number=" + number, "set:issrc=71", "op:save");
    }

    @Test
    void savesANewSchemeWithItsDefaultTargetAndNameButNotATakenNumber() throws Exception {
        String data = J26Data.copy("j26-isscheme.json");
        String refused = save(data, "s01");
        assertTrue(refused.contains("showTipNotification: 存在相同编码的方案, 修改编码后重试。\n"), refused);
        // The refused save writes nothing, so the store still holds only the one scheme.
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_isscheme").size(), refused);

        String out = save(data, "S02");
        assertTrue(out.contains("setValue: istarg = 74\n") && out.contains("setValue: name = Ledger-Cloud\n"), out);
        JSONArray schemes = J26Data.read(data).getJSONArray("bcm_isscheme");
        assertEquals(2, schemes.size(), out);
        JSONObject saved = schemes.getJSONObject(1);
        // The save operation names the id the new row received, so the id is read back rather than
        // fixed.
        assertTrue(out.endsWith("operation: save bcm_isscheme " + saved.getLongValue("id") + "\n"), out);
        assertEquals("S02", saved.getString("number"));
        assertEquals("NG", saved.getJSONObject("istarg").getString("number"));
        assertEquals(5L, saved.getJSONObject("templatecatalog").getLongValue("id"));
    }
}
