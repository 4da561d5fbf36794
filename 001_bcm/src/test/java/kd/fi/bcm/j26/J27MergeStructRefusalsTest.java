/*
 * Sends three merge structure rows to the import, each missing or misnaming one thing. It expects
 * every row to be skipped with its message and nothing stored. The rows cover a missing period
 * triple, an unknown org and an unknown merge method.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.MergeStructImportPlugin;

/** J27: merge structure rows refused by the import (j27-mergestruct.json as J27MergeStructImportTest: E1 under Group in M01). */
class J27MergeStructRefusalsTest {

    @Test
    void rowsWithoutTheirPeriodWithAnUnknownOrgOrAnUnknownMergeMethodAreRefused() throws Exception {
        String data = J26Data.copy("j27-mergestruct.json");
        // Row 0 uses only this model prefix, so it lacks scenario, year and period.
        String model = "\"ismerge\":true,\"model\":{\"shownumber\":\"M01\"},";
        // Extends the model prefix with the period keys. Rows 1 and 2 therefore fail only on the
        // org or the merge method.
        String keys = model + "\"scenario\":{\"number\":\"Actual\"},\"year\":{\"number\":\"FY2026\"},\"period\":{\"number\":\"M12\"},";
        String out = Launcher.run("import", MergeStructImportPlugin.class.getName(), "bcm_mergestructinfo",
                "[{" + model + "\"orgnumber\":\"E1\",\"orgpnumber\":\"Group\"},"
                        + "{" + keys + "\"orgnumber\":\"E9\",\"orgpnumber\":\"Group\"},"
                        + "{" + keys + "\"orgnumber\":\"E1\",\"orgpnumber\":\"Group\",\"mergemethod\":{\"number\":\"MM9\"}}]",
                "data:" + data);
        // Row 0's three missing-field messages arrive together, in scenario, year, period order.
        assertTrue(out.contains("row 0: skipped [情景不能为空！财年不能为空！期间不能为空！]\nrow 1: skipped [当前体系组织编码[E9]不存在！]\n"
                + "row 2: skipped [当前体系合并方法[MM9]不存在！]\n"), out);
        // A null under the entity key means not even the valid-looking rows were written.
        assertEquals(null, J26Data.read(data).get("bcm_mergestructinfo"), out);
    }
}
