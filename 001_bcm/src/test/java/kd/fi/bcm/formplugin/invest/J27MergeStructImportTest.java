/*
 * Imports three merge-structure rows in one launcher run: a valid child E1 under Group, a row
 * holding only an unknown model, and the same pair reversed. Only the first row is stored.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J27: merge structure rows imported for a model, scenario, year and period; wrong rows are refused with their reasons. */
class J27MergeStructImportTest {

    /**
     * Model, scenario, year and period given by number, shared by the valid row and the reversed
     * row.
     */
    private static final String KEYS = "\"model\":{\"shownumber\":\"M01\"},\"scenario\":{\"number\":\"Actual\"},"
            + "\"year\":{\"number\":\"FY2026\"},\"period\":{\"number\":\"M12\"}";

    @Test
    void importsAChildUnderItsParentAndRefusesAnUnknownModelOrAReversedPair() throws Exception {
        String data = J26Data.copy("j27-mergestruct.json");
        String out = Launcher.run("import", MergeStructImportPlugin.class.getName(), "bcm_mergestructinfo",
                "[{\"ismerge\":true," + KEYS + ",\"orgnumber\":\"E1\",\"orgpnumber\":\"Group\"},"
                        + "{\"model\":{\"shownumber\":\"M09\"}},"
                        + "{\"ismerge\":true," + KEYS + ",\"orgnumber\":\"Group\",\"orgpnumber\":\"E1\"}]",
                "data:" + data);
        // Row 1 reports both of its reasons in one message: the missing ismerge flag and the
        // unknown model M09.
        assertTrue(out.contains("row 1: skipped [是否参与合并不能为空！体系[M09]不存在！]\n"), out);
        // The reversed pair fails because Group is not a child of E1 in the data.
        assertTrue(out.contains("row 2: skipped [组织编码与上级组织编码的上下级关系不成立！]\n"), out);
        JSONArray saved = J26Data.read(data).getJSONArray("bcm_mergestructinfo");
        assertEquals(1, saved.size(), out);
        JSONObject row = saved.getJSONObject(0);
        // The imported row is reported with the id it was stored under.
        assertTrue(out.contains("row 0: imported [" + row.getLongValue("id") + "]\n"), out);
        assertEquals("E1", row.getString("orgnumber"));
        assertEquals("Group", row.getString("orgpnumber"));
        // Period M12 is stored as its id, 83.
        assertEquals(83L, row.getLongValue("period"));
        assertTrue(row.getBooleanValue("ismerge"));
    }
}
