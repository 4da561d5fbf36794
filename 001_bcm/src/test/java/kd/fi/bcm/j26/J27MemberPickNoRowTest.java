/*
 * Opens the member picker with its entity, model and dimension params, runs its shown event, sets
 * the tree entry row to 9 and clicks OK. The whole host output is compared, so the only actions
 * allowed are the return field cache put and the close. Any data handed back would fail the test.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.sheet.SingleMemberF7ExtDimPlugin;

/** J27: the split forms' member picker (data as J27SingleMemberF7ExtDimTest, j26/j27-members.json) closed on OK with no member row focused. */
class J27MemberPickNoRowTest {

    @Test
    void okWithNoMemberRowClosesReturningNothing() throws Exception {
        assertEquals("pageCache.put: returnfields = id,number,name,dpropertyid1,dpropertyid1name\nclose: bcm_singlememberf7\n",
                J26Data.form("bcm_singlememberf7", SingleMemberF7ExtDimPlugin.class, J26Data.copy("j27-members.json"), "param:memberentity=bcm_entitymembertree",
                        "param:KEY_MODEL_ID=1", "param:dimensionId=2", "closes:shown", "row:treeentryentity=9", "click:btnok"));
    }
}
