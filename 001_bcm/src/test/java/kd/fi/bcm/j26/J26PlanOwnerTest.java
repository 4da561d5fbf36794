/*
 * Clicks OK on the screening plans of model 1 in two refused cases. The first adds a third row
 * named Mine like user 1's plan. The second has user 1's own plan handed to user 2, with nothing
 * added. In both cases the store keeps its three plans.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.DataScreenPlanPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26: screening plans saved over a name typed twice, or by a user owning none (data j26/j26-plans.json). */
class J26PlanOwnerTest {

    @Test
    void aNameTypedTwiceIsRefusedAndNothingWritten() throws Exception {
        String data = J26Data.copy("j26-plans.json");
        // Row 2 gets the name Mine and execute status 3, so the repeated name is the only fault
        // left for OK to find.
        String out = J26Data.form("bcm_datacollectplan", DataScreenPlanPlugin.class, data, "param:model={\"id\":1}",
                "set:entryentity.planname[2]=Mine", "row:entryentity=2", "closed:execstatus=[3]", "click:btn_ok");
        // The refusal names the repeated plan name, Mine, before saying it is a duplicate.
        assertTrue(out.endsWith("showErrorNotification: Mine方案名称重复。\n"), out);
        assertEquals(3, J26Data.read(data).getJSONArray("bcm_datacollectplan").size());
    }

    @Test
    void aUserOwningNoPlanAndAddingNoneIsToldHeMayOnlyChangeHisOwn() throws Exception {
        // plan 81 made user 2's: user 1 sees only the public plan
        String data = J26Data.copy("j26-plans.json", "j26/plans-none-own.json");
        String out = J26Data.form("bcm_datacollectplan", DataScreenPlanPlugin.class, data, "param:model={\"id\":1}", "click:btn_ok");
        // User 1 sees only the public plan and adds none, so OK ends at the tip that only one's
        // own plans may be changed.
        assertTrue(out.endsWith("showTipNotification: 只能修改自己创建的方案。\n"), out);
        assertEquals(3, J26Data.read(data).getJSONArray("bcm_datacollectplan").size());
    }
}
