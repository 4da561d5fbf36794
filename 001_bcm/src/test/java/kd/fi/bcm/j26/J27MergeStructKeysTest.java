/*
 * Feeds five JSON rows to the merge structure import through Launcher.run. Each row must be
 * skipped with its own message, and no structure row may be stored. Each row breaks exactly one
 * key: the model, the org codes, the scenario or the parent.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.MergeStructImportPlugin;

/** J27: merge structure rows refused for their keys (j27-mergestruct.json as J27MergeStructImportTest: E1 under Group in M01). */
class J27MergeStructKeysTest {

    @Test
    void rowsWithoutModelOrOrgCodesOrWithUnknownModelScenarioOrParentAreRefused() throws Exception {
        String data = J26Data.copy("j27-mergestruct.json");
        // Holds the full model, scenario, year and period prefix. It ends in a comma so that org
        // fields can be appended after it.
        String keys = "\"ismerge\":true,\"model\":{\"shownumber\":\"M01\"},\"scenario\":{\"number\":\"Actual\"},\"year\":{\"number\":\"FY2026\"},"
                + "\"period\":{\"number\":\"M12\"},";
        // Row 0 has no model and row 1 names model M09. Row 2 has a blank org number and no
        // parent. Row 3 swaps Actual for Plan via replace, and row 4 names parent G9.
        String out = Launcher.run("import", MergeStructImportPlugin.class.getName(), "bcm_mergestructinfo",
                "[{\"ismerge\":true,\"orgnumber\":\"E1\",\"orgpnumber\":\"Group\"},"
                        + "{\"ismerge\":true,\"model\":{\"shownumber\":\"M09\"},\"orgnumber\":\"E1\",\"orgpnumber\":\"Group\"},"
                        + "{" + keys + "\"orgnumber\":\" \"},"
                        + "{" + keys.replace("Actual", "Plan") + "\"orgnumber\":\"E1\",\"orgpnumber\":\"Group\"},"
                        + "{" + keys + "\"orgnumber\":\"E1\",\"orgpnumber\":\"G9\"}]",
                "data:" + data);
        // Row 2 reports two messages inside one bracket, so the row's checks are collected before
        // it is skipped. Rows 3 and 4 show that the scenario and parent are looked up within the
        // model.
        assertTrue(out.contains("row 0: skipped [体系不能为空！]\nrow 1: skipped [体系[M09]不存在！]\nrow 2: skipped [组织编码不能为空！上级组织编码不能为空！]\n"
                + "row 3: skipped [情景[Plan]不存在！]\nrow 4: skipped [当前体系上级组织编码[G9]不存在！]\n"), out);
        // A null under the structure entity's key means the import stored nothing at all.
        assertEquals(null, J26Data.read(data).get("bcm_mergestructinfo"), out);
    }
}
