/*
 * Generates equity elimination papers for group G from the sheet list, then generates elimination
 * entries from the paper that was made. generated() builds the store, gives template PT01 an empty
 * designer sheet whose head starts at A1, and runs generation by relations. The first test reads
 * the new sheet's cells; the second selects that sheet and checks the adjustment and its two
 * lines.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin;
import kd.fi.bcm.j08.J08Data;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * J27: equity elimination papers generated for a group from the templates given to it (j26/invcase.json, j26/sheet.json,
 * j26/paper.json: template PT01 given to G alone, of relation type 2, effective in January; G's relation E1 → E2).
 */
class J27GeneratePaperTest {

    /**
     * Every list call opens the same way: model 3, scenario 31, year 32, period 36, scheme 33,
     * then group node 39 clicked in the entity tree.
     */
    private static final String[] LIST = {"field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
            "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme", "set:model=3", "set:scenario=31", "set:year=32", "set:period=36",
            "set:cslscheme=33", "nodeclick:treeview_entity=39"};

    /**
     * The fixed opening steps come first and the caller's steps after, joined the same way as the
     * relation-search helper.
     */
    private static String list(String data, String... steps) {
        String[] all = java.util.Arrays.copyOf(LIST, LIST.length + steps.length);
        System.arraycopy(steps, 0, all, LIST.length, steps.length);
        return J26Data.form("bcm_invelimsheetlist", InvelimSheetListPlugin.class, data, all);
    }

    /**
     * Returns the path of the store after generation, so callers read the result from the file.
     * Extra files are joined after the three base ones.
     */
    private static String generated(String... more) throws Exception {
        String[] files = java.util.Arrays.copyOf(new String[] {"../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json"}, 3 + more.length);
        System.arraycopy(more, 0, files, 3, more.length);
        String data = J08Data.join(files).toString();
        // the designer's sheet of PT01 (floating columns, spread type 1): its head starts at A1
        SpreadManager template = new SpreadManager("Sheet1", null);
        template.getBook().getSheet(0).putUserObject("startRow", 0);
        template.getBook().getSheet(0).putUserObject("startCol", 0);
        JSONObject store = J26Data.read(data);
        // The first template row gets the JSON form of the spread. The file is then rewritten so
        // the form sees it.
        store.getJSONArray("bcm_papertemplate").getJSONObject(0).put("data", JsonSerializerUtil.toJson(template));
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));

        // Closing the generatePaper dialog hands back the org range choice 1 and the generate
        // choice 3, which the list then acts on.
        list(data, "item:btn_generatepaper", "closed:generatePaper={\"orgrangeradio\": \"1\", \"generateradio\": \"3\"}");
        return data;
    }

    @Test
    void generatingByRelationsMakesTheGroupsSheetWithARowPerRelation() throws Exception {
        String data = generated();
        JSONArray sheets = J26Data.read(data).getJSONArray("bcm_invlimsheetentity");
        // sheet.json held two sheets, so the generated sheet is the third.
        assertEquals(3, sheets.size());
        JSONObject made = sheets.getJSONObject(2);
        // The number is the template number with a version suffix. template is 502, entity is the
        // group node 39, and from is 0.
        assertEquals("PT01_V1.0 502 39 0", made.get("number") + " " + made.get("template") + " " + made.get("entity") + " " + made.get("from"));
        // The sheet's data holds a serialized SpreadManager, which is deserialized to read its
        // first sheet.
        Sheet sheet = ((SpreadManager) ObjectSerialUtil.deSerializedBytes(made.getString("data"))).getBook().getSheet(0);
        // floating columns: the relation's column B holds its type, shareholder and investee under each other
        assertEquals("1 Direct E1 E2", sheet.getUserObject("inv_relation_count") + " " + sheet.getCell(0, 1).getValue() + " "
                + sheet.getCell(1, 1).getValue() + " " + sheet.getCell(2, 1).getValue());
    }

    @Test
    void entriesAreGeneratedFromTheSelectedSheetWithTheRelationsValue() throws Exception {
        // j26/invcase-cube.json: accounts A1, A2, currency CNY; j26/entries.json: G under CNY, E2 under G, both in force; the paper's
        // entry template ET01 (A1 debit, A2 credit, both of the relation's NETASSET value); NETASSET 100 stored for G's E1 -> E2
        String data = generated("../j26/invcase-cube.json", "../j26/entries.json");
        JSONObject made = J26Data.read(data).getJSONArray("bcm_invlimsheetentity").getJSONObject(2);
        // The generated sheet is selected by its stored id before the entries are generated.
        String out = list(data, "select:billlistap=bcm_invlimsheetentity:" + made.get("id"), "item:btn_generate");
        assertTrue(out.contains("showSuccessNotification: 生成1个抵销分录，请进入调整抵销分录界面查看。\n"), out);
        JSONObject store = J26Data.read(data);
        JSONObject adjust = store.getJSONArray("bcm_rptadjust").getJSONObject(0);
        // One adjustment is booked on entity 39, the group, with process EJE. It is linked to the
        // sheet template 502 through extend and carries check record 509 and source type 8.
        assertEquals("39 EJE 502 509 8", adjust.get("entity") + " " + adjust.get("process") + " " + adjust.get("extend") + " " + adjust.get("checkrecord")
                + " " + adjust.get("sourcetype"));
        JSONArray lines = store.getJSONArray("bcm_rptadjustdata");
        // Two lines come out, one for each row of entry template ET01.
        assertEquals(2, lines.size());
        // A1 debit 100 against the investee E2, A2 credit 100 against the holder E1, both booked on E1 under G
        assertEquals("65 100.00 0 603 34", lines.getJSONObject(0).get("account") + " " + lines.getJSONObject(0).get("debit") + " "
                + lines.getJSONObject(0).get("credit") + " " + lines.getJSONObject(0).get("internalcompany") + " " + lines.getJSONObject(0).get("entity"));
        assertEquals("66 0 100.00 40 34", lines.getJSONObject(1).get("account") + " " + lines.getJSONObject(1).get("debit") + " "
                + lines.getJSONObject(1).get("credit") + " " + lines.getJSONObject(1).get("internalcompany") + " " + lines.getJSONObject(1).get("entity"));
    }
}
