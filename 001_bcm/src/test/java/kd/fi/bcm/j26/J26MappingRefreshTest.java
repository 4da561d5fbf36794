/*
 * Unmaps the stored B3 pair of sheet mapping 9 without saving, refreshes, and answers Yes to the
 * warning about losing data. It then checks that the page cache and the spread are rebuilt from
 * the stored mapping.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingPlugin;

/** J26: the cell mapping page refreshed over an unsaved change (j26/cell-xls.json: sheet mapping 9 saves B3 <- source B2). */
class J26MappingRefreshTest {

    @Test
    void refreshingOverAnUnsavedUnmappingAsksThenShowsTheSavedMappingAgain() throws Exception {
        String data = J26Data.copy("j26/cell-xls.json");
        J26Data.withSpread(data);
        // B3 (row 2, col 1) selected and unmapped, then refresh
        String sel = "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}";
        String out = J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, data, "param:sheetmappingid=\"9\"", "param:scheme=\"7\"",
                "param:KEY_MODEL_ID=\"6\"", sel, sel, "item:btn_delete", "item:btn_refresh", "confirm:refreshSpread=Yes");
        // indexOf finds the first write of an empty cache, which the delete of the only pair
        // produces. The checks therefore look only at what follows the unmapping.
        String refreshed = out.substring(out.indexOf("pageCache.put: bcm_cache_data = {}\n"));
        assertTrue(refreshed.contains("showConfirm: 数据已修改，未保存会导致数据丢失，是否继续操作？ [refreshSpread]\n"), refreshed);
        // on Yes the stored mapping is read again: B3 shows its source B2 once more
        assertTrue(refreshed.contains("pageCache.put: bcm_cache_data = {\"2#1\":[\"1#1\",\"[36,1]\"]}\n"
                + "client.invokeControlMethod: bcmreport.updataValue[[{r=2, v=[B,2], c=1}]]\n"), refreshed);
    }
}
