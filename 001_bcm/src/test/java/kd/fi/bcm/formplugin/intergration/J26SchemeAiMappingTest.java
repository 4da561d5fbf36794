/*
 * Opens the AI mapping form for scheme 7 on model 1, changes both options, saves, and then reads
 * back the stored settings. The opening values, including the stored distance 0.6, come from
 * j26-scheme.json. Each option is stored as its own row, keyed by option id and scheme.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeAiMappingPlugin;

/** J26: the AI mapping settings of an integration scheme, shown on open and saved by btn_save. */
class J26SchemeAiMappingTest {

    @Test
    void showsTheSchemeAndItsDistanceThenSavesBothOptions() throws Exception {
        String data = J26Data.copy("j26-scheme.json");
        String out = J26Data.form("bcm_isschemeaimapping", ISSchemeAiMappingPlugin.class, data,
                "param:schemeId=7", "param:KEY_MODEL_ID=1", "set:distance=0.8", "set:algorithms=2", "click:btn_save");
        assertTrue(out.contains("setValue: schemenumber = S01\nsetValue: schemename = GL scheme\nsetValue: distance = 0.6\n"), out);
        JSONArray settings = J26Data.read(data).getJSONArray("bcm_aimappingsetting");
        assertEquals(2, settings.size(), out);
        JSONObject distance = settings.getJSONObject(0);
        assertEquals("0.8", distance.getString("value"));
        JSONObject algorithm = settings.getJSONObject(1);
        // Row 1 is the algorithm option, with option id 32, and it holds the value 2 set before
        // the save.
        assertEquals(32L, algorithm.getLongValue("optionid"));
        assertEquals("2", algorithm.getString("value"));
        assertEquals(7L, algorithm.getLongValue("scheme"));
    }
}
