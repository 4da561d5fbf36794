package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.adjust.report.InvAnnualAccountImportPlugin;
import kd.fi.bcm.j08.J08Data;

/** J13: the annual-account (loss carry) import's refusals per row, an unknown model, and the override imports. */
class J13AnnualImportTest {

    private static final String ANNUAL = InvAnnualAccountImportPlugin.class.getName();

    /**
     * j13/annual-bad-rows.json: an unknown after-account, an after-account that is no loss-carry account, a before-entry without its
     * dimension, an unknown before-member are each refused with their reason; the fifth row alone is saved (seq 1, its scope 40). Then an
     * override import (j08 rows of dseq 1 and 2) replaces the stored scheme of seq 1 and adds none for dseq 2;
     * override-and-add (overridenew) adds it.
     */
    @Test
    void badRowsRefusedWithTheirReasonAndOverrideReplacesOnlyStoredSeqs() throws Exception {
        Path data = J08Data.model("annual.json");
        String out = Launcher.run("import", ANNUAL, "bcm_annualaccount", "src/test/resources/j13/annual-bad-rows.json", "data:" + data);
        assertTrue(out.contains("\"message\":\"导入失败，失败原因如下：维度：Account 下编码为 9999 的成员不存在。\""), out);
        assertTrue(out.contains("\"message\":\"导入失败，失败原因如下：节转后科目必须是损益结转科目。\""), out);
        assertTrue(out.contains("\"message\":\"导入失败，失败原因如下：节转前维度组合，维度信息不能为空。\""), out);
        assertTrue(out.contains("\"message\":\"导入失败，失败原因如下：节转前维度成员不存在。\""), out);
        assertTrue(out.endsWith("\"scope\":\"40\",\"dimension\":{\"number\":\"Account\"}}]},\"success\":true}],\"success\":false}\n"), out);
        JSONArray saved = J08Data.read(data).getJSONArray("bcm_annualaccount");
        assertEquals(1, saved.size());
        JSONObject scheme = saved.getJSONObject(0);
        assertEquals(1, scheme.getIntValue("dseq"));
        assertEquals(212L, scheme.getJSONObject("account").getLongValue("id"));
        assertEquals(40, scheme.getJSONArray("annualaccountbefore").getJSONObject(0).getIntValue("scope"));

        Launcher.run("import", ANNUAL, "bcm_annualaccount", "src/test/resources/j08/annual-rows.json", "data:" + data, "importtype=override");
        saved = J08Data.read(data).getJSONArray("bcm_annualaccount");
        assertEquals(1, saved.size());
        JSONObject before = saved.getJSONObject(0).getJSONArray("annualaccountbefore").getJSONObject(0);
        assertEquals("ANone", before.getString("dimmembernum"));
        assertEquals(10, before.getIntValue("scope"));

        // override-and-add: the row of dseq 2 is added beside the stored scheme
        Launcher.run("import", ANNUAL, "bcm_annualaccount", "src/test/resources/j08/annual-rows.json", "data:" + data, "importtype=overridenew");
        saved = J08Data.read(data).getJSONArray("bcm_annualaccount");
        assertEquals(2, saved.size());
        assertTrue(saved.stream().map(JSONObject.class::cast).anyMatch(r -> "1001".equals(r.getJSONArray("annualaccountbefore").getJSONObject(0).getString("dimmembernum"))), saved.toString());
    }

    /** A second import in add mode (the default) keeps the stored scheme of dseq 1 and adds its own row of dseq 1 after it. */
    @Test
    void addImportKeepsTheStoredSchemes() throws Exception {
        Path data = J08Data.model("annual.json");
        Launcher.run("import", ANNUAL, "bcm_annualaccount", "src/test/resources/j13/annual-anone-row.json", "data:" + data);
        String out = Launcher.run("import", ANNUAL, "bcm_annualaccount", "src/test/resources/j13/annual-cash-row.json", "data:" + data);
        assertTrue(out.endsWith("\"success\":true}],\"success\":true}\n"), out);
        JSONArray saved = J08Data.read(data).getJSONArray("bcm_annualaccount");
        assertEquals(2, saved.size(), saved.toString());
        for (JSONObject scheme : saved.toJavaList(JSONObject.class)) {
            assertEquals(scheme.getIntValue("dseq") == 1 ? "ANone" : "1001", scheme.getJSONArray("annualaccountbefore").getJSONObject(0).getString("dimmembernum"));
        }
    }

    /** Two rows of dseq 1: the later one is saved, the earlier one, not saved, is reported failed. */
    @Test
    void theEarlierRowOfARepeatedDseqReportedFailed() throws Exception {
        Path data = J08Data.model("annual.json");
        String out = Launcher.run("import", ANNUAL, "bcm_annualaccount", "src/test/resources/j13/annual-same-dseq-rows.json", "data:" + data);
        assertTrue(out.contains("\"dimmembernum\":\"ANone\",\"dimension\":{\"number\":\"Account\"}}]},\"message\":\"导入失败，失败原因如下：序号为 1 的方案重复。\",\"success\":false}"), out);
        JSONArray saved = J08Data.read(data).getJSONArray("bcm_annualaccount");
        assertEquals(1, saved.size(), saved.toString());
        assertEquals("1001", saved.getJSONObject(0).getJSONArray("annualaccountbefore").getJSONObject(0).getString("dimmembernum"));
    }

    /** Rows naming a model that is not stored: each refused, nothing saved. */
    @Test
    void rowsOfAnUnknownModelRefused() throws Exception {
        Path data = J08Data.model("annual.json");
        String out = Launcher.run("import", ANNUAL, "bcm_annualaccount", "src/test/resources/j13/annual-nomodel-rows.json", "data:" + data);
        assertEquals(2, out.split("导入失败，失败原因如下：体系不能为空\"", -1).length - 1, out);
        assertTrue(out.endsWith("\"success\":false}\n"), out);
        assertFalse(J08Data.read(data).containsKey("bcm_annualaccount") && !J08Data.read(data).getJSONArray("bcm_annualaccount").isEmpty());
    }

    /** j13/annual-unknowndim-rows.json: a before-entry naming no dimension of the model is refused with its reason; the other row is saved. */
    @Test
    void rowNamingAnUnknownDimensionRefusedAndTheOthersSaved() throws Exception {
        Path data = J08Data.model("annual.json");
        String out = Launcher.run("import", ANNUAL, "bcm_annualaccount", "src/test/resources/j13/annual-unknowndim-rows.json", "data:" + data);
        assertTrue(out.contains("\"message\":\"导入失败，失败原因如下：节转前维度组合，维度信息不能为空。\""), out);
        JSONArray saved = J08Data.read(data).getJSONArray("bcm_annualaccount");
        assertEquals(1, saved.size(), out);
        assertEquals(40, saved.getJSONObject(0).getJSONArray("annualaccountbefore").getJSONObject(0).getIntValue("scope"));
    }
}
