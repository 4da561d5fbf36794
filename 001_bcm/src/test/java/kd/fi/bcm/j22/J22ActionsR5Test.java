package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisViewPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J22 to J25), round 5: data files are earlier j22 records with j22r5/ additions (joined as J08Data.join does). */
class J22ActionsR5Test {

    /**
     * J23: the solution page locks a data cell whose entity is not effective in the page's period (ValidEntityControl, colour #FABF8F).
     * E01's change record (type BD001 of bcm_invchangetype) takes effect on 2020-01-01: effective in FY2026 M_M01, the cell stays open;
     * moved to 2027-01-01, E01 is not yet effective and the cell is locked.
     */
    @Test
    void aCellOfAnEntityNotEffectiveInThePeriodIsLocked() throws Exception {
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/valid_entity.json");
        String open = statusOfTheCell(data);
        assertTrue(open.endsWith("report.setCellStyle[[{cc=1, rc=1, r=1, style={bkc=#FFFFFF}, c=1}]]\n"), open);
        Files.write(data, new String(Files.readAllBytes(data), StandardCharsets.UTF_8).replace("2020-01-01", "2027-01-01").getBytes(StandardCharsets.UTF_8));
        String locked = statusOfTheCell(data);
        assertTrue(locked.endsWith("report.lockCell[[{cc=1, rc=1, r=1, c=1}]]\nclient.invokeControlMethod: report.setCellStyle[[{cc=1, rc=1, r=1, style={bkc=#FABF8F}, c=1}]]\n"), locked);
    }

    /** What the page sends for the data cell (1,1) once it has unlocked the data area, up to the sheet's name. */
    private static String statusOfTheCell(Path data) {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data, "app:cm", "param:model=1",
                "field:model=bcm_model", "control:pagedimpanel=Container").replaceAll("(?m)^.*setFListCell.*\n", "");
        String from = out.substring(out.indexOf("report.unlockCell[[{cc=1, rc=1, r=1, c=1}]]"));
        return from.substring(0, from.indexOf("client.invokeControlMethod: report.setSheetName"));
    }

    /** The design page (far_analysisdesign) of template 101 of analysis model 11, with the data sets of j22/far_design.json. */
    private static String design(Path data, String event) {
        return Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data, "param:templateID=101", "param:number=\"T01\"",
                "param:dmmodelid=11", "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "custom:customcontrolap=" + event, "confirm:callbackid_delDataSet_confirm=Yes");
    }

    /** J22: a data set's filter opens for a multi-row data set (DS1) only; a data set deleted on the page (confirmed) leaves the store and the page's list. */
    @Test
    void theDesignPageFiltersMultiRowDataSetsAndDeletesADataSet() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_design.json");
        assertTrue(design(data, "EVENT_DS_FILTER,{\"dsId\":\"502\"}").contains("showTipNotification: 选择的“数据集”必须是多行。\n"));
        String filter = design(data, "EVENT_DS_FILTER,{\"dsId\":\"501\",\"datesetFilterItems\":[{\"f\":\"a\"}]}");
        assertTrue(filter.contains("showForm: fidm_dsfilter_entry {filter=[{\"f\":\"a\"}], dmmodelid=11, datasetId=501, KEY_MODEL_ID=11}\n"), filter);
        String deleted = design(data, "EVENT_DS_DELETE,{\"id\":\"501\"}");
        assertTrue(deleted.contains("showSuccessNotification: 删除成功。\n") && deleted.contains("\"dataType\":\"DATA_DS_REFRESH\""), deleted);
        assertEquals("[502]", J08Data.read(data).getJSONArray("fidm_dataset").stream().map(d -> ((JSONObject) d).get("id")).collect(Collectors.toList()).toString());
    }

    /** J22: drilling into a member with members below it (E01) adds it to the item's drilling path and recalculates the item; a leaf (E02) leaves the item as it is. */
    @Test
    void drillingIntoAMemberAddsItToTheItemsPath() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_design.json");
        String drill = "EVENT_ITEM_DRILLING,{\"primaryKey\":\"k1\",\"drilling\":{\"type\":\"1\",\"path\":[{\"dimensionNumber\":\"Entity\",\"number\":\"E01\"}]},"
                + "\"item\":{\"id\":\"9\",\"c\":{\"config\":{\"dataDrillingDown\":{\"path\":[]}}}}}";
        assertTrue(design(data, drill).contains("\"dataDrillingDown\":{\"path\":[{\"dimensionNumber\":\"Entity\",\"number\":\"E01\"}]}"));
        String leaf = design(data, drill.replace("E01", "E02"));
        assertTrue(leaf.contains("{\"data\":{\"item\":{\"c\":{\"config\":{\"dataDrillingDown\":{\"path\":[]}}},\"id\":\"9\"}}"), leaf);
    }

    /** J22: members chosen on the theme view (EVENT_ITEM_REFRESHANDSAVE) are kept in the selected board's saved view, and the item is refreshed. */
    @Test
    void theThemeViewKeepsTheChosenMembersInItsBoard() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json");
        String out = Launcher.run("form", "far_themeanalysisview", ThemeAnalysisViewPlugin.class.getName(), "data:" + data, "param:themeAnalysisId=400",
                "param:dmmodelid=11", "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "custom:customcontrolap=EVENT_ITEM_REFRESHANDSAVE,{\"selectId\":\"450\","
                        + "\"primaryKey\":\"k2\",\"queryConfig\":{\"dimList\":[{\"number\":\"Entity\",\"member\":{\"number\":\"E01\"}}]},\"item\":{\"id\":\"1\"}}");
        assertTrue(out.contains("{\"data\":{\"item\":{\"id\":\"1\"}}") && out.contains("\"dataType\":\"DATA_ITEM_REFRESH_RESULT\",\"primaryKey\":\"k2\""), out);
        String view = J08Data.read(data).getJSONArray("far_themeanalysisboard").getJSONObject(0).getString("viewdata");
        assertTrue(view.contains("\"dimList\":[{\"number\":\"Entity\",\"member\":{\"number\":\"E01\"}}]"), view);
    }
}
