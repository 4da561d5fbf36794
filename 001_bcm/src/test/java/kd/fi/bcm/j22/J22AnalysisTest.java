/*
 * Runs the analysis design list, preview configuration, theme board, theme list, my analysis,
 * preview result and design page forms through Launcher against JSON stores built by J08Data.join.
 * Each test passes a form id, plugin class and arguments, then asserts on the recorded output text
 * or on the store read back with J08Data.read. The data paths are rebuilt for each test, so stores
 * written by one test do not reach another. The design page tests share refresh, which wraps one
 * EVENT_ITEM_REFRESH event around a component type and a raw request body.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignListPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisPreviewConfig;
import kd.fi.bcm.formplugin.faranalysis.AnalysisPreviewPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisBoardPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisListPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J22: analysis model 11 of j22/far_analysis_store.json (template T01, 101; theme TA01, 400; board B00, 450) with the
 * second analysis model 12 of j22/second_analysis_model.json.
 */
class J22AnalysisTest {

    /**
     * Joins the main analysis store with the second model's file into one store path, so model 12
     * can be chosen next to model 11.
     */
    private static Path data() throws Exception {
        return J08Data.join("../j22/far_analysis_store.json", "../j22/second_analysis_model.json");
    }

    /**
     * Builds the design list argument array: the fixed setup (model 11 in the page cache, field
     * types, model 12 set in the model picker), then the caller's steps in their given order.
     */
    private static String designList(Path data, String... steps) {
        String[] list = {"form", "far_analysis_list", AnalysisDesignListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11",
                "field:treecheckbox=boolean", "field:modelbd=fidm_model", "set:modelbd=12"};
        // The two arraycopy calls place the setup first and the steps right after it, so every
        // step runs with model 12 already chosen.
        String[] run = new String[list.length + steps.length];
        System.arraycopy(list, 0, run, 0, list.length);
        System.arraycopy(steps, 0, run, list.length, steps.length);
        return Launcher.run(run);
    }

    /** After another model is chosen in the design list, a new template is added under that model. */
    @Test
    void aTemplateAddedAfterAnotherModelIsChosenIsAddedUnderIt() throws Exception {
        String out = designList(data(), "item:bar_add");
        // The pattern fixes modelId=12, the model just chosen, rather than the cached 11. The
        // catalog id only has to be numeric.
        assertTrue(out.matches("(?s).*\nshowForm: fidm_template \\{classname=" + AnalysisDesignListPlugin.class.getName() + ", modelId=12, templateCatalogId=\\d+}\n"), out);
    }

    /** A theme board asked for a template not of the chosen model (T01 of model 11, model 12 chosen) is refused with the tip, nothing opens. */
    @Test
    void aThemeBoardOfATemplateNotOfTheChosenModelIsRefused() throws Exception {
        // Template 101 belongs to model 11 while the picker holds 12, so the subject analysis item
        // must end in the disabled tip and open no form.
        String out = designList(data(), "select:billlistap=fidm_template:101", "item:subject_analysis");
        assertTrue(out.endsWith("\nshowTipNotification: 当前数据为禁用状态。\n"), out);
    }

    /** A preview whose query has no dimension list is handed back to the opener on OK, with the query as it was. */
    @Test
    void aPreviewWithoutADimensionListIsHandedBack() throws Exception {
        // JSON.toJSONString on a String yields a quoted, escaped JSON string literal, so the form
        // receives the whole preview as one string parameter. Its queryConfig has no dimList.
        String preview = JSON.toJSONString("{\"itemList\":[],\"queryConfig\":{},\"chapterId\":1}");
        String out = Launcher.run("form", "far_preview_config", AnalysisPreviewConfig.class.getName(), "data:" + data(), "param:modelId=11",
                "param:previewData=" + preview, "param:previewsource=\"designanalysis\"", "control:varpanel=Container", "control:dimpanel=Container", "click:btnok");
        assertTrue(out.contains("returnDataToParent: "), out);
        @SuppressWarnings("unchecked")
        Map<String, String> result = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + 20).trim());
        // The empty queryConfig must come back as "{}", unchanged and with no dimList added.
        assertEquals("{}", JSON.parseObject(result.get("previewresult")).getJSONObject("queryConfig").toJSONString());
    }

    /** A board saved without a theme chosen is stored (first of its sequence) and handed back. */
    @Test
    void aBoardSavedWithoutAThemeIsStored() throws Exception {
        Path data = data();
        // The view data's queryConfig holds an empty dimList, and the themeanalysis field is
        // declared but never set, so the save runs with no theme.
        String out = Launcher.run("form", "far_themeanalysisboard", ThemeAnalysisBoardPlugin.class.getName(), "data:" + data, "app:far", "param:dmmodelid=11",
                "param:templateID=101", "param:viewdata=" + JSON.toJSONString("{\"itemList\":[],\"queryConfig\":{\"dimList\":[]},\"chapterId\":\"1\"}"),
                "field:model=fidm_model", "field:themeanalysis=far_themeanalysis", "set:number=B1", "set:name=Board1", "click:btn_save");
        JSONArray boards = J08Data.read(data).getJSONArray("far_themeanalysisboard");
        // The store starts with board 450, so a size of 2 means exactly one board was added, and
        // it sits at index 1.
        assertEquals(2, boards.size());
        // Sequence "1" checks that the board counts as the first of its sequence, even though
        // board 450 already exists.
        assertEquals("B1 1", boards.getJSONObject(1).getString("number") + " " + boards.getJSONObject(1).getString("sequence"));
        // The value handed back must be the id the store gave the new board, read from the store
        // itself.
        assertTrue(out.endsWith("returnDataToParent: " + boards.getJSONObject(1).get("id") + "\n"), out);
    }

    /** Preview in the theme list with no theme row focused opens nothing and fails nothing. */
    @Test
    void previewWithNoThemeFocusedDoesNothing() throws Exception {
        String out = Launcher.run("form", "far_themeanalysislist", ThemeAnalysisListPlugin.class.getName(), "data:" + data(), "app:far",
                "cache:dmmodelid=11", "click:btn_preview");
        // No focused row in the theme list, so after trimming the output must be completely empty:
        // no form, no tip, no exception.
        assertEquals("", out.trim());
    }

    /** The model id handed as an Integer: my analysis and the theme board still build the period picker of the view's dimensions (j22/far_permclass.json, j22/far_dims.json). */
    @Test
    void aModelIdHandedAsAnIntegerStillFiltersThePeriodPicker() throws Exception {
        // This store joins the permission class and dimension files instead of the second model.
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_permclass.json", "../j22/far_dims.json");
        // Scenario carries a member (Actual), Period carries none, so the period picker is the one
        // left to filter.
        String view = "param:viewdata=" + JSON.toJSONString("{'queryConfig':{'dimList':[{'id':'3100000000032','number':'Scenario','name':'Scenario',"
                + "'entityName':'bcm_scenemembertree','member':{'id':'3100000000201','number':'Actual'}},"
                + "{'id':'3100000000033','number':'Period','name':'Period','entityName':'bcm_periodmembertree'}]}}");
        String[][] forms = {{"far_myanalysis", MyAnalysisPlugin.class.getName(), "field:catalog=far_myanalysiscatalog"},
            {"far_themeanalysisboard", ThemeAnalysisBoardPlugin.class.getName(), "field:themeanalysis=far_themeanalysis"}};
        for (String[] form : forms) {
            // The "new:" prefix hands dmmodelid as an Integer instead of a String. Both forms get
            // the same view, template and field setup, differing only in their catalog or theme
            // field.
            String out = Launcher.run("form", form[0], form[1], "data:" + data, "param:dmmodelid=new:java.lang.Integer(\"11\")", "param:templateID=101", view,
                    "field:model=fidm_model", form[2], "control:scenario=plugin", "control:period=plugin", "f7:period");
            // Both forms must produce the identical period filter string: model 1, dimension
            // 3100000000033 and the two excluded members.
            assertTrue(out.endsWith("f7: period bcm_periodmembertree {} [model = 1 and (dimension = 3100000000033), number != LastPeriod and (number != CurrentPeriod), "
                    + "1 = 1] []\n"), out);
        }
    }

    /** A template whose chapter holds a module without properties (j22/module_no_properties.json) is copied with its chapter and module. */
    @Test
    void aTemplateWithAModuleWithoutPropertiesIsCopied() throws Exception {
        // The extra file gives template 101's chapter a module with no properties.
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/module_no_properties.json");
        String out = Launcher.run("form", "far_analysis_list", AnalysisDesignListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11",
                "field:treecheckbox=boolean", "field:modelbd=fidm_model", "select:billlistap=fidm_template:101", "item:bar_copy");
        assertTrue(out.endsWith("\nshowSuccessNotification: 复制成功。\n"), out);
        JSONObject stored = J08Data.read(data);
        // The copy gets the number T01copy and is expected third in the template array. The
        // chapter count of 2 and the module at index 1 show one chapter and one module were
        // copied.
        assertEquals("T01copy", stored.getJSONArray("fidm_template").getJSONObject(2).getString("number"));
        assertEquals(2, stored.getJSONArray("fidm_chapter").size());
        assertEquals("MOD3", stored.getJSONArray("fidm_modulerepository").getJSONObject(1).getString("number"));
    }

    /** A component whose query panel is missing, listed first, does not keep the next component from taking its query panel's member. */
    @Test
    void aComponentAfterOneWithoutItsQueryPanelTakesItsPanelsMember() throws Exception {
        // Item 1 points at a panel "gone" that no item has. Item 2 points at panel q, whose Entity
        // dim 31 holds member E01.
        String result = JSON.toJSONString("{\"itemList\":[{\"id\":\"1\",\"type\":\"bar\",\"pid\":\"gone\",\"dataset\":{\"dimParams\":[{\"id\":\"31\"}],"
                + "\"varParams\":[]}},{\"id\":\"2\",\"type\":\"bar\",\"pid\":\"q\",\"dataset\":{\"dimParams\":[{\"id\":\"31\"}],\"varParams\":[]}},"
                + "{\"id\":\"q\",\"type\":\"analysis_dimparam\",\"pid\":\"q\",\"dims\":[{\"id\":\"31\",\"isDim\":\"1\",\"member\":{\"number\":\"E01\"}}]}],"
                + "\"pageConfig\":{\"number\":\"PageConfig\"},\"queryConfig\":{\"dimList\":[]},\"chapterId\":\"1\"}");
        String out = Launcher.run("form", "far_analysispreviewresult", AnalysisPreviewPlugin.class.getName(), "data:" + data(), "param:templateId=101",
                "param:dmmodelid=11", "param:previewResultStr=" + result, "item:btn_refresh");
        // "setData[" is 8 characters long. The payload is cut from the last setData to the last
        // "]", so it is taken to close the output.
        String sent = out.substring(out.lastIndexOf("setData[") + 8, out.lastIndexOf("]"));
        JSONArray items = JSON.parseObject(sent).getJSONArray("itemList");
        // Item 2's dim parameter must receive E01 from panel q and be marked isRest YES, despite
        // item 1 having no panel.
        assertEquals("{\"number\":\"E01\"} YES", items.getJSONObject(1).getJSONObject("dataset").getJSONArray("dimParams").getJSONObject(0).getString("member")
                + " " + items.getJSONObject(1).getJSONObject("dataset").getJSONArray("dimParams").getJSONObject(0).getString("isRest"));
    }

    /*
     * J22: the design page of template 101 with a table component on DS1, calculated from the cube
     * (j22/analytics_solution_store.json with j22/far_calc.json: Head office and All entities, 10 each).
     */
    private static String refresh(String type, String request) throws Exception {
        // The request text is spliced verbatim between braces, so callers must pass JSON members.
        // The item is id 9 on data set 501, with primary key k4.
        return Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(),
                "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/far_calc.json"), "param:templateID=101", "param:number=\"T01\"",
                "param:dmmodelid=11", "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "custom:customcontrolap=EVENT_ITEM_REFRESH,"
                + "{\"primaryKey\":\"k4\",\"item\":{\"id\":\"9\",\"type\":\"" + type + "\",\"dataset\":{\"id\":\"501\",\"request\":{" + request + "}}}}");
    }

    /** A custom order naming more members than the table has rows keeps the rows it names ahead of the others. */
    @Test
    void aCustomOrderKeepsTheRowsItNamesAheadOfTheOthers() throws Exception {
        // Five members are named, but only Head office is a row. All entities is not named.
        String out = refresh("analysis_component_table", "\"TableColumns\":[{\"number\":\"Entity\",\"col_type\":\"1\"},{\"number\":\"FMONEY\",\"col_type\":\"2\"}],"
                + "\"TableSorts\":[{\"number\":\"Entity\",\"col_type\":\"1\",\"sort\":\"custom\",\"customValue\":\"North;South;East;West;Head office\"}]");
        int head = out.indexOf("\"Entity\":\"Head office\"");
        int all = out.indexOf("\"Entity\":\"All entities\"");
        // Head office comes last in the custom list yet must still print before All entities,
        // which the list does not name.
        assertTrue(head >= 0 && all > head, out);
    }

    /** A pie without a legend, its amounts sorted, is answered with its one unnamed slice. */
    @Test
    void aPieWithoutALegendSortedByAmountIsAnsweredWithItsOneSlice() throws Exception {
        String out = refresh("analysis_pie_chart_pie", "\"displayValueNumber\":\"FMONEY\",\"sortSelectY\":\"moneyAsc\"");
        // The pie's data must be a one-element array whose object holds only a numeric value, with
        // no name, since no legend is set.
        assertTrue(out.matches("(?s).*\\{\"item\":\\{\"data\":\\[\\{\"value\":\\d+}],.*"), out);
    }
}
