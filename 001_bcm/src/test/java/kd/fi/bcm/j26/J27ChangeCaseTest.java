/*
 * Drives the change-case handling list through J26Data.form on a copied JSON store. It runs case
 * page 52, then recalls it, and after each step checks the page status, the cube cells, the run
 * record and the handling logs. Both calls work on the same store file, so the recall has to come
 * after the run it undoes. The last part uses a second copy whose effective dates are moved a year
 * later, and expects the run to fail.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.changecase.InvCaseHandleListPlugin;

/** J27 change cases run and recalled from the handling list on org versions (j26/invcase.json + j26/invcase-cube.json). */
class J27ChangeCaseTest {

    /**
     * The steps go in a fixed order: field bindings, then the scenario, year and scheme values,
     * then the selected page row, and the toolbar item last. Only the action differs between
     * calls.
     */
    private static String handle(String data, String action) {
        return J26Data.form("bcm_invcasehandle", InvCaseHandleListPlugin.class, data, "field:model=bcm_model", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme", "set:scenario=31", "set:year=32",
                "set:cslscheme=33", "select:billlistap=bcm_invcasepagedim:52", "item:" + action);
    }

    @Test
    void aPageOfAnEnabledCaseOnAnOrgVersionInForceMovesItsCellsAndIsRecalled() throws Exception {
        // page 52 of enabled case C01: E1 into E1, M_M01 of FY2024 (open); E1's version (type BD001) in force from 2024-01-01;
        // the case's calculation row takes account A1 into A2 (compute type 1) in the entity currency; the cube holds E1 A1 = 100
        String data = J26Data.copy("j26/invcase.json", "j26/invcase-cube.json");
        // endsWith pins the final line of the trace, so any notification printed after the result
        // would fail the test.
        assertTrue(handle(data, "btn_handle").endsWith("showSuccessNotification: 成功执行 1 条，失败0条。\n"));
        JSONObject store = J26Data.read(data);
        // The second row of bcm_invcasepagedim is the handled page. Its status is "1" after the
        // run and "2" after the recall, the same codes the handling logs use.
        assertEquals("1", store.getJSONArray("bcm_invcasepagedim").getJSONObject(1).getString("status"));
        // The cells of cube M03 are kept under _olap. Two cells means the source A1 cell stayed
        // and one A2 cell was added, at index 1.
        JSONArray cells = store.getJSONObject("_olap").getJSONArray("M03");
        assertEquals(2, cells.size());
        assertEquals("A2", cells.getJSONObject(1).getString("Account"));
        assertEquals("CNY", cells.getJSONObject(1).getString("Currency"));
        assertEquals(100, cells.getJSONObject(1).getIntValue("FMONEY"));
        // The run record keeps the source coordinates as Dimension@member pairs joined by commas.
        assertEquals("Account@A1,Entity@E1,Period@M_M01,Currency@CNY", store.getJSONArray("bcm_invcasepagedimrun").getJSONObject(0).getString("sourcedim"));
        // recalled: the moved cell and the run record are gone
        assertTrue(handle(data, "btn_back").endsWith("showSuccessNotification: 成功撤回 1 条，失败0条。\n"));
        // The store is read again so the checks see the file as the recall left it.
        store = J26Data.read(data);
        assertEquals("2", store.getJSONArray("bcm_invcasepagedim").getJSONObject(1).getString("status"));
        assertEquals(1, store.getJSONObject("_olap").getJSONArray("M03").size());
        // The whole run-record key is gone from the store, not just emptied.
        assertEquals(null, store.get("bcm_invcasepagedimrun"));
        JSONArray logs = store.getJSONArray("bcm_invchangehandlelog");
        // run (1), then recalled (2)
        assertEquals("1", logs.getJSONObject(0).getString("status"));
        assertEquals("2", logs.getJSONObject(1).getString("status"));
        // a version in force only from 2025 leaves the target org without one in the period
        String later = J26Data.copy("j26/invcase.json", "j26/invcase-cube.json");
        // A plain text replace over the file changes every bizeffdate that starts with the first
        // year to the following year, so E1's version is not yet in force in the case's period.
        String text = new String(Files.readAllBytes(Paths.get(later)), StandardCharsets.UTF_8).replace("\"bizeffdate\":\"2024", "\"bizeffdate\":\"2025");
        Files.write(Paths.get(later), text.getBytes(StandardCharsets.UTF_8));
        // A failure goes to showMessage rather than a success notification, with the reason
        // appended after a vertical bar.
        assertTrue(handle(later, "btn_handle").endsWith("showMessage: 成功执行 0 条，失败1条。 | 目标组织已失效，无法进行操作。\r\n\n"));
        // The same reason is saved on the first handling log row.
        assertEquals("目标组织已失效，无法进行操作。", J26Data.read(later).getJSONArray("bcm_invchangehandlelog").getJSONObject(0).getString("reason"));
    }
}
