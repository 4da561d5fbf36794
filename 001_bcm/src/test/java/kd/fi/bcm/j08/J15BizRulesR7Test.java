package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.computing.BizRuleListPlugin;

/** J15: the rule list's bar_copy (round 7). */
class J15BizRulesR7Test {

    private static List<JSONObject> rows(JSONObject data, String entity) {
        return data.getJSONArray(entity).stream().map(JSONObject.class::cast).collect(Collectors.toList());
    }

    /**
     * A rule copied from its process row: a new rule numbered R01copy1, placed after its source (executeseq 6), its runnable content
     * dropped and its run status "added", with its process row (execsort 3) and its template allocation. The copy reads the rule under
     * its configuration form (bcm_bizruleentityconfig), which the host keeps on the rule's own table (j08/bizcopy.json's "_tables").
     */
    @Test
    void copiedRuleFollowsItsSourceUnrunWithItsProcessAndAllocation() throws Exception {
        Path data = J08Data.join("bizrules.json", "bizcopy.json");
        String out = Launcher.run("form", "bcm_bizrulelist", BizRuleListPlugin.class.getName(), "data:" + data, "app:bcm", "field:modelbd=bcm_model",
                "param:KEY_MODEL_ID=\"1001\"", "select:billlistap=bcm_bizrulealloprocess:3001", "item:bar_copy");
        assertTrue(out.endsWith("showSuccessNotification: 复制成功。\n"), out);
        JSONObject store = J08Data.read(data);
        JSONObject copy = rows(store, "bcm_bizruleentity").get(2);
        assertEquals("R01copy1/Copy balancescopy1/6/1/null/var a = 1;", copy.getString("number") + "/" + copy.getString("name") + "/"
                + copy.getString("executeseq") + "/" + copy.getString("runstatus") + "/" + copy.getString("content") + "/" + copy.getString("debug"));
        JSONObject process = rows(store, "bcm_bizrulealloprocess").get(2);
        assertEquals(copy.getLong("id") + "/4001/3", process.getJSONObject("bizrule").getLong("id") + "/" + process.getString("member") + "/" + process.getString("execsort"));
        JSONObject allocation = rows(store, "bcm_brallocateentity").get(1);
        assertEquals(copy.getLong("id") + "/80", allocation.getJSONObject("bizrule").getLong("id") + "/" + allocation.getString("template"));
    }
}
