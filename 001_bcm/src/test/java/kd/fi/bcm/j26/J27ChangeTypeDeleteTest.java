/*
 * Two deletions of change types from the list of model 1, each on its own copy of the shared
 * change-type file plus a different extra file. One deletes a type that only a paper template
 * uses, and the delete is refused. The other deletes an unused own type and goes through to the
 * delete operation.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvChangeTypeListPlugin;

/**
 * J27: deleting a change type from the list of model 1 (j26/j27-changetypes.json; j26/changetypeuse.json: U03 a relation type of paper template PT09).
 * Deleting an own change type nothing uses from the list of model 1 (j26/j27-changetypes.json; j26/unusedtype.json: U04).
 */
class J27ChangeTypeDeleteTest {

    @Test
    void aTypeOnlyAPaperTemplateUsesIsNotDeleted() throws Exception {
        String data = J26Data.copy("j27-changetypes.json", "j26/changetypeuse.json");
        // No op: step follows the click here. The refusal is a confirm dialog that ends the trace,
        // so no delete operation runs.
        String used = J26Data.form("bcm_invchangetype", InvChangeTypeListPlugin.class, data, "param:model=1",
                "select:billlistap=bcm_invchangetype:97", "item:bar_del");
        // the paper template's use alone refuses it: no organisation uses U03
        assertTrue(used.endsWith("showConfirm: 删除失败。\n"), used);
    }

    @Test
    void anOwnTypeNothingUsesIsDeleted() throws Exception {
        String data = J26Data.copy("j27-changetypes.json", "j26/unusedtype.json");
        // op:delete lets the list's delete operation run after the click. The trace then records
        // it with the selected id, 98.
        String out = J26Data.form("bcm_invchangetype", InvChangeTypeListPlugin.class, data, "param:model=1",
                "select:billlistap=bcm_invchangetype:98", "item:bar_del", "op:delete");
        assertTrue(out.contains("operation: delete bcm_invchangetype [98]\n"), out);
        // The ids left, in store order, show that only 98 was removed and every other type kept
        // its place.
        assertEquals("[91, 92, 93, 94, 95, 96]", J26Data.read(data).getJSONArray("bcm_invchangetype").stream()
                .map(r -> ((JSONObject) r).get("id")).collect(Collectors.toList()).toString());
    }
}
