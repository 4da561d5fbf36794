/*
 * Edits, links and refreshes the direct-relation grid of the relation search, then reads the data
 * file back to check what saving wrote. search opens the page for scenario 31, year 32 and period
 * 36 and appends the test's steps. data joins the same fixtures as the export test into one data
 * file.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: a direct relation edited in the relation search and saved (data as J27RelationExportTest: G's relation 505, E1 -> E2). */
class J27RelationSaveTest {

    /**
     * The open array holds the page's app, field declarations and opening parameters. They are
     * copied ahead of the steps so they apply before any edit.
     */
    private static String search(String data, String... steps) {
        String[] open = {"app:cm", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
            "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme", "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\""};
        String[] all = java.util.Arrays.copyOf(open, open.length + steps.length);
        System.arraycopy(steps, 0, all, open.length, steps.length);
        return J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, all);
    }

    private static String data() throws Exception {
        return J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json").toString();
    }

    @Test
    void theGroupsRelationIsSavedWithTheRatioTypedAndConfirmed() throws Exception {
        String data = data();
        // Row 0's ratio is set to 0.6 and confirmed before the save.
        String out = search(data, "set:entryentity2.equvscale2[0]=0.6", "set:entryentity2.isconfirmed2[0]=true", "item:btn_save");
        // The confirmation edit marks the page changed, and the save then reports success.
        assertTrue(out.contains("setValue: isconfirmed2[0] = true\npageCache.put: dataChange = 1\nshowSuccessNotification: 保存成功。\n"), out);
        // the grid's row replaces the stored record: one direct (2) relation of G, E1 holding E2, at the ratio typed
        JSONArray relations = J26Data.read(data).getJSONArray("bcm_invrelation");
        assertEquals(1, relations.size());
        JSONObject saved = relations.getJSONObject(0);
        assertEquals("2 E1 E2 0.6 true", saved.get("invrelatype") + " " + saved.getJSONObject("shareholder").get("number") + " "
                + saved.getJSONObject("investeecompany").get("number") + " " + saved.get("equvscale") + " " + saved.get("isconfirmed"));
        // The saved record belongs to org 39, the group G focused on the page.
        assertEquals(39L, saved.getJSONObject("orgunit").getLongValue("id"));
    }

    @Test
    void anEliminationTemplatePickedForTheSelectedRelationIsLinkedToItOnSave() throws Exception {
        // j26/relexport.json: elimination template EL01 (604)
        String data = data();
        // The row must be selected before btn_linktemp2. The closed step returns template 604 from
        // the list form before the save runs.
        String out = search(data, "select:entryentity2=0", "item:btn_linktemp2", "closed:bcm_invtemplist=rows:bcm_invelimtemplatebase:604", "item:btn_save");
        // the template list for G's direct relations of the period, then the row shows the template picked
        assertTrue(out.contains("showForm: bcm_invtemplist {periodId=36, scenario=31, invrelatype=2, model=3, categorized=0, invrelatypeNumber=2, "
                + "orgId=39, yearId=32}\nsetValue: linktemptxt2[0] = Equity elimination\nsetValue: linktempid2[0] = 604;\n"), out);
        // The saved relation's invelimtemplate list holds 604 as the base data id of its first
        // entry.
        assertEquals(604L, J26Data.read(data).getJSONArray("bcm_invrelation").getJSONObject(0).getJSONArray("invelimtemplate").getJSONObject(0)
                .getLongValue("fbasedataid"));
    }

    @Test
    void refreshingOverAnUnsavedRatioAsksFirstThenShowsTheStoredOne() throws Exception {
        String data = data();
        // Refreshing after an unsaved edit raises the confirm. Yes reloads the grid, and show then
        // dumps it.
        String out = search(data, "set:entryentity2.equvscale2[0]=0.6", "item:btn_refresh", "confirm:refreshPage=Yes", "show:entryentity2");
        assertTrue(out.contains("setValue: equvscale2[0] = 0.6\n") && out.contains("showConfirm: 有未保存的数据，是否继续操作 [refreshPage]\n"), out);
        String shown = out.substring(out.indexOf("show: entryentity2"));
        // The grid shows the stored ratio 0 again, with no trace of 0.6.
        assertTrue(shown.contains("equvscale2=0,") && !shown.contains("0.6"), shown);
        // The stored record is still 505, so the refresh saved nothing.
        assertEquals(505L, J26Data.read(data).getJSONArray("bcm_invrelation").getJSONObject(0).getLongValue("id"));
    }
}
