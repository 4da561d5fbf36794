/*
 * Picks account 1001 through the F7 list for cell (3,5) of a new row on mapping 11, then saves.
 * The picked member and the row's defaults reach the spread, but the save is refused because the
 * row has no target Account.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;

/** J26: a member picked in the F7 list of a combination mapping's source column (data j26/dimmap-savedrow.json, mapping 11: one saved row on row 2). */
class J26MemberPickTest {

    @Test
    void memberPickedForASourceCellOfANewRowIsShownAndTheRowWithoutItsTargetIsRefused() throws Exception {
        String data = J26Data.copy("j26/dimmap-savedrow.json");
        // the F7 button of cell (3,5), the Ledger account column, as the spread reports it; the list hands back account 1001
        String out = J26Data.form("bcm_isdimmemberandcomsetting", ISDimMemberAndComSettingPlugin.class, data, "param:KEY_MODEL_ID=\"7\"",
                "param:dimmapid=11", "param:schemeid=7", "cache:f7select=3,5", "spread:CELL_SELECT={\"selRows\":[3],\"selCols\":[5]}",
                "closed:memf7=rows:bd_accountview:95", "item:bar_save");
        // the new row gets its group number and default operator and scope, the cell the picked member
        assertTrue(out.contains("report.updataValue[[{r=3, v=加, c=3}, {r=3, v=2, c=0}, {r=3, v=等于, c=4}, {r=3, v=等于, c=4}, "
                + "{r=3, v=1001|Cash at bank, c=5}]]\n") && out.contains("pageCache.remove: f7select\n"), out);
        // Sheet row 3 is reported as row 4, so the message counts rows from one while the spread
        // counts from zero.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 第4行“Account”不能为空。\n"), out);
        // The refused save leaves only the earlier saved group map row.
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_isgroupmap").size());
    }
}
