/*
 * Exercises the design page of template 101 through its custom control: each test sends one event,
 * sometimes followed by picker, close or toolbar steps, and inspects the printed client output.
 * design assembles the shared arguments, and each test picks the store files by calling data() or
 * joining its own set. Data set, filter, formula, save, preview and parameter tests use the design
 * store. Refresh, linkage and pivot tests use the calc store, so their values come from the cube
 * cells. One test runs the preview configuration form directly and deserializes what it returns to
 * its parent.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.faranalysis.AnalysisPreviewConfig;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J22: the design page of template 101 (data of {@link J22ComponentsAndThemesTest}) with j22/far_chapter.json: the formula record of
 * the multi-row data set DS1 (source model M01, Entity E01, the amount), a multi-value formula F1 of DS1, the variables' types and defaults,
 * and the template's chapter. Components computed from the cube run on j22/analytics_solution_store.json (model M01, cells of E01 and
 * its root for 1001) with j22/far_calc.json (analysis model 11 on M01, DS1 on Entity and E01, the process dimension's short number BP).
 */
class J22DesignPageDataSetsTest {

    /**
     * Binds customcontrolap to CustomControl so that the custom: event step has a control to be
     * delivered to.
     */
    private static final String CUSTOM = "control:customcontrolap=kd.bos.ext.form.control.CustomControl";

    /**
     * Joins the template, design, variables and chapter files into one data path; each call joins
     * them again.
     */
    private static Path data() throws Exception {
        return J08Data.join("../j22/far_analysis_store.json", "../j22/far_design.json", "../j22/far_variables_module.json", "../j22/far_chapter.json");
    }

    /**
     * Has two %s slots. The first sits before "dataset" and, when not empty, must end with a
     * comma, as the linkage config does. The second sits inside the dataset object after request
     * and must start with a comma, as the filter fragments do. Two empty strings give a plain pie
     * request keyed k4.
     */
    private static final String PIE = "{\"primaryKey\":\"k4\",\"item\":{\"id\":\"9\",\"type\":\"analysis_pie_chart_pie\",%s\"dataset\":{\"id\":\"501\","
            + "\"request\":{\"legendNumber\":\"Entity\",\"displayValueNumber\":\"FMONEY\"}%s}}}";

    /**
     * The event is appended as the last fixed argument and the caller's steps follow it, so
     * pickers and clicks answer what the event opened. A null event is concatenated as the text
     * null.
     */
    private static String design(Path data, String event, String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data,
                "param:templateID=101", "param:number=\"T01\"", "param:dmmodelid=11", CUSTOM, "custom:customcontrolap=" + event));
        args.addAll(Arrays.asList(steps));
        return Launcher.run(args.toArray(new String[0]));
    }

    /** A multi-row data set picked for a component (EVENT_DS_F7) comes back with its columns (the formula's dimension with its member, the amount) and its variables. */
    @Test
    void aMultiRowDataSetPickedForAComponentComesBackWithItsColumns() throws Exception {
        // The field type of dataset_basedata is declared before f7pick so that picking 501
        // resolves to a fidm_dataset record.
        String out = design(data(), "EVENT_DS_F7,{\"primaryKey\":\"k\"}", "field:dataset_basedata=fidm_dataset", "f7pick:dataset_basedata=501");
        assertTrue(out.contains("[{\"data\":{\"number\":\"DS1\",\"dimParams\":[],\"columns\":[{\"number\":\"Entity\",\"id\":\"Entity\",\"name\":\"Entity\",\"type\":\"LCD\","
                + "\"member\":[\"E01\"],\"col_type\":\"1\"},{\"number\":\"FMONEY\",\"name\":\"度量值\",\"id\":\"FMONEY\",\"type\":\"DM\",\"col_type\":\"2\"}],")
                && out.contains("\"type\":\"2\",\"varParams\":[{\"valuetype\":\"1\",\"number\":\"V02\",\"entryentity\":[],\"name\":\"Year\",\"defaultvalue\":\"2024\"}]}")
                && out.endsWith("\"dataType\":\"DATA_DS_F7_RESULT\",\"primaryKey\":\"k\"}]\n"), out);
    }

    /** The filter set in the data set filter dialog (fidm_dsfilter_entry) goes back to the component, with its text: dimension member by name, amount by value. */
    @Test
    void aDataSetFilterGoesBackToTheComponentAsText() throws Exception {
        // The closed value is a JSON array held inside a JSON string, so it is escaped twice: once
        // for Java and once for the step string. memberId is sent as the number 101.
        String out = design(data(), "EVENT_DS_FILTER,{\"dsId\":\"501\",\"itemId\":\"7\",\"primaryKey\":\"k3\"}", "closed:fidm_dsfilter_entry=\"["
                + "{\\\"link\\\":\\\"and\\\",\\\"dimensionNumber\\\":\\\"Entity\\\",\\\"condition\\\":\\\"=\\\",\\\"memberId\\\":101,\\\"memberNumber\\\":\\\"E01\\\"},"
                + "{\\\"link\\\":\\\"and\\\",\\\"dimensionNumber\\\":\\\"FMONEY\\\",\\\"condition\\\":\\\">\\\",\\\"value\\\":\\\"5\\\"}]\"");
        // The returned item carries memberId as the string "101". The text renders each condition
        // with its link word and separates conditions with a line break, ending with the FMONEY
        // one.
        assertTrue(out.contains("{\"data\":{\"itemId\":\"7\",\"datesetFilterItems\":[{\"dimensionNumber\":\"Entity\",\"condition\":\"=\",\"memberNumber\":\"E01\",\"link\":\"and\",\"memberId\":\"101\"},")
                && out.contains("\"datesetFilterItemsStr\":\"Entity 等于 E01 并且\\n度量值 大于 5\",\"dsId\":\"501\"}")
                && out.endsWith("\"dataType\":\"DATA_DS_FILTER_RESULT\",\"primaryKey\":\"k3\"}]\n"), out);
    }

    /** A multi-value formula of the data set picked for a component (EVENT_DATASET_FORMULA) comes back to it with the mark it was asked with. */
    @Test
    void aDataSetFormulaPickedForAComponentComesBackToIt() throws Exception {
        // The mark m1 sent with the event must come back unchanged next to the picked formula 561.
        String out = design(data(), "EVENT_DATASET_FORMULA,{\"id\":\"501\",\"primaryKey\":\"k7\",\"mark\":\"m1\"}", "field:dataset_basedata_formula=fidm_dataset_multivalue",
                "f7pick:dataset_basedata_formula=561");
        assertTrue(out.contains("[{\"data\":{\"number\":\"F1\",\"name\":\"Share\",\"id\":\"561\",\"mark\":\"m1\"},")
                && out.endsWith("\"dataType\":\"DATA_DATASET_FORMULA_RESULT\",\"primaryKey\":\"k7\"}]\n"), out);
    }

    /** A design saved (EVENT_SAVE) is shown again by refresh (btn_refresh) in the same run: the template's chapter holds the saved item. */
    @Test
    void aSavedDesignIsShownAgainOnRefresh() throws Exception {
        String out = design(data(), "EVENT_SAVE,{\"itemList\":[{\"id\":\"1\",\"name\":\"Profit bar\",\"type\":\"bar\"}],\"pageConfig\":{\"id\":\"2\",\"type\":\"analysis_pageconfig\"},"
                + "\"queryConfig\":{\"id\":\"3\",\"type\":\"analysis_queryconfig\",\"dimList\":[]}}", "item:btn_refresh");
        // Output is cut from the save notification onward, so the checks see only what the refresh
        // printed. If the save fails, indexOf returns -1 and substring throws, which fails the
        // test.
        String refreshed = out.substring(out.indexOf("showSuccessNotification: 保存成功。\n"));
        // Keys come back as name before id, unlike the saved order, so the expected text follows
        // the rendered order.
        assertTrue(refreshed.contains("\"itemList\":[{\"name\":\"Profit bar\",\"id\":\"1\",\"type\":\"bar\"}]") && refreshed.contains("\"chapterId\":\"1101\""), out);
    }

    /** A pie component on DS1 refreshed (EVENT_ITEM_REFRESH) is calculated from the cube: a slice per entity with its amount; the data set filter keeps the rows it names. */
    @Test
    void aComponentOnADataSetIsCalculatedFromTheCube() throws Exception {
        // Only the calc store files are joined here, so components are computed from the cube
        // cells rather than from saved designs.
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/far_calc.json");
        String out = design(data, "EVENT_ITEM_REFRESH," + String.format(PIE, "", ""));
        // Two slices appear, E01 and the Entity root, each worth 10. drillingdim maps every slice
        // name back to its member number for drilling.
        assertTrue(out.contains("{\"data\":{\"item\":{\"data\":[{\"name\":\"Head office\",\"value\":10},{\"name\":\"All entities\",\"value\":10}],"
                + "\"drillingdim\":{\"Entity\":{\"Head office\":\"E01\",\"All entities\":\"Entity\"}}") && out.contains("\"dataType\":\"DATA_ITEM_REFRESH_RESULT\",\"primaryKey\":\"k4\"}]"), out);
        // Filtering on Entity = E01 keeps only the Head office slice.
        String filter = ",\"datesetFilterItems\":[{\"link\":\"and\",\"dimensionNumber\":\"Entity\",\"condition\":\"=\",\"memberNumber\":\"E01\"}]";
        assertTrue(design(data, "EVENT_ITEM_REFRESH," + String.format(PIE, "", filter)).contains("{\"item\":{\"data\":[{\"name\":\"Head office\",\"value\":10}],"));
        // FMONEY > 15 removes every row because both amounts are 10, so the data array is empty.
        filter = ",\"datesetFilterItems\":[{\"link\":\"and\",\"dimensionNumber\":\"FMONEY\",\"condition\":\">\",\"value\":\"15\"}]";
        assertTrue(design(data, "EVENT_ITEM_REFRESH," + String.format(PIE, "", filter)).contains("{\"item\":{\"data\":[],"));
    }

    /** A component linked to another (EVENT_ITEM_LINKAGE, Entity = E01 in its linkage map) is recalculated for the linked member only, answered under its own id. */
    @Test
    void aLinkedComponentIsRecalculatedForTheLinkedMember() throws Exception {
        // The linkage map goes in the first PIE slot, inside the item's c.config. The answer is
        // keyed by the item id "9", not by the request's k4.
        String out = design(J08Data.join("../j22/analytics_solution_store.json", "../j22/far_calc.json"), "EVENT_ITEM_LINKAGE,"
                + String.format(PIE, "\"c\":{\"config\":{\"compLinkage\":{\"dimMap\":{\"Entity\":\"E01\"}}}},", ""));
        assertTrue(out.contains("\"data\":[{\"name\":\"Head office\",\"value\":10}],")
                && out.contains("\"dataType\":\"DATA_ITEM_REFRESH_RESULT\",\"eventName\":\"EVENT_ITEM_LINKAGE\",\"primaryKey\":\"9\"}]"), out);
    }

    /** A member picked for a parameter selector (EVENT_DIM_PARAM_F7, then the member picker closing) comes back as the selector's result, not a dimension's. */
    @Test
    void aMemberPickedForAParameterSelectorComesBackAsItsResult() throws Exception {
        // Closing the single member picker returns record 101 of bcm_entitymembertree. That is the
        // member expected under dimNumber Entity in the selector result.
        String out = design(data(), "EVENT_DIM_PARAM_F7,{\"dim\":{\"id\":31,\"number\":\"Entity\",\"shortNumber\":\"E\"},\"primaryKey\":\"p2\"}",
                "closed:singlememberf7=record:bcm_entitymembertree:101");
        assertTrue(out.contains("[{\"data\":{\"member\":{\"name\":\"Entity one\",\"number\":\"E01\",\"id\":\"101\"},\"dimNumber\":\"Entity\"},")
                && out.endsWith("\"dataType\":\"EVENT_DIM_PARAM_F7_RESULT\",\"primaryKey\":\"p2\"}]\n"), out);
    }

    /** DS1 with its Entity members turned into columns (dimnum/membernum): picked, it offers an amount column per member; a table on it gets one row of them. */
    @Test
    void aDataSetWithMembersAsColumnsIsPivotedIntoOneRow() throws Exception {
        // far_calc_columns.json is joined last to turn DS1's Entity members into columns.
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/far_calc.json", "../j22/far_calc_columns.json");
        String picked = design(data, "EVENT_DS_F7,{\"primaryKey\":\"k\"}", "field:dataset_basedata=fidm_dataset", "f7pick:dataset_basedata=501");
        // Each member becomes its own DM column named Entity='<member>', and no FMONEY column
        // remains.
        assertTrue(picked.contains("{\"type\":\"DM\",\"number\":\"Entity='E01'\",\"name\":\"度量值- Head office\",\"id\":\"Entity='E01'\",\"col_type\":\"2\"},"
                + "{\"type\":\"DM\",\"number\":\"Entity='Entity'\",\"name\":\"度量值- All entities\",\"id\":\"Entity='Entity'\",\"col_type\":\"2\"}]") && !picked.contains("FMONEY"), picked);
        // The table asks for both member columns by number, each with col_type 2.
        String table = design(data, "EVENT_ITEM_REFRESH,{\"primaryKey\":\"k4\",\"item\":{\"id\":\"9\",\"type\":\"analysis_component_table\",\"dataset\":{\"id\":\"501\","
                + "\"request\":{\"TableColumns\":[{\"number\":\"Entity='E01'\",\"col_type\":\"2\"},{\"number\":\"Entity='Entity'\",\"col_type\":\"2\"}]}}}}");
        // The pivot yields a single row holding both members' amounts of 10.
        assertTrue(table.contains("{\"item\":{\"data\":[{\"Entity='E01'\":10,\"Entity='Entity'\":10}],"), table);
    }

    /** A direct preview (EVENT_PREVIEW2) shows the page in place, as a preview, without the member dialog; the toolbar switches to the preview's buttons. */
    @Test
    void aDirectPreviewShowsThePageInPlace() throws Exception {
        String out = design(data(), "EVENT_PREVIEW2,{\"itemList\":[{\"id\":\"1\",\"type\":\"bar\"}],\"pageConfig\":{\"number\":\"PageConfig\"},\"queryConfig\":{\"dimList\":[]},\"chapterId\":\"1101\"}");
        // Output is cut from the point where the operation is cached, so the checks cover only
        // what the preview printed.
        String shown = out.substring(out.indexOf("pageCache.put: KEY_CUSTOM_OPERATION = EVENT_PREVIEW2\n"));
        // designMode false marks the preview, and the absence of showForm shows that no member
        // dialog opened.
        assertTrue(shown.contains("\"dataType\":\"DATA_PREVIEW_RESULT\",\"designMode\":false,\"itemList\":[{\"id\":\"1\",\"type\":\"bar\"}]")
                && shown.contains("\nsetVisible: [btn_return, btn_allscreen] = true\n") && !shown.contains("showForm"), out);
    }

    /** A text variable of the query (V02) gets a field in the preview configuration with its default; the value typed there becomes the preview query's value. */
    @Test
    void aTextVariableTypedInThePreviewConfigurationGoesIntoThePreviewsQuery() throws Exception {
        // JSON.toJSONString on a String produces a quoted, escaped JSON string literal, so
        // previewData receives the whole config as one string value.
        String preview = JSON.toJSONString("{\"itemList\":[],\"queryConfig\":{\"dimList\":[{\"number\":\"V02\",\"name\":\"Year\",\"valuetype\":1,\"vartype\":\"1\","
                + "\"defaultvalue\":\"2024\",\"isDim\":\"0\"}]},\"chapterId\":1}");
        // Both panels are declared as containers so that the variable field can be built. V02 is
        // typed as 2025 after it shows its default, and then OK is clicked.
        String out = Launcher.run("form", "far_preview_config", AnalysisPreviewConfig.class.getName(), "data:" + data(), "param:modelId=11", "param:previewData=" + preview,
                "param:previewsource=\"designanalysis\"", "control:varpanel=Container", "control:dimpanel=Container", "set:V02=2025", "click:btnok");
        // The field was first filled with the default 2024 taken from the query config.
        assertTrue(out.contains("\nsetValue: V02 = 2024\n"), out);
        @SuppressWarnings("unchecked")
        Map<String, String> result = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + 20).trim());
        // The typed value 2025 replaces the default in the first dimList entry of the returned
        // preview query.
        assertEquals("2025", JSON.parseObject(result.get("previewresult")).getJSONObject("queryConfig").getJSONArray("dimList").getJSONObject(0).getString("defaultvalue"));
    }

    /** Undo (btn_backward) and redo (btn_forward) ask the page's component to step back and forward. */
    @Test
    void undoAndRedoAreHandedToThePagesComponent() throws Exception {
        // No custom event is sent, so only the two toolbar items act.
        String out = design(data(), null, "item:btn_backward", "item:btn_forward");
        // (?s) lets .* cross lines, and \d+ accepts any t value. The undo line must directly
        // precede the redo line, which must end the output.
        assertTrue(out.matches("(?s).*\nclient.invokeControlMethod: customcontrolap.setData\\[\\{\"t\":\\d+,\"dataType\":\"DATA_UNDO\"}]\n"
                + "client.invokeControlMethod: customcontrolap.setData\\[\\{\"t\":\\d+,\"dataType\":\"DATA_REDO\"}]\n"), out);
    }
}
