/*
 * Opens the relation search for scene 31, year 32 and period 36, and changes merge entry row 0's
 * data source to 2. It then presses save and checks both the page's cache writes and the stored
 * merge set rule. The stored rule is read back through J26Data.read on the same data string after
 * the form run.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: the focused group's merge data source changed in the relation search and saved (data as J27RelationExportTest). */
class J27MergeSourceTest {

    @Test
    void theGroupsMergeDataSourceChosenIsSavedAsItsRuleForThePeriod() throws Exception {
        // These are the relation export fixtures with no saved rule for G. The grid therefore
        // starts from the default source 1.
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json").toString();
        // The set step happens before item:btn_save, so the save sees the changed source.
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"", "set:mergeentry.mergedatasource[0]=2", "item:btn_save");
        // The changedOrgMerge cache maps org id 39 to source "2". The contains check fixes the
        // order: that put, then dataChange, then the success tip.
        assertTrue(out.contains("pageCache.put: changedOrgMerge = {\"39\":\"2\"}\npageCache.put: dataChange = 1\nshowSuccessNotification: 保存成功。\n"), out);
        // G's rule for MRpt FY2024 M_M01: data source 2 (the grid showed the default 1)
        JSONObject rule = J26Data.read(data).getJSONArray("bcm_mergesetentity").getJSONObject(0);
        // The first stored rule must read as model 3, scenario 31, year 32, period 36, org 39 and
        // source 2, joined with spaces.
        assertEquals("3 31 32 36 39 2", rule.get("model") + " " + rule.get("scenario") + " " + rule.get("year") + " " + rule.get("period") + " "
                + rule.get("org") + " " + rule.get("mergedatasource"));
    }
}
