package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * J27: equity elimination papers generated for a group from the templates given to it (j26r3/invcase.json, j26r7/sheet.json,
 * j26r8/paper.json: template PT01 given to G alone, of relation type 2, effective in January; G's relation E1 → E2).
 */
class J27GeneratePaperR8Test {

    @Test
    void generatingByRelationsMakesTheGroupsSheetWithARowPerRelation() throws Exception {
        String data = J08Data.join("../j26r3/invcase.json", "../j26r7/sheet.json", "../j26r8/paper.json").toString();
        // the designer's floating-row sheet: its head starts at A1
        SpreadManager template = new SpreadManager("Sheet1", null);
        template.getBook().getSheet(0).putUserObject("startRow", 0);
        template.getBook().getSheet(0).putUserObject("startCol", 0);
        JSONObject store = J26Data.read(data);
        store.getJSONArray("bcm_papertemplate").getJSONObject(0).put("data", JsonSerializerUtil.toJson(template));
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));

        J26Data.form("bcm_invelimsheetlist", InvelimSheetListPlugin.class, data, "field:model=bcm_model", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme", "set:model=3", "set:scenario=31",
                "set:year=32", "set:period=36", "set:cslscheme=33", "nodeclick:treeview_entity=39", "item:btn_generatepaper",
                "closed:generatePaper={\"orgrangeradio\": \"1\", \"generateradio\": \"3\"}");
        JSONArray sheets = J26Data.read(data).getJSONArray("bcm_invlimsheetentity");
        assertEquals(3, sheets.size());
        JSONObject made = sheets.getJSONObject(2);
        assertEquals("PT01_V1.0 502 39 0", made.get("number") + " " + made.get("template") + " " + made.get("entity") + " " + made.get("from"));
        Sheet sheet = ((SpreadManager) ObjectSerialUtil.deSerializedBytes(made.getString("data"))).getBook().getSheet(0);
        // floating columns: the relation's column B holds its type, shareholder and investee under each other
        assertEquals("1 Direct E1 E2", sheet.getUserObject("inv_relation_count") + " " + sheet.getCell(0, 1).getValue() + " "
                + sheet.getCell(1, 1).getValue() + " " + sheet.getCell(2, 1).getValue());
    }
}
