/*
 * Types one dynamic-ratio row of the focused group into the relation search and saves it twice on
 * one store. First a closing ratio of 150 is refused and nothing is written. Then 60 is accepted,
 * the change is filled in and the row is stored. The check reads the stored row back field by
 * field.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: a dynamic ratio row of the focused group typed in the relation search and saved (data as J27RelationExportTest). */
class J27DynamicRatioTest {

    /**
     * Row 0 of grid 100 gets holder 40, investee 38, change type 46 and an opening ratio of 40,
     * then the given closing ratio, and is saved. Only the closing ratio differs between calls.
     * The reference fields are bound to their base data types, so the set: steps can name records
     * as type:id.
     */
    private static String search(String data, String closing) {
        return J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "field:entryentity100.confirmopenscale=decimal", "field:entryentity100.confirmsharescale=decimal",
                "field:entryentity100.confirmchangescale=decimal", "field:entryentity100.shareholder100=bcm_icmembertree",
                "field:entryentity100.investeecompany100=bcm_entitymembertree", "field:entryentity100.changetype=bcm_invchangetype", "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"",
                "set:entryentity100.shareholder100[0]=bcm_icmembertree:40",
                "set:entryentity100.investeecompany100[0]=bcm_entitymembertree:38", "set:entryentity100.changetype[0]=bcm_invchangetype:46",
                "set:entryentity100.confirmopenscale[0]=40", "set:entryentity100.confirmsharescale[0]=" + closing, "item:btn_save");
    }

    @Test
    void aClosingRatioOver100IsRefusedAndAValidRowIsSaved() throws Exception {
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json").toString();
        // 150 lies outside [0,100], so the save is refused with a tip naming row 1 and the closing
        // ratio field.
        assertTrue(search(data, "150").contains("showTipNotification: 动态股比第1条数据 确认期末持股比例持股比例数值超出范围【0,100】。\n"));
        // The refused save writes nothing: the bcm_dynamicstockratio key is absent from the store.
        assertEquals(null, J26Data.read(data).get("bcm_dynamicstockratio"));
        // With 60, the form sets the change to 60 - 40 = 20 before the save succeeds. Because the
        // first call wrote nothing, this row is the first and only one stored.
        assertTrue(search(data, "60").contains("setValue: confirmchangescale[0] = 20\nshowSuccessNotification: 保存成功。\n"));
        // G's ratio of E1 in E2 for the period: 40 to 60, the change 20, change type BD001 (46)
        JSONObject ratio = J26Data.read(data).getJSONArray("bcm_dynamicstockratio").getJSONObject(0);
        // merge 39 is G's merge node, the same node the deleted dynamic-ratio list filters on.
        assertEquals("39 40 38 46 40 60 20", ratio.get("merge") + " " + ratio.get("shareholder") + " " + ratio.get("investeecompany") + " "
                + ratio.get("invchangetype") + " " + ratio.get("confirmopenscale") + " " + ratio.get("confirmsharescale") + " " + ratio.get("confirmchangescale"));
    }
}
