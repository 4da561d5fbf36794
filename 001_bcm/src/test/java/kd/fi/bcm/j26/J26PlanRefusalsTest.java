/*
 * Clicks OK twice on a third screening plan row of the same data. First the row is named Empty
 * with no condition, refused because organisation, template class, template and execute status may
 * not all be empty. Then it has execute status 3 but no name, refused for the missing name.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.DataScreenPlanPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26: a new screening plan row refused (page and data as J26DataScreenPlanNewRowTest, j26/j26-plans.json). */
class J26PlanRefusalsTest {

    @Test
    void aNewPlanNeedsANameAndAtLeastOneCondition() throws Exception {
        String data = J26Data.copy("j26-plans.json");
        String noCondition = J26Data.form("bcm_datacollectplan", DataScreenPlanPlugin.class, data, "param:model={\"id\":1}",
                "set:entryentity.planname[2]=Empty", "row:entryentity=2", "click:btn_ok");
        assertTrue(noCondition.endsWith("showErrorNotification: 组织、模板分类、模板和执行状态不能全为空。\n"), noCondition);
        // rows:entryentity=3 gives the third row without a name, while execstatus 3 lets the
        // condition check pass.
        String noName = J26Data.form("bcm_datacollectplan", DataScreenPlanPlugin.class, data, "param:model={\"id\":1}",
                "rows:entryentity=3", "row:entryentity=2", "closed:execstatus=[3]", "click:btn_ok");
        assertTrue(noName.endsWith("showErrorNotification: 方案名称不能为空。\n"), noName);
        // Both refusals ran on the same copy, and it still holds three plans, so neither wrote
        // anything.
        assertEquals(3, J26Data.read(data).getJSONArray("bcm_datacollectplan").size());
    }
}
