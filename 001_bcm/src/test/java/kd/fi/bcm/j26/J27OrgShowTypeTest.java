/*
 * Switches the relation search's org show type from 1 to 3, printing the tree after each change.
 * Type 1 labels nodes by name alone, and type 3 by number and name. Focus stays on 39 throughout.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J27: the relation search's org tree shown by name, then by number and name (page and data as J27OrgTreeClickTest). */
class J27OrgShowTypeTest {

    @Test
    void theShowTypeChosenRelabelsTheTree() throws Exception {
        String out = J27DirectOver100Test.search(J27DirectOver100Test.data("subgroup.json"), "set:showorgtype=1", "tree:tree_org",
                "set:showorgtype=3", "tree:tree_org");
        assertTrue(out.contains("pageCache.put: showorgtype = 1\n"), out);
        // Under type 1, nodes show only names, with G's child count in brackets.
        assertTrue(out.contains("tree: tree_org [39 Group(1) [51 Subgroup]] focus=39\n"), out);
        // The last tree print must be the number-and-name form.
        assertTrue(out.endsWith("tree: tree_org [39 G Group(1) [51 S Subgroup]] focus=39\n"), out);
    }
}
