/*
 * Creates a user-defined dimension on the dimension form by entering its number, name and short
 * number, then confirming and saving. It reads the new row back to check the member model, the
 * mapped field and the status that were stored with it.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.selfdefine.CreateDynDimensionPlugin;

/** J2: a user-defined dimension added to the model from the dimension page (confirm runs the save). */
class J02CreateDimensionTest {
    @Test
    void newDimensionIsSavedAsAUserDefinedOne() throws Exception {
        // The entries come before bar_confirm, and the save step runs last, so the saved row
        // carries all three values.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_dimension", CreateDynDimensionPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "set:number=Customer", "set:name=客户", "set:shortnumber=CC", "click:bar_confirm", "op:save");
        assertTrue(out.contains("operation: save bcm_dimension"), out);
        // The filter uses both model 7101 and number Customer, so a Customer dimension belonging
        // to another model cannot be the row that is read.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel,fieldmapped,dseq,status",
                new QFilter[] {new QFilter("model", "=", 7101L), new QFilter("number", "=", "Customer")});
        // The new dimension is expected to keep its members in the user-defined member tree, in
        // mapped column dim1, with status C.
        assertEquals("bcm_userdefinedmembertree", dim.getString("membermodel"));
        assertEquals("dim1", dim.getString("fieldmapped"));
        assertEquals("C", dim.getString("status"));
    }
}
