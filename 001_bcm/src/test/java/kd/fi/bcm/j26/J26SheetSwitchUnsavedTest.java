/*
 * Selects a cell, deletes its mapping and then presses change-sheet, checking that the page asks
 * before dropping the unsaved change and, after Yes, clears its modified flag and offers the
 * scheme's sheet mappings.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingPlugin;

/** J26: the cell mapping page switched to another sheet over an unsaved change (data as J26SheetSwitchTest). */
class J26SheetSwitchUnsavedTest {

    @Test
    void switchingSheetsOverAnUnsavedUnmappingAsksFirst() throws Exception {
        String data = J26Data.copy("j26/cell-xls.json", "j26/sheetswitch.json");
        J26Data.withSpread(data);
        String sel = "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}";
        // The cell selection is sent twice before the delete; the Yes answers the prompt raised by
        // the change-sheet press.
        String out = J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, data, "param:sheetmappingid=\"9\"", "param:scheme=\"7\"",
                "param:KEY_MODEL_ID=\"6\"", sel, sel, "item:btn_delete", "item:btn_changesheet", "confirm:close_save_confirm=Yes");
        String asked = out.substring(out.indexOf("showConfirm: "));
        assertTrue(asked.startsWith("showConfirm: 数据发生了改变，未保存的数据将会丢失，确定退出么？ [close_save_confirm]\n"), asked);
        // Yes: the scheme's sheet mappings are offered
        assertTrue(asked.endsWith("pageCache.put: hasModify = false\nshowForm: bcm_issheetmapping {multiSelect=false}\n"), asked);
    }
}
