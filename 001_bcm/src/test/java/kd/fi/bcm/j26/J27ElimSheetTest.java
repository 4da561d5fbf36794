/*
 * Deletes a selected elimination sheet of group G from the sheet list, on one store, twice. With
 * the period open, a confirmation is asked, and answering Yes removes one of the two sheets. After
 * the period management rows are removed from the file, the same delete is refused before any
 * confirmation appears.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin;

/** J27: elimination sheets of a group deleted from their list (j26/invcase.json + j26/sheet.json: group G above E1, its sheets S01, S02). */
class J27ElimSheetTest {

    /**
     * The helper opens the list on model 3 and G's period, clicks tree node 39, selects sheet 401
     * and clicks delete. The last step is chosen by the caller, so each call decides what follows
     * the delete click.
     */
    private static String delete(String data, String confirm) {
        return J26Data.form("bcm_invelimsheetlist", InvelimSheetListPlugin.class, data, "field:model=bcm_model", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme", "set:model=3", "set:scenario=31",
                "set:year=32", "set:period=36", "set:cslscheme=33", "nodeclick:treeview_entity=39", "select:billlistap=bcm_invlimsheetentity:401",
                "item:btn_delete", confirm);
    }

    @Test
    void theSelectedSheetOfTheGroupIsDeletedOnceConfirmedWhileItsPeriodIsOpen() throws Exception {
        String data = J26Data.copy("j26/invcase.json", "j26/sheet.json");
        // Answering Yes to delete_confirm lets the delete go ahead. The notice reports one sheet
        // and no entries removed.
        String out = delete(data, "confirm:delete_confirm=Yes");
        assertTrue(out.contains("showConfirm: 底稿含对应分录及共享至其他底稿的拓展维数据，是否确认删除？ [delete_confirm]\n"
                + "showSuccessNotification: 成功删除1个抵销底稿，0个抵销分录。\n"), out);
        // Of the two sheets S01 and S02, one remains.
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_invlimsheetentity").size());
        // G's period not open: refused before the confirmation
        JSONObject store = J26Data.read(data);
        // Removing every period management row leaves G's period not open, which is what the
        // second delete hits.
        store.remove("bcm_periodmanageentity");
        Files.write(Paths.get(data), store.toJSONString().getBytes("UTF-8"));
        // A refresh follows instead of a confirm answer. The assertion checks for the
        // closed-period tip and makes sure no confirmation appeared.
        String refused = delete(data, "item:btn_refresh");
        assertTrue(refused.contains("showTipNotification: 当前组织数据期间已关闭或未开启，无法进行操作。\n") && !refused.contains("showConfirm"), refused);
    }
}
