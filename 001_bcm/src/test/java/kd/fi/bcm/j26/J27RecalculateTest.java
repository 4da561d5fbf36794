/*
 * Drives the relation search page through a recalculation, then reads the stored data back to
 * check the relation it wrote. The fixture files are joined into one data file. The page is opened
 * for scenario 31, year 32 and period 36. After the recalculate button is clicked, the closed step
 * feeds the dialog's answers back to the page as that form's returned values.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J27: the relation search's recalculation of the focused group (data as J27RelationExportTest; j26/recalc.json: G's holding company E1,
 * the model's relation settings and default share case, the holding E1 60% of E2 since 2024).
 */
class J27RecalculateTest {

    @Test
    void recalculatingTheGroupDerivesItsDirectRelationFromTheHoldings() throws Exception {
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json", "../j26/recalc.json").toString();
        // the recalculation dialog answers: static ratios only, calculation type 1, the group alone
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"", "item:btn_recalculate",
                "closed:bcm_recalculateform={\"staticstock\":\"true\",\"dynamicstock\":\"false\",\"calcType\":\"1\",\"calcRange\":\"1\"}");
        // Ending with the temp cache removal shows the recalculation ran through with no exception
        // or notification printed after it.
        assertTrue(out.endsWith("pageCache.remove: tempCacheMap\n"), out);
        // the stored relation 505 gives way to the computed one: E1 holds 60% of E2 directly, 40% minority (two decimals, the settings' accuracy)
        JSONArray relations = J26Data.read(data).getJSONArray("bcm_invrelation");
        // Exactly one record means the stored relation was replaced, not kept beside the computed
        // one.
        assertEquals(1, relations.size());
        JSONObject computed = relations.getJSONObject(0);
        // Joining the seven fields into one string lets a single assertion show every mismatch at
        // once. The fields are type 2, shareholder 40, investee 38 and org unit 39, then the
        // equity, confirmed and minority ratios.
        assertEquals("2 40 38 39 60.00 60.00 40.00", computed.get("invrelatype") + " " + computed.get("shareholder") + " " + computed.get("investeecompany")
                + " " + computed.get("orgunit") + " " + computed.get("equvscale") + " " + computed.get("confirmscale") + " " + computed.get("minconfirmscale"));
    }
}
