package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J23), round 11: solution AS01 of model 1 (j22/analytics_solution_store.json), user 1's role R2 on model 1 holding the query item only (j22/solution_perm.json). */
class J23ActionsR11Test {

    /** A user whose roles may only query solutions is refused saving one (btn_save, the edit item), and the solution is left unstamped. */
    @Test
    void aUserWhoMayOnlyQueryDoesNotSaveASolution() throws Exception {
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/solution_creator.json", "../j22/solution_perm.json");
        String out = J23ActionsR10Test.page(data, "item:btn_save");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 您没有此操作权限。\n") && !out.contains("保存成功"), out);
        assertNull(J08Data.read(data).getJSONArray("bcm_analyticssoluentry").getJSONObject(0).get("updateuserid"));
    }

    /** In the designer, a period typed in (fuzzy search of "period") leaves out M_M02, in a permission class the user holds no rights in (j22/period_hidden.json). */
    @Test
    void thePeriodSearchOfTheDesignerLeavesOutPeriodsWithoutRights() throws Exception {
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/period_hidden.json");
        String out = J23ActionsR10Test.designer(data, "control:period=plugin", "fuzzy:period=M_M");
        assertTrue(out.endsWith("\nfuzzy: period [81]\n"), out.substring(Math.max(0, out.length() - 300)));
    }
}
