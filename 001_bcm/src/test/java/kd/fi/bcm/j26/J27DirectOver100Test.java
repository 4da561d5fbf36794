/*
 * Holds the shared store builder and relation-search opener that other J27 tests call. It also
 * checks that direct holdings of one investee adding up to more than 100% only draw a tip, and are
 * still saved.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: G's direct holdings of E2 typed over 100% in the relation search (data as J27RelationExportTest; j26/direct.json: a second holder E3). */
class J27DirectOver100Test {

    /** The data of J27RelationExportTest with the given file of j26/. */
    static String data(String file) throws Exception {
        // The extra file is joined after the five files that every relation-search test here uses.
        // Each call builds a new store, so tests do not share state.
        return J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json", "../j26/" + file).toString();
    }

    /** The relation search opened on G's period, then the steps. */
    static String search(String data, String... steps) {
        // The opening steps bind the five context fields and pass scenario 31, year 32 and period
        // 36 as JSON-quoted parameters.
        String[] open = {"app:cm", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
            "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme", "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\""};
        // copyOf pads the array with nulls, which arraycopy then overwrites. The result is the
        // opening steps followed by the caller's steps in order; with no steps it is just the
        // opening.
        String[] all = java.util.Arrays.copyOf(open, open.length + steps.length);
        System.arraycopy(steps, 0, all, open.length, steps.length);
        return J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, all);
    }

    @Test
    void directHoldingsOfOneInvesteeOver100AreTippedAndStillSaved() throws Exception {
        String data = data("direct.json");
        // Row 0 is set to 60. Row 1 becomes a new holding of entity 38 by IC member 41 at 50, so
        // the direct holdings of E2 add up to 60 + 50 = 110.
        String out = search(data, "set:entryentity2.confirmscale2[0]=60", "set:entryentity2.shareholder2[1]=bcm_icmembertree:41",
                "set:entryentity2.investeecompany2[1]=bcm_entitymembertree:38", "set:entryentity2.confirmscale2[1]=50", "item:btn_save");
        // the sum is only tipped: both holdings are saved
        assertTrue(out.contains("showTipNotification: 【直接持股】被投资单位E2的持股比例之和不能超过100%。\n"), out);
        // The tip and the success notice both appear, so the over-100 sum does not stop the save.
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n"), out);
        // Each saved relation is mapped to its shareholder number and confirmed ratio, in store
        // order. E3 is the holder added on row 1.
        assertEquals("[E1 60, E3 50]", J26Data.read(data).getJSONArray("bcm_invrelation").stream().map(r -> ((JSONObject) r).getJSONObject("shareholder")
                .getString("number") + " " + ((JSONObject) r).get("confirmscale")).collect(Collectors.toList()).toString());
    }
}
