/*
 * Opens the relation search on scenario 31, year 32 and period 36, passed as parameters, and types
 * the confirmed opening and closing ratios of the first dynamic-ratio row. It then shows that grid
 * to check the change the form fills in itself. The three ratio fields are bound as decimal, so
 * the typed text is set as numbers.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: the relation search's dynamic ratio row (data as J27RelationExportTest). */
class J27ConfirmScaleTest {

    @Test
    void typingTheConfirmedOpeningAndClosingRatiosGivesTheirChange() throws Exception {
        // The same five files as the relation-export data are joined into one store, and its
        // string form is handed to the form as the data.
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json").toString();
        // Only the opening and closing ratios are typed. confirmchangescale is never set, so the
        // value shown for it can only come from the form.
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "field:entryentity100.confirmopenscale=decimal", "field:entryentity100.confirmsharescale=decimal", "field:entryentity100.confirmchangescale=decimal",
                "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"",
                "set:entryentity100.confirmopenscale[0]=45", "set:entryentity100.confirmsharescale[0]=60.5", "show:entryentity100");
        // the change is closing less opening: 60.5 - 45
        assertTrue(out.endsWith("show: entryentity100 = [{confirmopenscale=45, confirmchangescale=15.5, confirmsharescale=60.5}]\n"), out);
    }
}
