/*
 * Opens the consolidation scheme view form on the scheme and sub-organisation data, expands row 2
 * of treeentryentity twice, and checks the printed tree rows. The test shows that a child is
 * inserted only once, and that a child whose change record has expired is left out.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeViewPlugin;

/** J10: the consolidation scheme's organisation view, a row expanded. */
class J10CslSchemeOrgViewTest {

    /**
     * Expanding C02 (j08/cslsub.json) inserts its current child C021 under it (C022, whose change record has expired, stays out); expanded
     * again, the children are not inserted twice.
     */
    @Test
    void expandedOrganisationListsItsCurrentChildrenOnce() throws Exception {
        String out = Launcher.run("form", "bcm_cslschemeview", CslSchemeViewPlugin.class.getName(), "data:" + J08Data.join("cslscheme.json", "cslsub.json"),
                "param:cslschemeId=3", "param:KEY_MODEL_ID=1", "expand:treeentryentity=2", "expand:treeentryentity=2", "show:treeentryentity");
        // Cuts the output at the printed tree so the checks ignore earlier output; if that line is
        // missing, indexOf gives -1 and substring throws.
        String rows = out.substring(out.indexOf("show: treeentryentity = "));
        // C02's row (id 103, now a group node) must be followed directly by C021's row, and the
        // list must end with the row whose pid is 103.
        assertTrue(rows.contains("memberid=103, id=103, pid=101, isgroupnode=true}, {number=C021, name=Branch B1,") && rows.endsWith("memberid=105, id=105, pid=103}]\n"), rows);
        // indexOf equal to lastIndexOf, with the previous check proving C021 is present, means
        // C021 is listed exactly once after the second expand.
        assertTrue(rows.indexOf("C021") == rows.lastIndexOf("C021") && !rows.contains("C022"), rows);
    }
}
