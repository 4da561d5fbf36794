/*
 * Drives the relation search's org tree through three clicks on one page, showing the tree and the
 * relation rows after each. The first click, on 51, has no unsaved data, so it moves at once. Then
 * a ratio is typed, and the next click on 39 must ask first. Answering No keeps 51 and the typed
 * row. Answering Yes moves to 39 and lists its stored relation. The stored relations are checked
 * last to prove nothing was saved.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;

/** J27: another organisation clicked in the relation search's tree (page and data as J27DirectOver100Test; j26/subgroup.json: subgroup S under G). */
class J27OrgTreeClickTest {

    @Test
    void aClickListsTheOrgsRelationsAndOverUnsavedRowsAsksFirst() throws Exception {
        // subgroup.json adds S, id 51, under G, id 39.
        String data = J27DirectOver100Test.data("subgroup.json");
        // The same node 39 is clicked twice because the No answer leaves focus on 51. The confirm
        // steps answer the treeNodeClickTip dialog.
        String out = J27DirectOver100Test.search(data, "nodeclick:tree_org=51", "tree:tree_org", "show:entryentity2",
                "set:entryentity2.confirmscale2[0]=60", "nodeclick:tree_org=39", "confirm:treeNodeClickTip=No", "tree:tree_org", "show:entryentity2",
                "nodeclick:tree_org=39", "confirm:treeNodeClickTip=Yes", "tree:tree_org", "show:entryentity2");
        // nothing unsaved: S is focused at once, without relations
        assertTrue(out.contains("tree: tree_org [39 G Group(1) [51 S Subgroup]] focus=51\nshow: entryentity2 = []\n"), out);
        // a ratio typed on S: G clicked asks; No keeps S and the typed row
        assertTrue(out.contains("showConfirm: 有未保存的数据，是否继续操作 [treeNodeClickTip]\npageCache.put: isModelChange = 1\npageCache.put: nodeSelected = 51\n"
                + "tree: tree_org [39 G Group(1) [51 S Subgroup]] focus=51\nshow: entryentity2 = [{confirmscale2=60}]\n"), out);
        // Yes drops it and lists G's stored relation 505; nothing was saved
        assertTrue(out.contains("focus=39\nshow: entryentity2 = [{invrelation2=bcm_invrelation{id=505, "), out);
        // Only G's stored relation exists, so dropping the typed row wrote nothing for S.
        assertEquals("[39]", J26Data.read(data).getJSONArray("bcm_invrelation").stream().map(r -> ((JSONObject) r).get("orgunit"))
                .collect(Collectors.toList()).toString());
    }
}
