/*
 * Drives form plugins through Launcher.run with scripted steps ("set:" fills a field, "click:"
 * presses a button) against JSON data files, then checks the printed output or the data file
 * afterwards. The base-info test borrows J22AnalysisTemplateInfoTest's helpers to get a data copy
 * and open the template form. The dimension-defaults test copies its own store. The preview test
 * decodes the value handed back to the parent.
 */
package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.fi.bcm.formplugin.J22Files;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.faranalysis.dim.DimDefaultValuePlugin;

/** J22 rules: the checks before a template's base info is saved; how dimension defaults are saved; what the preview configuration hands back. */
class J22AnalysisRulesTest {

    /**
     * Trimming first drops the trailing newline, so the last printed action is returned: "a\nb\n"
     * gives "b".
     */
    private static String lastLine(String out) {
        String[] lines = out.trim().split("\n");
        return lines[lines.length - 1];
    }

    @Test
    void baseInfoIsNotSavedOnADuplicateOrMalformedNumberOrAnEmptyField() throws Exception {
        // All four runs share one data file, so each rejected save must leave it untouched; the
        // final read checks that T01 is still there and T..3 never got in.
        Path data = J22AnalysisTemplateInfoTest.data("rules");
        assertEquals("showTipNotification: 编码重复。", lastLine(J22AnalysisTemplateInfoTest.open(data, "set:number=T02", "click:btnok")));
        // "T..3" breaks only the rule against consecutive dots, which this message states.
        assertEquals("showTipNotification: 编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。",
                lastLine(J22AnalysisTemplateInfoTest.open(data, "set:number=T..3", "click:btnok")));
        assertEquals("showTipNotification: 名称不能为空。", lastLine(J22AnalysisTemplateInfoTest.open(data, "set:name=", "click:btnok")));
        assertEquals("showTipNotification: 存在必填项未填。", lastLine(J22AnalysisTemplateInfoTest.open(data, "set:catalog=", "click:btnok")));
        String after = new String(Files.readAllBytes(data), "UTF-8");
        assertTrue(after.contains("\"number\":\"T01\"") && !after.contains("T..3"), after);
    }

    /** Dimension defaults (far_default_dim_edit, as the defaults list opens it): a changed default is updated, a new one added. */
    @Test
    void dimensionDefaultsAreUpdatedOrAdded() throws Exception {
        Path data = J22Files.copy("dim_defaults_store.json");
        // Serialized twice, so the parameter carries a quoted JSON string rather than a raw array,
        // like the other quoted parameters.
        String dims = JSON.toJSONString(JSON.toJSONString(JSON.parseArray("[{number:'Entity',name:'Entity',dimId:31,entityName:'bcm_entitymembertree'},"
                + "{number:'Account',name:'Account',dimId:32,entityName:'bcm_accountmembertree'}]")));
        String out = Launcher.run("form", "far_default_dim_edit", DimDefaultValuePlugin.class.getName(), "data:" + data, "param:model=11",
                "param:modeltype=\"1\"", "param:dimVos=" + dims, "set:Entity=bcm_entitymembertree:101", "set:Account=bcm_accountmembertree:41",
                "click:btnok");
        // endsWith requires the return to the parent to be the last thing printed, after the save.
        assertTrue(out.endsWith("returnDataToParent: true\n"), out);
        JSONArray saved = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("far_default_dim_value");
        assertEquals(2, saved.size());
        // The first record keeps id 501 from the store, so it was updated in place, and it now
        // holds memberid 41 from the Account selection.
        assertEquals(501L, saved.getJSONObject(0).getLongValue("id"));
        assertEquals("1001", saved.getJSONObject(0).getString("defaultvalue"));
        assertEquals(41L, saved.getJSONObject(0).getLongValue("memberid"));
        // The second record is the added Entity default, and it takes its model, 11, from the
        // model parameter.
        assertEquals("Entity", saved.getJSONObject(1).getString("number"));
        assertEquals("E01", saved.getJSONObject(1).getString("defaultvalue"));
        assertEquals(11L, saved.getJSONObject(1).getLongValue("model"));
    }

    /** The preview configuration (far_preview_config) hands its result back serialized, as every opener reads it. */
    @Test
    void thePreviewConfigurationReturnsItsResultAsItsOpenersReadIt() throws Exception {
        String out = Launcher.run("form", "far_preview_config", AnalysisPreviewConfig.class.getName(), "data:" + J22AnalysisTemplateInfoTest.data("preview"),
                "param:modelId=11", "param:previewData=\"{\\\"queryConfig\\\":{\\\"dimList\\\":[]},\\\"chapterId\\\":1}\"",
                "param:previewsource=\"designanalysis\"", "click:btnok");
        // Takes everything after the marker to the end of the output, trimmed.
        String returned = out.substring(out.indexOf("returnDataToParent: ") + "returnDataToParent: ".length()).trim();
        @SuppressWarnings("unchecked")
        Map<String, String> result = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(returned);
        assertEquals("designanalysis", result.get("previewsource"));
        assertEquals(1, JSON.parseObject(result.get("previewresult")).getIntValue("chapterId"));
    }
}
