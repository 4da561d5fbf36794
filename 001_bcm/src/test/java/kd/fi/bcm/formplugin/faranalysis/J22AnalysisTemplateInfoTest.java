/*
 * Tests the analysis template base info form. One run checks that the design list opens it for the
 * ticked template. Another opens it directly on a fresh store copy, changes number, name and
 * catalog, confirms, and reads the saved record back from the file the launcher wrote.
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

import kd.fi.bcm.formplugin.J22Files;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.baseinfo.AnalysisTemplateInfoPlugin;

/** J22: the base info of an analysis design template, opened from the design list, saved into the store. */
class J22AnalysisTemplateInfoTest {

    /** A fresh copy of the test records under target/, which the launcher reads and writes back. */
    static Path data(String name) throws Exception {
        return J22Files.copy("far_templates.json");
    }

    /**
     * Runs the base info form on the given store for template 101; the caller's steps, such as
     * extra param: entries, follow the five fixed arguments.
     */
    static String open(Path data, String... steps) {
        String[] args = new String[5 + steps.length];
        args[0] = "form";
        args[1] = "far_analysis_baseinfo";
        args[2] = AnalysisTemplateInfoPlugin.class.getName();
        args[3] = "data:" + data;
        args[4] = "param:analysis_id=101";
        System.arraycopy(steps, 0, args, 5, steps.length);
        return Launcher.run(args);
    }

    /** The design list (far_analysis_list, app far) opens the base info of the template ticked in it. */
    @Test
    void theDesignListOpensTheBaseInfoOfTheSelectedTemplate() throws Exception {
        String out = Launcher.run("form", "far_analysis_list", AnalysisDesignListPlugin.class.getName(), "data:" + data("list"), "app:far",
                "cache:dmmodelid=11", "field:treecheckbox=boolean", "field:modelbd=fidm_model", "select:billlistap=fidm_template:101",
                "item:bar_baseinfo");
        // Template is null and model comes from the cached dmmodelid 11, while analysis_id 101 is
        // the id of the selected row.
        assertTrue(out.endsWith("showForm: far_analysis_baseinfo {template=null, model=11, analysis_id=101}\n"), out);
    }

    @Test
    void theTemplateIsShownAndSavedWithItsNewNumberNameAndCatalog() throws Exception {
        Path data = data("save");
        String out = open(data, "param:model=11", "set:number=T01A", "set:name=Profit by month", "set:catalog=6", "click:btnok");
        // The stored number T01 and name Profit are shown on opening, before the set steps change
        // them.
        assertTrue(out.contains("setValue: number = T01\nsetValue: name = Profit\n"), out);
        assertTrue(out.contains("returnDataToParent: Successful"), out);
        JSONObject saved = JSON.parseObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8))
                .getJSONArray("fidm_template").getJSONObject(0);
        assertEquals("T01A", saved.getString("number"));
        assertEquals("Profit by month", saved.getString("name"));
        assertEquals(6L, saved.getJSONObject("templatecatalog").getLongValue("id"));
        // The description, which no step sets, keeps its stored value through the save.
        assertEquals("monthly profit", saved.getString("description"));
    }
}
