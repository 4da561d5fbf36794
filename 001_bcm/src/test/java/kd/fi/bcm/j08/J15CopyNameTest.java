/*
 * Checks copy numbering when many copies already exist. The test appends ten copy-numbered rules
 * to the store, writes it back, runs bar_copy on the list and reads the new rule's number. The
 * expected R01copy11 means the suffix must go past the highest one in use, ten, and not reuse
 * R01copy10.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.computing.BizRuleListPlugin;

/** J15: the rule list's bar_copy numbers a copy after the highest copy number already used (CreateCopyNameUtil). */
class J15CopyNameTest {

    /** R01copy1 to R01copy10 exist: the new copy is R01copy11, not a second R01copy10. */
    @Test
    void copyAfterTenCopiesTakesNumberEleven() throws Exception {
        Path data = J08Data.join("bizrules.json", "bizcopy.json");
        JSONObject store = J08Data.read(data);
        JSONArray rules = store.getJSONArray("bcm_bizruleentity");
        // Adds ids 2101 to 2110, numbered R01copy1 to R01copy10, each under model 1001, the same
        // model id the list is opened with.
        for (int i = 1; i <= 10; i++) {
            rules.add(new JSONObject().fluentPut("id", 2100 + i).fluentPut("number", "R01copy" + i).fluentPut("name", "Copy balancescopy" + i)
                    .fluentPut("model", new JSONObject().fluentPut("_entity", "bcm_model").fluentPut("id", 1001)));
        }
        // Rewrites the store before the run so the list reads the ten added rules.
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("form", "bcm_bizrulelist", BizRuleListPlugin.class.getName(), "data:" + data, "app:bcm", "field:modelbd=bcm_model",
                "param:KEY_MODEL_ID=\"1001\"", "select:billlistap=bcm_bizrulealloprocess:3001", "item:bar_copy");
        assertTrue(out.endsWith("showSuccessNotification: 复制成功。\n"), out);
        rules = J08Data.read(data).getJSONArray("bcm_bizruleentity");
        // The new copy is expected as the last rule row.
        assertEquals("R01copy11", rules.getJSONObject(rules.size() - 1).getString("number"), out);
    }
}
