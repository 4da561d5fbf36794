/*
 * Exercises the equity-elimination fetch-order form through the J26Data helpers, which copy a
 * fixture, run the form on it and read the stored data back. Rows are added with the add-all
 * button and saved with OK. The stored bcm_datafetchorderentity rows are then checked for
 * template, order and model.
 */
package kd.fi.bcm.formplugin.papertemplate.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;

/** J27: the fetch order of the equity-elimination paper templates of a model, filled with "add all" and saved by OK. */
class J27InvSetOrderTest {

    @Test
    void addsOneTemplatePerGroupAndSavesTheirOrder() throws Exception {
        String data = J26Data.copy("j27-papertemplate.json");
        String out = J26Data.form("bcm_invsetorder", InvSetOrderPlugin.class, data,
                "param:KEY_MODEL_ID=\"1\"", "click:addallb", "click:btnok");
        // 202 is a later version of the group of 201: only the first of a group is offered
        assertTrue(out.contains("setValue: mid1[0] = 201\n") && out.contains("setValue: mid1[1] = 203\n") && !out.contains("= 202"), out);
        JSONArray saved = J26Data.read(data).getJSONArray("bcm_datafetchorderentity");
        Map<String, Integer> order = new TreeMap<>();
        // Rows are keyed by template in a sorted map so the check ignores stored order; every row
        // must also carry model 1.
        for (int i = 0; i < saved.size(); i++) {
            JSONObject o = saved.getJSONObject(i);
            order.put(o.getString("template"), o.getInteger("setorder"));
            assertEquals("1", o.getString("model"));
        }
        // setorder follows row position after add all: 201, the first row, gets 1 and 203, the
        // second, gets 2.
        assertEquals("{201=1, 203=2}", order.toString(), out);
    }

    @Test
    void anOrderSavedThenClearedAndSavedAgainIsCleared() throws Exception {
        String data = J26Data.copy("j27-papertemplate.json");
        // Saving, then removing every row with delallb and saving again must leave no stored
        // order; a missing array and an empty one are both accepted.
        String out = J26Data.form("bcm_invsetorder", InvSetOrderPlugin.class, data,
                "param:KEY_MODEL_ID=\"1\"", "click:addallb", "click:btnok", "click:delallb", "click:btnok");
        JSONArray saved = J26Data.read(data).getJSONArray("bcm_datafetchorderentity");
        assertTrue(saved == null || saved.isEmpty(), out);
    }
}
