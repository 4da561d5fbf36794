/*
 * Opens an elimination sheet from its list by hyperlink in two cases where the open must be
 * refused. The first uses an id treated as deleted. The second uses sheet 401 with its template id
 * cleared. Both go through the same open helper, and each must show its own tip without showing
 * the sheet form.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: an elimination sheet opened from its list when it or its template is gone (page and data as J27OpenSheetTest). */
class J27OpenSheetGoneTest {

    /**
     * Sets model, scenario, year, period and scheme, clicks group 39 in the tree, selects the
     * sheet and follows its number link. That is the same path a user takes to open a sheet.
     */
    private static String open(String data, String sheet) {
        return J26Data.form("bcm_invelimsheetlist", InvelimSheetListPlugin.class, data, "field:model=bcm_model", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme", "set:model=3", "set:scenario=31",
                "set:year=32", "set:period=36", "set:cslscheme=33", "nodeclick:treeview_entity=39", "select:billlistap=bcm_invlimsheetentity:" + sheet,
                "hyperlink:billlistap=number,bcm_invlimsheetentity:" + sheet);
    }

    @Test
    void aDeletedSheetOrASheetWhoseTemplateIsDeletedIsNotOpened() throws Exception {
        // Only the invcase and sheet fixtures are loaded, and id 499 is expected to be reported as
        // deleted.
        String gone = open(J26Data.copy("j26/invcase.json", "j26/sheet.json"), "499");
        // The trailing space in the form key matches only that exact key, not longer keys that
        // share its prefix.
        assertTrue(gone.contains("showTipNotification: 该底稿已删除，请重新生成底稿后重试。\n") && !gone.contains("showForm: bcm_invlimsheet "), gone);
        // sheet-notemplate.json is layered last, so its cleared template id overrides sheet 401's.
        String noTemplate = open(J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/sheet-notemplate.json").toString(), "401");
        // sheet 401 with its template id cleared (j26/sheet-notemplate.json)
        assertTrue(noTemplate.contains("showTipNotification: 该底稿模板已删除，请重新生成底稿后重试。\n"), noTemplate);
        // The template tip alone is not enough; the sheet form must also stay closed.
        assertFalse(noTemplate.contains("showForm: bcm_invlimsheet "), noTemplate);
    }
}
