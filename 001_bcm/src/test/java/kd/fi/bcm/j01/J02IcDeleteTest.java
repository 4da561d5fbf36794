/*
 * Checks that deleting intercompany members is refused as a whole when one of the ticked members
 * is preset. ICX stays in both bcm_icmembertree and bcm_intercompanymember.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.ICEntityDisplayList;

/** J2: a preset intercompany member ticked beside another stops the delete; neither is removed. */
class J02IcDeleteTest {
    /**
     * The Currency click comes before InternalCompany so the list is switched to the intercompany
     * dimension. ICX (9751) and ICNone are ticked together, and the delete confirm is answered
     * Yes.
     */
    @Test
    void aPresetMemberAmongTheTickedStopsTheDelete() throws Exception {
        // j01/ic.json: ICX (9751) as J02DimensionListTest deletes it; ICNone is preset
        String out = Launcher.run(J01Data.copyWithExtra("/j01/ic.json"), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency"),
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"),
                "select:billlistap=bcm_icmembertree:9751," + J01Data.id("bcm_icmembertree", "ICNone"),
                "item:baritemdel", "closed:delete_close=enum:kd.bos.form.MessageBoxResult.Yes");
        // The error must be the last output, so no delete follows the Yes.
        assertTrue(out.endsWith("showErrorNotification: 不可删除预置成员。\n"), out);
        // Both ticked members are still in bcm_icmembertree, so not even the non-preset ICX was
        // removed.
        assertEquals(2, QueryServiceHelper.query("bcm_icmembertree", "id", new QFilter("number", "in", new String[] {"ICX", "ICNone"}).toArray()).size());
        // ICX's row in bcm_intercompanymember is also kept.
        assertEquals(1, QueryServiceHelper.query("bcm_intercompanymember", "id", new QFilter("number", "=", "ICX").toArray()).size());
    }
}
