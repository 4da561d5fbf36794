/*
 * Drives the analysis design list and the design page through the launcher, each run on a fresh
 * copy of the analysis store so no run sees another's writes. list() fixes the list's app, cached
 * model and field types and returns only the last output line, the one the tested action produced.
 * design() opens template 101 of model 11 and fires one event string on the custom control. The
 * assertions read the shown form's parameters, the notifications, or the JSON the page sends back
 * to its control.
 */
package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;

/**
 * J22: the design list's publishing items and the design page's own events (what its page sends: EVENT_MYANALYSIS, EVENT_COPY,
 * EVENT_VAR_ADD, EVENT_DS_ADD) on the analysis model of far_templates.json (template 101 enabled, 102 disabled, my analysis MA01).
 */
class J22DesignEventsTest {

    /**
     * Trimming first drops the trailing newline, so the split does not end in an empty element.
     */
    private static String lastLine(String out) {
        String[] lines = out.trim().split("\n");
        return lines[lines.length - 1];
    }

    /**
     * Argument order is form, form id, plug-in class and data file, then the fixed page setup in
     * base, then the test's steps.
     */
    private static String run(String formId, Class<?> plugin, String[] base, String... steps) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("form", formId, plugin.getName(), "data:" + J22Files.copy("far_analysis_store.json")));
        args.addAll(Arrays.asList(base));
        args.addAll(Arrays.asList(steps));
        return Launcher.run(args.toArray(new String[0]));
    }

    private static String list(String... steps) throws Exception {
        return lastLine(run("far_analysis_list", AnalysisDesignListPlugin.class,
                new String[] {"app:far", "cache:dmmodelid=11", "field:treecheckbox=boolean", "field:modelbd=fidm_model"}, steps));
    }

    /**
     * The event goes to customcontrolap as "name,json", the shape the design page's events take.
     */
    private static String design(String event) throws Exception {
        return run("far_analysisdesign", AnalysisDesignPlugin.class, new String[] {"param:appId=\"far\"", "param:templateID=101", "param:number=\"T01\"",
                "param:dmmodelid=11"}, "custom:customcontrolap=" + event);
    }

    /** From the list, an enabled template is published as a my analysis or a theme board (with its view data); a disabled one is refused. */
    @Test
    void theListPublishesEnabledTemplatesOnly() throws Exception {
        // Publishing as my analysis sends the current view data, here with an empty itemList, plus
        // the model and template ids.
        assertTrue(list("select:billlistap=fidm_template:101", "item:my_analysis").matches("showForm: far_myanalysis \\{viewdata=\\{\"itemList\":\\[\\].*\\}, dmmodelid=11, templateID=101\\}"));
        assertTrue(list("select:billlistap=fidm_template:101", "item:subject_analysis").matches("showForm: far_themeanalysisboard \\{viewdata=\\{.*\\}, dmmodelid=11, templateID=101\\}"));
        // For the disabled template 102 the two publish items refuse with different messages, so
        // each is checked on its own.
        assertEquals("showTipNotification: 所选数据已经是禁用状态。", list("select:billlistap=fidm_template:102", "item:subject_analysis"));
        assertEquals("showTipNotification: 当前分析看板已禁用，请先启用后再发布。", list("select:billlistap=fidm_template:102", "item:my_analysis"));
        assertTrue(list("select:billlistap=fidm_template:101", "item:bar_preview").matches("showForm: far_preview_config \\{previewData=\\{.*\\}, previewsource=designanalysis, modelId=11, chapterId=\\d+\\}"));
        // With no row selected, adding opens the template form in catalog 900 and passes this list
        // plug-in as classname.
        assertEquals("showForm: fidm_template {classname=" + AnalysisDesignListPlugin.class.getName() + ", modelId=11, templateCatalogId=900}", list("item:bar_add"));
    }

    /** A template's number in the list opens its design page, a theme's number its view, both as tabs of the main page. */
    @Test
    void numbersInTheListsOpenTheirPages() throws Exception {
        // The appId param step adds to the page parameters, so the opened design tab gets
        // appId=far; number and fileName come from the template record.
        assertTrue(list("param:appId=\"far\"", "hyperlink:billlistap=number,fidm_template:101").matches(
                "parent.showForm: far_analysisdesign \\{template=null, number=T01, fileName=Profit, chapterId=\\d+, dmmodelid=11, appId=far, templateID=101\\}"));
        assertEquals("parent.showForm: far_themeanalysisview {number=TA01, fileName=Theme, themeAnalysisId=400, dmmodelid=11, appId=far}",
                lastLine(run("far_themeanalysislist", kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisListPlugin.class, new String[] {"app:far", "cache:dmmodelid=11"},
                        "hyperlink:billlistap=number,far_themeanalysis:400")));
    }

    /** A link to a my analysis opens its view as a tab of the main page, or in a window; a number of no analysis is an error. */
    @Test
    void aLinkedAnalysisOpensItsView() throws Exception {
        String view = "showForm: far_myanalysisview {number=MA01, fileName=Profit, dmmodelid=11, myAnalysisId=600, appId=far}";
        assertTrue(design("EVENT_MYANALYSIS,{\"number\":\"MA01\"}").contains("parent." + view + "\n"));
        // Page cache lines are stripped so that the form shown is the last line left; with
        // openStyle newWindows it is shown without the parent. prefix.
        assertEquals(view, lastLine(design("EVENT_MYANALYSIS,{\"number\":\"MA01\",\"openStyle\":\"newWindows\"}").replaceAll("(?m)^pageCache.*\n", "")));
        assertEquals("showErrorNotification: 关联的分析报告不存在或已删除，请检查数据链接是否正确。",
                lastLine(design("EVENT_MYANALYSIS,{\"number\":\"MA09\"}").replaceAll("(?m)^pageCache.*\n", "")));
    }

    /** Copied items get new ids and a "_copy" name; a child copied with its parent points to the parent's copy, others keep their parent. */
    @Test
    void copiedItemsKeepTheirTreeAmongThemselves() throws Exception {
        String out = design("EVENT_COPY,{\"itemList\":[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\",\"pid\":1},{\"id\":3,\"name\":\"C\",\"pid\":9}]}");
        // 24 is the length of "customcontrolap.setData[", so the substring is the JSON between
        // that marker and the closing bracket of the last setData.
        String sent = out.substring(out.lastIndexOf("customcontrolap.setData[") + 24, out.lastIndexOf("]\n"));
        JSONArray items = JSON.parseObject(sent).getJSONArray("data");
        assertEquals("DATA_COPY_RESULT", JSON.parseObject(sent).getString("dataType"));
        assertEquals("A_copy", items.getJSONObject(0).getString("name"));
        assertNotEquals("1", items.getJSONObject(0).getString("id"));
        // B's pid 1 was copied too, so it now holds A's new id; C's pid 9 names no copied item and
        // is kept.
        assertEquals(items.getJSONObject(0).getString("id"), items.getJSONObject(1).getString("pid"));
        assertEquals("9", items.getJSONObject(2).getString("pid"));
    }

    /** Adding a variable or a data set opens its dialog for the template's chapter in the analysis model. */
    @Test
    void addingAVariableOrADataSetOpensItsDialog() throws Exception {
        // Both dialogs get the model twice, as DISC_MODEL_ID and dmmodelid, plus a numeric chapter
        // id; varscop and scope are 2 here.
        assertTrue(lastLine(design("EVENT_VAR_ADD,{}").replaceAll("(?m)^pageCache.*\n", ""))
                .matches("showForm: fidm_disc_variable \\{formId=fidm_disc_variable, DISC_MODEL_ID=11, varscop=2, pkId=null, chapterid=\\d+, dmmodelid=11\\}"));
        assertTrue(lastLine(design("EVENT_DS_ADD,{}").replaceAll("(?m)^pageCache.*\n", ""))
                .matches("showForm: fidm_selectaddchaptertype \\{DISC_MODEL_ID=11, chapterid=\\d+, dmmodelid=11, scope=2\\}"));
    }
}
