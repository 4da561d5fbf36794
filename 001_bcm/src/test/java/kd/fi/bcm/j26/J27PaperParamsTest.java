/*
 * Generates papers for the root org through the sheet list's generate button. The test expects the
 * host to catch the business exception and no sheet to be added. The sheet count is read before
 * and after the run on the same data string.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: papers generated for the root org Entity are refused (data as J27GeneratePaperTest, with j26/entity-root.json: root 30 over G). */
class J27PaperParamsTest {

    /**
     * Clicks the given org in the tree and presses generate. The closed answer passes org range 1
     * and generate mode 3.
     */
    private static String generate(String data, String org) {
        return J26Data.form("bcm_invelimsheetlist", InvelimSheetListPlugin.class, data, "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree",
                "field:cslscheme=bcm_cslscheme", "set:model=3", "set:scenario=31", "set:year=32", "set:period=36", "set:cslscheme=33",
                "nodeclick:treeview_entity=" + org, "item:btn_generatepaper", "closed:generatePaper={\"orgrangeradio\": \"1\", \"generateradio\": \"3\"}");
    }

    @Test
    void papersForTheRootOrgAreRefusedAndNoSheetMade() throws Exception {
        // entity-root.json adds root 30 above G over the usual paper fixtures.
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/entity-root.json").toString();
        // The sheet count before the run is the baseline for the final check.
        int before = J26Data.read(data).getJSONArray("bcm_invlimsheetentity").size();
        // The dialog opens for model 3, and the refusal is thrown after it closes.
        String root = generate(data, "30");
        // the host shows the refusal thrown; nothing is generated
        assertTrue(root.endsWith("showForm: bcm_generatesheetset {model=3}\nexception: kd.bos.exception.KDBizException: 请选择具体组织\n"), root);
        // An equal count means the exception stopped generation before any sheet was stored.
        assertEquals(before, J26Data.read(data).getJSONArray("bcm_invlimsheetentity").size());
    }
}
