package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J23), round 11, fourth wave: user 1's roles on model 1 (j22/solution_perm.json, j22/solution_no_export.json) against solution AS01 of model 1 (j22/analytics_solution_store.json). */
class J23ActionsR11dTest {

    /**
     * A value typed on the solution page while its designer is open, user 1's role R2 holding the query item only (j22/solution_perm.json):
     * Yes to saving it before applying (btn_ok_cf) checks the save-data item, which R2 lacks, so the designer refuses and the cube keeps 10.
     */
    @Test
    void theDesignerDoesNotSaveTypedValuesForAUserWhoMayOnlyQuery() throws Exception {
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/solution_perm.json");
        String out = J23ActionsR10Test.designer(data, "app:cm", "spread@bcm_analyticssolutiondata:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":1,\"v\":45}]}",
                "click:btn_ok", "confirm:btn_ok_cf=Yes");
        assertTrue(out.contains("\nshowConfirm: 数据已经发生变化,是否进行保存？ [btn_ok_cf]\n"), out);
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 您没有此操作权限！\n") && !out.contains("保存成功"), out);
        assertEquals(10, J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").getJSONObject(1).getIntValue("FMONEY"));
    }

    /** Export keeps its own item: a user whose role R3 (j22/solution_no_export.json) may query and save solutions but not export is refused it. */
    @Test
    void aUserWhoMayQueryAndSaveButNotExportGetsNoFile() throws Exception {
        String out = J23ActionsR10Test.page(J08Data.join("../j22/analytics_solution_store.json", "../j22/solution_no_export.json"), "item:btn_export");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 您没有此操作权限。\n") && !out.contains("exportExcelFile"), out);
    }
}
