/*
 * Types a plan name on the third row of the screening plan page for model 1, presses OK, and
 * checks the store. add fills row index 2, selects it, sets the execution status returned by the
 * closed picker to 3, and clicks btn_ok. A name held by another user's public plan is refused; any
 * other name is saved.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.DataScreenPlanPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26: a screening plan typed on a new row (data j26/j26-plans.json: user 1's plan Mine, user 2's public plan Public). */
class J26DataScreenPlanNewRowTest {

    private static String add(String data, String name) {
        return J26Data.form("bcm_datacollectplan", DataScreenPlanPlugin.class, data, "param:model={\"id\":1}",
                "set:entryentity.planname[2]=" + name, "row:entryentity=2", "closed:execstatus=[3]", "click:btn_ok");
    }

    @Test
    void aNewRowIsSavedAsTheUsersPlanUnlessItTakesAnotherPlansName() throws Exception {
        String data = J26Data.copy("j26-plans.json");
        String out = add(data, "Public");
        // a name held by another user's public plan: refused, nothing written
        assertTrue(out.endsWith("showErrorNotification: 方案名称: Public 已存在。\n"), out);
        // The store starts with three plans, so three afterwards proves the refused add wrote
        // none.
        assertEquals(3, J26Data.read(data).getJSONArray("bcm_datacollectplan").size());
        // A fresh page on the same store: this name saves, returns true to the parent and marks
        // the cache with save.
        assertTrue(add(data, "Closed ones").endsWith("returnDataToParent: true\npageCache.put: save = save\n"));
        JSONArray plans = J26Data.read(data).getJSONArray("bcm_datacollectplan");
        // The new plan is the fourth, at index 3. Its fields are joined so that one check covers
        // the localized name, creator 1, model 1, scope 0 and status [3].
        assertEquals(4, plans.size());
        // user 1's private plan of model 1, its status (已完成) kept by code
        assertEquals("{\"_locale\":\"Closed ones\"} 1 1 0 [3]", plans.getJSONObject(3).getString("planname") + " " + plans.getJSONObject(3).get("creator") + " "
                + plans.getJSONObject(3).get("model") + " " + plans.getJSONObject(3).get("scope") + " " + plans.getJSONObject(3).get("execstatus"));
    }
}
