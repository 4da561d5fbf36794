/*
 * Opens the merge org picker of a new merge structure row twice and compares the filter the page
 * hands the host. The filter reads as: parent, model, ids already in the structure, then a clause
 * that narrows the choice further. The second run first clicks node 51 in the tree, which moves
 * the parent of the filter to 51.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.j08.J08Data;

/**
 * J27: the org picker of a merge structure row in the relation search (page as J27DirectOver100Test; j26/subgroup.json,
 * subcompany.json: subgroup S under G, company E5 under S).
 */
class J27MergeOrgPickerTest {

    @Test
    void thePickerOffersTheFocusedOrgsChildrenNotYetInItsStructure() throws Exception {
        // Seven fixtures are joined. subgroup.json and subcompany.json add S under G and E5 under
        // S.
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json", "../j26/subgroup.json", "../j26/subcompany.json").toString();
        // G's structure holds both its children E1 and S: a new row is offered none
        String group = J27DirectOver100Test.search(data, "op:newentry@mergestruct", "select:mergestruct=2", "f7:mergeorg");
        // The exclusion list holds 34 and 51, G's two children. The trailing 1 = 2 clause matches
        // no row, so the picker offers nothing.
        assertTrue(group.endsWith("f7: mergeorg null {} [parent = 39 and (model = 3) and (id not in [34, 51]) and (1 = 2)] []\n"), group);
        // S clicked in the tree: its row E5 may keep E5, the new empty row aside
        String sub = J27DirectOver100Test.search(data, "nodeclick:tree_org=51", "op:newentry@mergestruct", "select:mergestruct=0", "f7:mergeorg");
        // With 51 focused, the excluded set [0] holds only the new row's empty id. The last clause
        // admits id 53 alone.
        assertTrue(sub.endsWith("f7: mergeorg null {} [parent = 51 and (model = 3) and (id not in [0]) and (id in [53])] []\n"), sub);
    }
}
