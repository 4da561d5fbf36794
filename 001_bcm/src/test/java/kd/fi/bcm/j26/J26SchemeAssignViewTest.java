/*
 * Opens the scheme assignment page for model 2 and reads its list after changing the view, ticking
 * company rows picked in the member dialog, or focusing a scheme in the catalog tree. Each read
 * writes its rows or columns to the output, so the assertions check the text those reads leave, in
 * order.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.SchemeAssignPlugin;

/** J26: the scheme assignment page's list (j26/assign.json; j26/assign-list.json: the page's list reads the assignments): the view
 * chosen orders its columns; the scheme chosen and the company rows ticked filter it. */
class J26SchemeAssignViewTest {

    @Test
    void theCompanyViewPutsTheCompanyColumnsFirst() throws Exception {
        // The columns are read under view 10 and again after switching to view 20; the same three
        // names come back with entity first.
        String out = J26Data.form("bcm_schemeassign", SchemeAssignPlugin.class, J26Data.copy("j26/assign.json"), "param:KEY_MODEL_ID=\"2\"",
                "init:viewcombo=\"10\"", "columns@billlistap:scheme,entity,rangevalue", "set:viewcombo=20", "columns@billlistap:scheme,entity,rangevalue");
        assertTrue(out.endsWith("columns: [scheme, entity, rangevalue]\ncolumns: [entity, rangevalue, scheme]\n"), out);
    }

    @Test
    void theListShowsTheAssignmentsOfTheCompanyRowTickedAndNoneWithoutAChoice() throws Exception {
        // the member picker hands back Company 1 (no assignment) and Company 2 (assignment 31)
        String picked = "closed:ccb_selectmember=coll:[{\"a\":\"\",\"b\":\"\",\"c\":\"\",\"entity\":\"Company 1\",\"mid1\":13,\"filltypevalue1\":10,"
                + "\"pid\":\" \"},{\"a\":\"\",\"b\":\"\",\"c\":\"\",\"entity\":\"Company 2\",\"mid1\":14,\"filltypevalue1\":10,\"pid\":\" \"}]";
        // The list is read with no row ticked, then row 0 (Company 1) and row 1 (Company 2) are
        // ticked in turn, each followed by a read.
        String out = J26Data.form("bcm_schemeassign", SchemeAssignPlugin.class, J26Data.copy("j26/assign.json", "j26/assign-list.json"),
                "param:KEY_MODEL_ID=\"2\"", "filters:listeners", "list@billlistap:textname", picked, "select:dentity=0", "list@billlistap:textname", "pages",
                "select:dentity=1", "list@billlistap:textname");
        assertTrue(out.contains("pageCache.put: orgids = []\nsetValue: entity[0] = Company 1\n"), out);
        // Nothing is listed before a tick or for Company 1, so the only row follows the pages
        // output and belongs to Company 2.
        assertTrue(out.endsWith("setValue: pid[1] =  \npages: []\nrow: {id=31, textname=Company 2}\n"), out);
    }

    @Test
    void theListShowsTheAssignmentsOfTheSchemeChosen() throws Exception {
        // S01 (7) is assigned to Company 2; S02 (8) to none
        String out = J26Data.form("bcm_schemeassign", SchemeAssignPlugin.class, J26Data.copy("j26/assign.json", "j26/assign-list.json"),
                "param:KEY_MODEL_ID=\"2\"", "filters:listeners", "focus:temcatalogtree=7", "list@billlistap:textname", "pages", "focus:temcatalogtree=8",
                "list@billlistap:textname");
        // Scheme 7 lists assignment 31, and scheme 8, focused afterwards, lists nothing.
        assertTrue(out.endsWith("pageCache.put: orgids = []\nrow: {id=31, textname=Company 2}\npages: []\n"), out);
    }
}
