/*
 * Drives the model OLAP operation form through Launcher and checks two ways of starting a copy. In
 * the first, the source accounts and the years are picked by hand; in the second, a saved copy
 * scheme is chosen. Each run ends with a click on the copy button. The tests then read the printed
 * form calls and the OLAP cells written back into the same data copy. Both tests share
 * assertCopiedToFy2025, so they expect the same final cube contents.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;

/** J1: a copy over a source range of accounts, picked or from a saved scheme, locks the target's accounts and copies each account in place. */
class J01OlapCopyTest {
    /**
     * One picked member row for a closed picker callback. The id goes in through %d, so it must be
     * a long, and the number goes in through %s. Every row carries a fill type value of 10.
     */
    private static final String MEMBER = "{\"mid1\":%d,\"mnum1\":\"%s\",\"filltypevalue1\":10}";

    /**
     * Wraps one formatted member as a one-element "coll:" list. The two-account source range below
     * is built inline instead, because this helper takes only one member.
     */
    private static String pick(long id, String number) {
        return "coll:[" + String.format(MEMBER, id, number) + "]";
    }

    /**
     * Every assertion passes out as its message, so a failure prints the whole form log. The
     * success notification must be the last line printed.
     */
    private static void assertCopiedToFy2025(String data, String out) throws Exception {
        assertTrue(out.endsWith("showSuccessNotification: 方案已执行，执行情况请查看日志。\n"), out);
        JSONArray cells = J01Data.store(data).getJSONObject("_olap").getJSONArray("M1");
        // The test expects exactly two cells in cube M1: the source cell plus one copy. Index 1
        // must be the copy, so these checks depend on the order in which the store keeps its
        // cells.
        assertEquals(2, cells.size(), out);
        assertEquals("FY2025", cells.getJSONObject(1).getString("Year"));
        assertEquals("R1003", cells.getJSONObject(1).getString("Account"));
        assertEquals(100.5, cells.getJSONObject(1).getDoubleValue("FMONEY"));
    }

    @Test
    void aPickedRangeOfAccountsLocksTheTargetAndIsCopiedInPlace() throws Exception {
        long r1003 = J01Data.id("bcm_accountmembertree", "R1003");
        long r1038 = J01Data.id("bcm_accountmembertree", "R1038");
        String data = J01Data.copyWithExtra();
        // The steps run in order. The model parameter and field are set first, then the account
        // and year pickers return their selections (R1003 and R1038; FY2026 as source, FY2025 as
        // target), and btn_copy is clicked last so the copy sees all of them.
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "set:model=7101",
                "closed:from_account=coll:[" + String.format(MEMBER, r1003, "R1003") + "," + String.format(MEMBER, r1038, "R1038") + "]",
                "closed:from_Year=" + pick(J01Data.id("bcm_fymembertree", "FY2026"), "FY2026"),
                "closed:to_Year=" + pick(J01Data.id("bcm_fymembertree", "FY2025"), "FY2025"), "click:btn_copy");
        // the target shows the source's range and is locked, as the saved-scheme branch leaves it; a single target can't be put beside it
        assertTrue(out.contains("setValue: to_account = 资产总计;负债和所有者权益总计;\nsetEnable: [to_account] = false\n"), out);
        assertCopiedToFy2025(data, out);
    }

    @Test
    void aSavedSchemeWithARangeOfAccountsIsRunAsPicked() throws Exception {
        // j01/copyscheme.json: copy scheme CPY12, source accounts R1003 and R1038, years FY2026 -> FY2025
        String data = J01Data.copyWithExtra("/j01/copyscheme.json");
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "set:model=7101", "closed:btn_change=9992", "click:btn_copy");
        assertTrue(out.contains("setValue: to_account = 资产总计;负债和所有者权益总计;\nsetEnable: [to_account] = false\n"), out);
        // Only the account target is locked. The year target, filled from the scheme, is left
        // enabled.
        assertTrue(out.contains("setValue: to_year = 2025年;\nsetEnable: [to_year] = true\n"), out);
        assertCopiedToFy2025(data, out);
    }
}
