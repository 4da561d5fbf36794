/*
 * Saves the focused group's merge structure twice through the search helper on one shared data
 * string. Row 0 already holds E1 from the fixtures. The first run picks E1 again on row 1 and must
 * be refused. The second run picks E2 and must replace G's stored structure rows with the grid's
 * two rows.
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

/** J27: the focused group's merge structure edited in the relation search (data as J27RelationExportTest: E1 under G). */
class J27MergeStructSaveTest {

    /**
     * Sets structure row 1's org to the given member id and presses save. Each call opens a fresh
     * page on the same data.
     */
    private static String search(String data, String org) {
        return J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"", "set:mergestruct.mergeorg[1]=bcm_entitymembertree:" + org,
                "item:btn_save");
    }

    @Test
    void anOrgTwiceUnderTheGroupIsRefusedAndAnotherOneIsSavedBesideTheFirst() throws Exception {
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json").toString();
        // E1 picked again on a second row: refused, nothing saved
        assertTrue(search(data, "34").endsWith("showTipNotification: 合并架构信息设置组织编码不能重复，E1存在重复。\n"));
        // The data string is reused, so the refused run must have stored nothing. Otherwise the
        // final list would not be exactly E1 and E2.
        String saved = search(data, "38");
        // The page must have filled row 1's number as E2 before the save succeeds.
        assertTrue(saved.contains("setValue: mergeorgnumber[1] = E2\n") && saved.contains("showSuccessNotification: 保存成功。\n"), saved);
        // G's structure rows replaced by the grid's: E1 and E2 under G
        assertEquals("[E1 G, E2 G]", J26Data.read(data).getJSONArray("bcm_mergestructinfo").stream().map(JSONObject.class::cast)
                .map(r -> r.getString("orgnumber") + " " + r.getString("orgpnumber")).collect(Collectors.toList()).toString());
    }
}
