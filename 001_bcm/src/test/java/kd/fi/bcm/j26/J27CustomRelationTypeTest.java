/*
 * Saves the relation search settings twice on one store. First UD2, which has no name, is switched
 * on without a name, and the save is refused. Then the same switch is made with a name typed, and
 * the save succeeds. The checks read the saved types back by their fixed positions in
 * bcm_invrelatype.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvrelationSearchSetPlugin;

/** J27: custom relation types turned on in the relation search settings (data j26/j27-relationset.json: UD1 Custom A, UD2 without name). */
class J27CustomRelationTypeTest {

    @Test
    void aCustomTypeTurnedOnNeedsANameAndIsSavedOnWithTheNameTyped() throws Exception {
        // Both forms share this store. The refused save must leave it unchanged for the second
        // form to start from the same types.
        String data = J26Data.copy("j27-relationset.json");
        // Row 1 is UD2. The trace shows its status being set just before the error, so the refusal
        // comes at save time, not when the box is ticked.
        String refused = J26Data.form("bcm_invrelation_set", InvrelationSearchSetPlugin.class, data, "field:model=bcm_model",
                "set:relationdefine.status[1]=true", "item:btn_save");
        assertTrue(refused.endsWith("setValue: status[1] = true\nshowErrorNotification: 启用自定义持股类型请填写名称。\n"), refused);
        // Binding typename as locale makes the typed name be stored as a locale object, which is
        // read back below as {"_locale":"Custom B"}.
        String saved = J26Data.form("bcm_invrelation_set", InvrelationSearchSetPlugin.class, data, "field:model=bcm_model",
                "field:relationdefine.typename=locale", "set:relationdefine.status[1]=true", "set:relationdefine.typename[1]=Custom B", "item:btn_save");
        assertTrue(saved.endsWith("showSuccessNotification: 保存成功。\n"), saved);
        // The checks use fixed indexes: 6 for UD2, 1 for the built-in Direct and 5 for UD1.
        // Reordering the data file would break them.
        JSONArray types = J26Data.read(data).getJSONArray("bcm_invrelatype");
        // UD2 on under its new name; the built-in Direct (not ticked) and UD1 stay off
        assertEquals("UD2 {\"_locale\":\"Custom B\"} true", types.getJSONObject(6).getString("number") + " " + types.getJSONObject(6).getString("name") + " "
                + types.getJSONObject(6).get("status"));
        assertEquals("false false", types.getJSONObject(1).get("status") + " " + types.getJSONObject(5).get("status"));
    }
}
