/*
 * Opens the relation search on the joined fixtures, selects the first row of the direct-relation
 * grid, deletes it and saves. It then reads the stored relations to check that deleting sets a
 * flag instead of removing the record.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: a direct relation removed in the relation search and saved (data as J27RelationExportTest: G's relation 505, E1 -> E2). */
class J27RelationDeleteTest {

    @Test
    void aDirectRelationRemovedFromTheGridIsKeptFlaggedDeleted() throws Exception {
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json").toString();
        // The steps must keep this order: the row step picks row 0 before the deleteentry
        // operation acts on the grid, and the save comes last so it sees the emptied grid.
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"", "row:entryentity2=0", "op:deleteentry@entryentity2", "item:btn_save");
        // The expected log puts the delete operation directly before the success notification, so
        // no confirmation or error comes between them.
        assertTrue(out.contains("operation: deleteentry entryentity2 0 rows\nshowSuccessNotification: 保存成功。\n"), out);
        // a direct (type 2) relation gone from its grid is not removed: the stored record 505 stays, flagged deleted
        JSONArray relations = J26Data.read(data).getJSONArray("bcm_invrelation");
        assertEquals(1, relations.size());
        // Reading id and isdelete into one string lets a failure show both values of the one
        // remaining record.
        assertEquals("505 1", relations.getJSONObject(0).get("id") + " " + relations.getJSONObject(0).get("isdelete"));
    }
}
