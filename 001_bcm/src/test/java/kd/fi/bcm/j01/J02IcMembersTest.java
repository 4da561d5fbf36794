/*
 * Runs the intercompany list with group ICG focused in the left tree and checks that a refresh
 * still lists that group's members.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.ICEntityDisplayList;

/** J2: refreshing the intercompany members keeps the list under the group focused in the left tree. */
class J02IcMembersTest {
    /**
     * Splitting on the cache line with limit -1 keeps empty trailing parts, so a length of 4 means
     * exactly three puts of 9961.
     */
    @Test
    void refreshKeepsTheFocusedGroupsMembers() throws Exception {
        // j01/icgroup.json: group ICG (9961) under InternalCompany, ICY (9963) under ICG
        String out = Launcher.run(J01Data.copyWithExtra("/j01/icgroup.json"), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "field:includesubordinates=boolean",
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"), "select:billlistap=bcm_icmembertree:9963", "nodeclick:treeleft=9961", "set:includesubordinates=false",
                "item:baritemrefresh", "list@billlistap:number");
        // the click, the subordinates switch and the refresh each apply the focused group again
        assertTrue(out.split("pageCache.put: LeftTreeFocusNodeId = 9961\n", -1).length == 4, out);
        // After the last put, the list shows the single row ICY (9963), the member under ICG, even
        // with subordinates switched off.
        assertTrue(out.endsWith("pageCache.put: LeftTreeFocusNodeId = 9961\nrow: {id=9963, number=ICY}\n"), out);
    }
}
