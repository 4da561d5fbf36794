/*
 * Opens cell mapping 9 of scheme 7, presses the change-sheet button and picks mapping 10 in the
 * list, then checks that the page caches mapping 10, shows its saved cell pair and opens its sheet
 * page.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingPlugin;

/** J26: the cell mapping page switched to another sheet mapping (j26/cell-xls.json: sheet mapping 9 of S01 on T01; j26/sheetswitch.json: mapping 10 on sheet Other). */
class J26SheetSwitchTest {

    @Test
    void anotherSheetMappingPickedShowsItsOwnSavedMapping() throws Exception {
        String data = J26Data.copy("j26/cell-xls.json", "j26/sheetswitch.json");
        J26Data.withSpread(data);
        String out = J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, data, "param:sheetmappingid=\"9\"", "param:scheme=\"7\"",
                "param:KEY_MODEL_ID=\"6\"", "item:btn_changesheet", "closed:sheetmappingbase=rows:bcm_issheetmapping:10");
        // Only the output after the sheet mapping list opens is checked, so what mapping 9 wrote
        // on opening is left out.
        String switched = out.substring(out.indexOf("showForm: bcm_issheetmapping {multiSelect=false}\n"));
        // mapping 10's own pair (template B2 <- source C1) is shown and its sheet page opened
        assertTrue(switched.contains("pageCache.put: sheetmappingid = 10\n"), switched);
        // The cached pair and the spread update both come from mapping 10's stored data.
        assertTrue(switched.contains("pageCache.put: bcm_cache_data = {\"1#1\":[\"0#2\",\"x\"]}\n"
                + "client.invokeControlMethod: bcmreport.updataValue[[{r=1, v=[C,1], c=1}]]\n"), switched);
        assertTrue(switched.endsWith("showForm: bcm_iscellmappingspread {sheetmappingid=10}\n"), switched);
    }
}
