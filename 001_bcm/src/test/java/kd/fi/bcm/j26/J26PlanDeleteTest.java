/*
 * Runs OK on the screening plan entry of model 1 twice: once after deleting row 0, user 1's plan
 * Mine, and once with user 1's plan stored under model 0, which the entry does not list. Each time
 * it reads the stored ids back to see which plans the save removed.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.DataScreenPlanPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26: a screening plan's row removed and the plans saved (data j26/j26-plans.json: user 1's plan Mine 81, user 2's public plan Public 82). */
class J26PlanDeleteTest {

    @Test
    void theUsersPlanWhoseRowWasRemovedIsDeletedOnOk() throws Exception {
        String data = J26Data.copy("j26-plans.json");
        // Row 0 is selected before deleteentry so that the delete takes Mine.
        String out = J26Data.form("bcm_datacollectplan", DataScreenPlanPlugin.class, data, "param:model={\"id\":1}",
                "row:entryentity=0", "op:deleteentry@entryentity", "click:btn_ok");
        // The parent receives true and save is cached, the same ending the model 0 case expects.
        assertTrue(out.endsWith("returnDataToParent: true\npageCache.put: save = save\n"), out);
        // Mine is gone; the other user's plans stay
        assertEquals("[82, 83]", J26Data.read(data).getJSONArray("bcm_datacollectplan").stream()
                .map(r -> ((com.alibaba.fastjson.JSONObject) r).getLong("id")).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    void theUsersPlanOfModelZeroWhichTheEntryDoesNotShowStaysOnOk() throws Exception {
        // j26/plans-model0.json: user 1's plan Shared 84 stored under model 0
        String data = J26Data.copy("j26-plans.json", "j26/plans-model0.json");
        // No row is touched here, so OK alone must not delete plan 84 just because the entry does
        // not show it.
        String out = J26Data.form("bcm_datacollectplan", DataScreenPlanPlugin.class, data, "param:model={\"id\":1}", "click:btn_ok");
        assertTrue(out.endsWith("returnDataToParent: true\npageCache.put: save = save\n"), out);
        // All four ids survive, 84 included, so the save left the model 0 plan alone.
        assertEquals("[81, 82, 83, 84]", J26Data.read(data).getJSONArray("bcm_datacollectplan").stream()
                .map(r -> ((com.alibaba.fastjson.JSONObject) r).getLong("id")).collect(java.util.stream.Collectors.toList()).toString());
    }
}
