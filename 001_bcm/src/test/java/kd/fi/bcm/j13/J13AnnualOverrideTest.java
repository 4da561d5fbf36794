/*
 * Compares the per-row report of an override import with what it stores. A first import stores the
 * single valid scheme, seq 1, from the bad-rows file. Override then runs the j08 rows of dseq 1
 * and 2 against that same store.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.adjust.report.InvAnnualAccountImportPlugin;
import kd.fi.bcm.j08.J08Data;

/** J13: what the annual-account import's override tells the user against what it saved. */
class J13AnnualOverrideTest {

    private static final String ANNUAL = InvAnnualAccountImportPlugin.class.getName();

    /**
     * Stored: the scheme of seq 1 (j13/annual-bad-rows.json). Override with rows of dseq 1 and 2: dseq 1 replaces the stored scheme and
     * is reported saved; dseq 2 matches no stored scheme, is not saved and is reported failed (it was reported successful; mended).
     */
    @Test
    void overrideRowOfNoStoredSchemeReportedFailed() throws Exception {
        Path data = J08Data.model("annual.json");
        // This setup import's report is not checked; only the scheme it leaves behind matters.
        Launcher.run("import", ANNUAL, "bcm_annualaccount", "src/test/resources/j13/annual-bad-rows.json", "data:" + data);
        String out = Launcher.run("import", ANNUAL, "bcm_annualaccount", "src/test/resources/j08/annual-rows.json", "data:" + data, "importtype=override");
        // dseq 1 is reported successful, carrying its replacement member ANone.
        assertTrue(out.contains("\"dimmembernum\":\"ANone\",\"dimension\":{\"number\":\"Account\"}}]},\"success\":true}"), out);
        // dseq 2 is the last row reported. It fails, naming seq 2 as a scheme that does not exist,
        // and the overall success is false.
        assertTrue(out.endsWith("\"message\":\"导入失败，失败原因如下：覆盖导入：序号为 2 的方案不存在。\",\"success\":false}],\"success\":false}\n"), out);
        JSONArray saved = J08Data.read(data).getJSONArray("bcm_annualaccount");
        // Nothing is added for dseq 2, and the one scheme now holds ANone.
        assertEquals(1, saved.size());
        assertEquals("ANone", saved.getJSONObject(0).getJSONArray("annualaccountbefore").getJSONObject(0).getString("dimmembernum"));
    }
}
