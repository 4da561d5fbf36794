/*
 * Opens the sharing page on AddedRecordsData, shares CF under PL and saves. It then reads the
 * store back to find the new share row and checks its number, its parent and its source.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.NewSharingTree;

/** J2: sharing account members under another parent, as DimensionDisplayList.addShare opens the page. */
class J02SharingTreeTest {
    @Test
    void aChosenMemberIsSavedAsAShareUnderTheTarget() throws Exception {
        String data = AddedRecordsData.copy();
        long pl = AddedRecordsData.id("bcm_accountmembertree", "PL");
        // Row 3 is CF in the left tree as first loaded. PL is clicked as the target, go queues the
        // share and add saves it.
        String out = Launcher.run(data, "form", "bcm_sharinglist", NewSharingTree.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"",
                "param:dimensionId=\"" + AddedRecordsData.id("bcm_dimension", "Account") + "\"",
                "param:memberentity=\"bcm_accountmembertree\"", "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"",
                "select:treeentryentity=3", "nodeclick:treeright=" + pl, "click:btngo", "click:bar_add");
        // Any exception in the transcript fails the test before the store is examined.
        assertTrue(!out.contains("exception: "), out);
        JSONObject share = null;
        // Of the rows with storagetype "3" and number CF, the last one in the store is kept.
        for (Object o : AddedRecordsData.readStore(data).getJSONArray("bcm_accountmembertree")) {
            JSONObject row = (JSONObject) o;
            if ("3".equals(row.getString("storagetype")) && "CF".equals(row.getString("number"))) {
                share = row;
            }
        }
        assertTrue(out.endsWith("showSuccessNotification: 操作成功。\n"), out);
        assertTrue(share != null, out);
        assertEquals("CF", share.getString("number"));
        // The share's parent must be PL's id.
        assertEquals(pl, share.getJSONObject("parent").getLongValue("id"));
        // copyfrom must be the original CF's id, which separates the share from the member it
        // copies.
        assertEquals(AddedRecordsData.id("bcm_accountmembertree", "CF"), share.getJSONObject("copyfrom").getLongValue("id"));
    }
}
