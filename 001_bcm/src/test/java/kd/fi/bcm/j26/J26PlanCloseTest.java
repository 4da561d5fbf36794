/*
 * Renames the first screening plan of model 1, closes the page, and answers Yes to the question
 * that changes will not be saved. It then checks the close sequence and that the stored plan keeps
 * its name.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.DataScreenPlanPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26: the screening plans closed over a typed change (page and data as J26DataScreenPlanNewRowTest, j26/j26-plans.json). */
class J26PlanCloseTest {

    @Test
    void closingOverAChangeAsksAndYesClosesWithoutSaving() throws Exception {
        String data = J26Data.copy("j26-plans.json");
        String out = J26Data.form("bcm_datacollectplan", DataScreenPlanPlugin.class, data, "param:model={\"id\":1}",
                "set:entryentity.planname[0]=Renamed", "close", "confirm:close=Yes");
        // the close is held for the question; Yes marks the page closed by the user and closes it
        assertTrue(out.endsWith("setValue: planname[0] = Renamed\npageCache.put: ischange = true\nshowConfirm: 修改不会保存，确认关闭窗口。 [close]\n"
                + "pageCache.remove: rowcount\npageCache.put: close = close\n"), out);
        // The stored first plan is still named Mine, so Yes closed the page without saving the
        // rename.
        assertEquals("Mine", J26Data.read(data).getJSONArray("bcm_datacollectplan").getJSONObject(0).getString("planname"));
    }
}
