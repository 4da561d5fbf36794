/*
 * Opens the relation search with scene, year and period passed as quoted params, then sets org 38
 * on merge structure row 1. The test checks that the page fills that row's name, number, currency
 * and change type in one run of writes. The run ends with the dataChange cache flag.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: an org picked in the relation search's merge structure (data as J27RelationExportTest; j26/mergeorg.json: E2 in dollars since 2024). */
class J27MergeOrgTest {

    @Test
    void anOrgPickedInTheMergeStructureShowsItsNameNumberCurrencyAndChangeTypeOfThePeriod() throws Exception {
        // mergeorg.json gives E2 a dollar currency from 2024, layered over the relation export
        // fixtures.
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json", "../j26/mergeorg.json").toString();
        // The field lines bind each field to its base data entity before any set step. A single
        // contains check then needs the four setValue lines in this exact order, followed by the
        // dataChange put, so reordering those writes breaks the test.
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"",
                "set:mergestruct.mergeorg[1]=bcm_entitymembertree:38");
        // E2's name and number, the currency in force at the period's end, its change type (BD001 since 2024-01-01)
        assertTrue(out.contains("setValue: mergeorgname[1] = Company 2\nsetValue: mergeorgnumber[1] = E2\nsetValue: orgcurrency[1] = Dollar\n"
                + "setValue: orgbizchangetype[1] = 系统上线初始化新增\npageCache.put: dataChange = 1\n"), out);
    }
}
