/*
 * Deletes change case handling records from the list with given rows ticked. Ticking only the
 * successfully run record 51 is refused with a tip; ticking 51 with 53 asks for confirmation and,
 * on Yes, deletes 53 and keeps 51.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.changecase.InvCaseHandleListPlugin;

/** J27: deleting change case handling records (j26/invcase.json: page 51 run successfully, 52 and 53 not run). */
class J27CaseRunDeleteTest {

    private static String delete(String data, String ticked, String... after) {
        // The filter fields and values are set and the rows ticked before the delete button, and
        // any answer to its prompt is added after it.
        List<String> steps = new ArrayList<>(Arrays.asList("field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme", "set:scenario=31", "set:year=32", "set:cslscheme=33",
                "select:billlistap=" + ticked, "item:btn_delete"));
        steps.addAll(Arrays.asList(after));
        return J26Data.form("bcm_invcasehandle", InvCaseHandleListPlugin.class, data, steps.toArray(new String[0]));
    }

    @Test
    void aSuccessfulRunIsKeptAndTheOthersTickedWithItAreDeletedAfterYes() throws Exception {
        String data = J26Data.copy("j26/invcase.json");
        assertTrue(delete(data, "bcm_invcasepagedim:51").endsWith("showTipNotification: 成功执行记录，无法删除。\n"));
        String out = delete(data, "bcm_invcasepagedim:51,53", "confirm:delete_confirm=Yes");
        assertTrue(out.contains("showConfirm: 将要删除组织变动数据处理记录，是否继续删除？ [delete_confirm]\n"), out);
        // Records 51 and 52 remain: 51 because it ran successfully, 52 because it was never
        // ticked.
        assertEquals("[51, 52]", J26Data.read(data).getJSONArray("bcm_invcasepagedim").stream()
                .map(r -> ((JSONObject) r).get("id")).collect(Collectors.toList()).toString());
    }
}
