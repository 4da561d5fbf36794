/*
 * Opens the settings twice on the same data: first it saves with every relation type off, then
 * with directeown switched on. Afterwards it reads back the stored types and parameters.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J27: relation search settings open on the user's model with the default flags and its custom relation types; saving needs
 * one relation type on, then keeps the types' status and the search parameters of the model.
 */
class J27InvRelationSetTest {

    @Test
    void refusesToSaveWithNoRelationTypeOnAndSavesWithDirectHolding() throws Exception {
        String data = J26Data.copy("j27-relationset.json");
        // There is no set step, so the form's defaults are saved as they are, with every type off.
        String refused = J26Data.form("bcm_invrelation_set", InvrelationSearchSetPlugin.class, data, "field:model=bcm_model", "item:btn_save");
        // Model 1 and accuracy 2 are set when the form opens, and directeown starts as false.
        assertTrue(refused.contains("setValue: model = 1\nsetValue: directeown = false\n") && refused.contains("setValue: accuracy = 2\n"), refused);
        // only the types after the five built-in ones are listed, in their order
        assertTrue(refused.contains("setValue: typenumber[0] = UD1\nsetValue: typename[0] = Custom A\nsetValue: status[0] = false\n"
                + "setValue: typenumber[1] = UD2\n"), refused);
        assertTrue(refused.endsWith("showTipNotification: 不允许全空，至少需勾选1项\n"), refused);
        // The refused save stores no search parameters at all.
        assertEquals(null, J26Data.read(data).get("bcm_invrelationset"));

        String saved = J26Data.form("bcm_invrelation_set", InvrelationSearchSetPlugin.class, data, "field:model=bcm_model", "set:directeown=true", "item:btn_save");
        assertTrue(saved.endsWith("showSuccessNotification: 保存成功。\n"), saved);
        JSONObject store = J26Data.read(data);
        JSONArray types = store.getJSONArray("bcm_invrelatype");
        // Type number 2 is the second stored type, and switching directeown on saves its status as
        // true.
        assertEquals("2", types.getJSONObject(1).getString("number"));
        assertTrue(types.getJSONObject(1).getBooleanValue("status"), saved);
        JSONObject params = store.getJSONArray("bcm_invrelationset").getJSONObject(0);
        assertEquals(1L, params.getLongValue("model"));
        assertTrue(params.getBooleanValue("directeown"));
        // The parameters are saved for model 1, with the default accuracy 2 unchanged.
        assertEquals("2", params.getString("accuracy"));
    }
}
