/*
 * Opens the push form with a model id of zero and checks that the model key is cached as null, a
 * tip says no model can be used, and the model field is never set.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.EADataPushBillPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26: the push page opened from the menu (modelIdCust 0) by a user with no model saved or chosen (data j26/push.json). */
class J26PushNoModelTest {

    @Test
    void theUserIsToldNoModelCanBeUsed() throws Exception {
        // The parameter is passed as a new Integer rather than a plain value, so the form receives
        // an Integer zero.
        String out = J26Data.form("bcm_ea_datapushbill", EADataPushBillPlugin.class, J26Data.copy("j26/push.json"),
                "param:modelIdCust=new:java.lang.Integer(\"0\")");
        assertTrue(out.startsWith("pageCache.put: KEY_MODEL_ID = null\nshowTipNotification: 没有体系可以使用。\n"), out);
        assertFalse(out.contains("setValue: model ="), out);
    }
}
