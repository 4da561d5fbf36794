/*
 * Runs the data collection screening plan form over its own copy of the plan data, then checks two
 * things: the log of UI calls the run returns and the plan data file afterwards. The steps run in
 * the order given. They open the form for model 1, focus entry row 0, close the status dialog with
 * the choices 1 and 3, and click OK. So the status line for row 0 first shows the stored label,
 * and later shows the labels of the dialog's choice.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;


/** J26: data collection screening plans list the user's own and the model's public plans; OK saves the user's rows and returns. */
class J26DataScreenPlanTest {

    @Test
    void listsOwnAndPublicPlansOnlyAndSavesAChangedStatus() throws Exception {
        String data = J26Data.copy("j26-plans.json");
        String out = J26Data.form("bcm_datacollectplan", DataScreenPlanPlugin.class, data,
                "param:model={\"id\":1}", "row:entryentity=0", "closed:execstatus=[1,3]", "click:btn_ok");
        assertTrue(out.contains("setValue: planname[0] = Mine\nsetValue: execstatus[0] = 执行中;\n"), out);
        assertTrue(out.contains("setValue: planname[1] = Public\n"), out);
        assertFalse(out.contains("Other's private"), out);
        // the status dialog's choice goes to the focused row, then OK saves it
        assertTrue(out.contains("setValue: execstatus[0] = 未执行;已完成;\n"), out);
        assertTrue(out.endsWith("returnDataToParent: true\npageCache.put: save = save\n"), out);
        // The dialog's choice is stored on the user's plan as the raw JSON array text "[1,3]". On
        // the form it appears as the joined labels asserted above.
        assertEquals("[1,3]", J26Data.read(data).getJSONArray("bcm_datacollectplan").getJSONObject(0).getString("execstatus"));
    }
}
