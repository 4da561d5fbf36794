/*
 * Runs modify on the source model list of model 1, once with two rows ticked and once with none.
 * Both times the list tips that only one row may be chosen, and the operation is cancelled.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISNgModelListPlugin;

/** J26: two source models ticked for one modify (list and data as J26SchemeGuardsTest, j26/j26-ngmodels.json: models 5 and 6). */
class J26NgModelTwoRowsTest {

    @Test
    void modifyingTwoSourceModelsAtOnceIsRefused() throws Exception {
        String out = J26Data.form("bcm_isngmodel", ISNgModelListPlugin.class, J26Data.copy("j26-ngmodels.json"), "param:modelId=1",
                "select:billlistap=bcm_isngmodel:5,bcm_isngmodel:6", "op:modify");
        // The cancel line is the last output and follows the tip, so nothing of the modify runs
        // after the refusal.
        assertTrue(out.endsWith("showTipNotification: 只能选择一条数据。\noperation: modify cancelled\n"), out);
    }

    @Test
    void modifyingWithNoSourceModelTickedIsRefused() throws Exception {
        String out = J26Data.form("bcm_isngmodel", ISNgModelListPlugin.class, J26Data.copy("j26-ngmodels.json"), "param:modelId=1", "op:modify");
        assertTrue(out.endsWith("showTipNotification: 只能选择一条数据。\noperation: modify cancelled\n"), out);
    }
}
