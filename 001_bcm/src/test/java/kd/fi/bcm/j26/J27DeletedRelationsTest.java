/*
 * Clicks the deleted-list button of relation type 2 in the relation search, on the plain
 * relation-export data, and checks the filter of the relation list it opens.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: the relation search's deleted lists (data as J27RelationExportTest). */
class J27DeletedRelationsTest {

    @Test
    void theDeletedListOfATypeOpensOnTheFocusedGroupsDeletedRelationsOfThatType() throws Exception {
        // Unlike J27DeletedListsTest, direct.json is not joined here, so the list opens on the
        // base data alone.
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json").toString();
        // The period reaches the form only as the periodId parameter, with no set: step. The
        // filter's period = 36 shows that the parameter carried through to the query.
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"", "item:showdelete2");
        // the relation list of G's deleted direct (type 2) relations of the period
        assertTrue(out.endsWith("showForm: bos_list bcm_invrelation filter=model = 3 and (scenario = 31) and (year = 32) and (period = 36) "
                + "and (orgunit.number = G) and (invrelatype = 2) and (isdelete = 1)\n"), out);
    }
}
