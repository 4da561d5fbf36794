/*
 * Moves the member K2 up on the account dimension page, where K1 and K2 also have shared copies
 * under PL, and checks that the copies move too. The test runs the page through Launcher on a data
 * string built from three fixtures. It then reads the stored account tree back from J01Data.store
 * and compares the dseq of the original members and their copies.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;

/** J2 a member moved up takes its shared copies under a shared parent along. A class of its own: j01/parentref.json types the parent a reference. */
class J02MemberOrderTest {
    @Test
    void j02AMemberMovedUpTakesItsCopiesUnderASharedParentAlong() throws Exception {
        // j01/sharedot.json: K1, K2 under OT (j01/accounts.json), OT shared under PL with copies of K1, K2; rows after OT (5) expanded:
        // Account, BS, PL, CF, Rate, OT, K1, K2, DEP
        String data = J01Data.copyWithExtra("/j01/accounts.json", "/j01/parentref.json", "/j01/sharedot.json");
        // Expanding row 5 (OT) puts K1 at row 6 and K2 at row 7, so the selected row is K2 and
        // baritemup moves it above K1.
        String out = Launcher.run(data, "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"), "expand:treeentryentity=5",
                "select:treeentryentity=7", "item:baritemup");
        // No tip notification in the log means the page did not refuse the move.
        assertTrue(!out.contains("showTipNotification"), out);
        Map<Long, Integer> dseq = new TreeMap<>();
        // The exclusive bounds keep ids 9761 to 9765; the TreeMap sorts them by id, so the map's
        // text is fixed and can be compared as a string.
        J01Data.store(data).getJSONArray("bcm_accountmembertree").stream().map(JSONObject.class::cast).filter(m -> m.getLongValue("id") > 9760L && m.getLongValue("id") < 9766L)
                .forEach(m -> dseq.put(m.getLong("id"), m.getInteger("dseq")));
        // K2 (9762) and its copy (9765) first, K1 (9761) and its copy (9764) second
        assertEquals("{9761=2, 9762=1, 9763=9, 9764=2, 9765=1}", dseq.toString(), out);
    }
}
