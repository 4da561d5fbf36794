/*
 * Publishes template 101's view data as a my analysis three times on one store copy. The first
 * save stores the record and one publish log. The second is refused as a duplicate number, and a
 * number with doubled dots is refused by the number rule.
 */
package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisPlugin;

/** J22: a design published as "my analysis" (far_myanalysis, opened as MyAnalysisHelper.openAdd opens it) is saved with its publish log. */
class J22MyAnalysisPublishTest {

    /**
     * viewdata is escaped twice, once for Java and once because the param step takes a quoted JSON
     * string.
     */
    private static String publish(Path data, String number) {
        return Launcher.run("form", "far_myanalysis", MyAnalysisPlugin.class.getName(), "data:" + data, "param:dmmodelid=11",
                "param:viewdata=\"{\\\"queryConfig\\\":{\\\"dimList\\\":[]}}\"", "param:templateID=101", "field:model=fidm_model",
                "field:catalog=far_myanalysiscatalog", "set:number=" + number, "set:name=Profit", "set:catalog=300", "click:btn_save");
    }

    @Test
    void theAnalysisIsSavedOnceUnderItsNumber() throws Exception {
        // This helper copies far_templates.json, which the publish then writes into.
        Path data = J22AnalysisTemplateInfoTest.data("publish");
        assertTrue(publish(data, "MA01").contains("returnDataToParent: "));
        JSONObject all = JSON.parseObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        JSONObject saved = all.getJSONArray("far_myanalysis").getJSONObject(0);
        assertEquals("MA01", saved.getString("number"));
        assertEquals(300L, saved.getJSONObject("catalog").getLongValue("id"));
        assertEquals("{\"queryConfig\":{\"dimList\":[]}}", saved.getString("viewdata"));
        assertEquals(1, all.getJSONArray("far_analysispublish_log").size());

        // Same store, same number: the record saved above makes this a duplicate.
        String again = publish(data, "MA01");
        assertTrue(again.trim().endsWith("showErrorNotification: MA01: “编码” 已存在。"), again);
        // MA..2 breaks the rule that dots need other characters between them.
        String bad = publish(data, "MA..2");
        assertTrue(bad.trim().endsWith("showErrorNotification: MA..2: “编码” 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。"), bad);
    }
}
