/*
 * Each page test opens the solution page on its own copy of analytics_solution_store.json through
 * page, then appends spread, item and confirm steps that play user actions in order. The tests
 * that save read the data file back as JSON. The designer tests run bcm_analyticsdimdesign as the
 * form with the solution page as its parent; calls made on the parent are recorded with a parent.
 * prefix.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;

/**
 * J23: cells of the solution page (bcm_analyticssolutiondata) typed in through the spread's events: the stored solution AS01 shows
 * account 1001 by process IRpt of E01, FY2026, M_M01 (cube value 10); the model may save data (CM008) and has no period management (CM012).
 */
class J23SolutionCellsTest {

    private static String page(Path data, String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + data, "app:cm", "param:model=1", "field:model=bcm_model", "control:pagedimpanel=Container"));
        args.addAll(Arrays.asList(steps));
        return Launcher.run(args.toArray(new String[0]));
    }

    /**
     * Builds a spread UPDATE_MULVALUE event for one cell, with value inserted as raw JSON. For
     * example, typed(1, 1, "45") gives {"values":[{"r":1,"c":1,"v":45}]}, while text must be
     * passed with its own quotes.
     */
    private static String typed(int row, int col, String value) {
        return "spread:UPDATE_MULVALUE={\"values\":[{\"r\":" + row + ",\"c\":" + col + ",\"v\":" + value + "}]}";
    }

    /** A number typed in the data cell is saved to the cube once the user confirms (btn_savedata), with a log of the old and new value. */
    @Test
    void aTypedValueIsSavedToTheCube() throws Exception {
        Path data = J22Files.copy("analytics_solution_store.json");
        String out = page(data, typed(1, 1, "45"), "item:btn_savedata", "confirm:confirm_save=Yes");
        assertTrue(out.contains("showConfirm: 是否保存已修改的数据？ [confirm_save]\n"), out);
        // The success tip is searched only after the confirm, so it must come from answering Yes.
        assertTrue(out.substring(out.indexOf("[confirm_save]")).contains("\nshowSuccessNotification: 保存成功。\n"), out);
        JSONObject store = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8"));
        // Cube cells sit under _olap, keyed by the model number M01; element 1 is the cell whose
        // entity the next line checks as E01.
        JSONObject cell = store.getJSONObject("_olap").getJSONArray("M01").getJSONObject(1);
        assertEquals("E01", cell.getString("Entity"));
        assertEquals(45, cell.getIntValue("FMONEY"));
        // The first save log entry pairs the cube's old value 10 with the typed 45.
        JSONObject log = store.getJSONArray("bcm_analyticsavelog_entry").getJSONObject(0);
        assertEquals(10, log.getIntValue("oldvalue"));
        assertEquals(45, log.getIntValue("newvalue"));
    }

    /** Refreshing after a typed value asks whether to save it; "No" reads the cube's value again and the page is no longer changed. */
    @Test
    void refreshAfterATypedValueAsksToSave() throws Exception {
        String out = page(J22Files.copy("analytics_solution_store.json"), typed(1, 1, "45"), "item:btn_refresh", "confirm:refresh_cf=No");
        // Checks look only after the refresh confirm, so the restored value 10 must follow the No
        // answer.
        String after = out.substring(out.indexOf("showConfirm: 数据已经发生变化,是否进行保存？ [refresh_cf]\n"));
        assertTrue(after.contains("client.invokeControlMethod: report.updataValue[[{r=1, v=10, c=1}]]\n"), out);
        assertTrue(after.endsWith("pageCache.put: is_modify = false\n"), out);
    }

    /** Text typed in a data cell is cleared with a tip, so there is nothing to save. */
    @Test
    void textInADataCellIsRefused() throws Exception {
        String out = page(J22Files.copy("analytics_solution_store.json"), typed(1, 1, "\"abc\""), "item:btn_savedata");
        // Both tips must appear in this order: the cell is cleared first, so the save then finds
        // no changed value.
        assertTrue(out.endsWith("showTipNotification: 不支持填入非数值内容!\nshowTipNotification:  没有改变任何值，不需要保存。\n"), out);
    }

    /** A member typed in the row header as the page shows it, its name holding a space, takes the row (its data read again); a name of no member is refused. */
    @Test
    void aMemberTypedInTheRowHeaderTakesTheRow() throws Exception {
        // The store: step renames account 42 before the page opens, so the typed header 2001 Long
        // debt must be matched with its space.
        String out = page(J22Files.copy("analytics_solution_store.json"), "store:bcm_accountmembertree:42.name=Long debt", typed(1, 0, "\"2001 Long debt\""));
        // Output is taken from the last time btn_savelog is hidden, which leaves out the calls of
        // the first load.
        String after = out.substring(out.lastIndexOf("setVisible: [btn_savelog] = false"));
        assertTrue(after.contains("client.invokeControlMethod: report.updataValue[[{r=1, v=2001 Long debt, c=0}]]\n"), out);
        assertTrue(after.contains("client.invokeControlMethod: report.updataValue[[{r=1, v=null, c=1}]]\n"), out);
        // A separate run: a header naming no member must end on the not-found tip.
        assertTrue(page(J22Files.copy("analytics_solution_store.json"), typed(1, 0, "\"9999 None\""))
                .endsWith("showTipNotification: 当前维度成员不存在。\n"));
    }

    /** The selected cell's data is traced (btn_linkdata): the trace gets the cell's members, its value and the page's members. */
    @Test
    void theSelectedCellIsTraced() throws Exception {
        String out = page(J22Files.copy("analytics_solution_store.json"), "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[1]}", "item:btn_linkdata");
        // The whole showForm line is compared. It holds the cell's Account 1001 and Process IRpt
        // with value 10, the page members in commonMemberList, and entity E01 mapped to id 101.
        assertTrue(out.endsWith("showForm: bcm_datatrace {period=81, year=71, scenario=22, selectDimCell=[{Account=1001, Process=IRpt, cellValue=10}], "
                + "orgNumberIdMap={E01=101}, model=1, schemeId=0, commonMemberList={Entity=E01, Year=FY2026, Currency=CNY, Period=M_M01, Scenario=Actual}}\n"), out);
    }

    /**
     * The designer (bcm_analyticsdimdesign) opened from the solution page applies its solution (btn_ok): the page takes the designer's page
     * member (the root entity instead of E01, its cube cell 10) and reads its data again.
     */
    @Test
    void theDesignerAppliesItsSolutionToTheSolutionPage() throws Exception {
        // The parent steps build the solution page as the designer's parent, with its own plugin,
        // parameter, field type and app. set:entity=100 changes the designer's page member before
        // btn_ok.
        String out = Launcher.run("form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(), "data:" + J22Files.copy("analytics_solution_store.json"),
                "param:model=1", "parentform:bcm_analyticssolutiondata", "parentplugin:" + AnalyticsSolutionDataPlugin.class.getName(), "parentparam:model=1",
                "parentfield:model=bcm_model", "parentapp:cm", "control:pagedimpanel=Container", "set:entity=100", "click:btn_ok");
        assertTrue(out.contains("parent.setValue: entity = 101\n"), out);
        // Cutting at the designer's last showing of entity 101 keeps the checks below to the apply
        // step.
        String applied = out.substring(out.lastIndexOf("setValue: entity = bcm_entitymembertree{id=101"));
        assertTrue(applied.contains("\nparent.setValue: entity = 100\n"), out);
        assertTrue(applied.contains("\nparent.client.invokeControlMethod: report.updataValue[[{r=1, v=10, c=1}]]\n"), out);
        // Apply must end by setting the sheet name and then removing queryData from the parent's
        // cache, with no notification of any kind in the whole run.
        assertTrue(applied.endsWith("parent.client.invokeControlMethod: report.setSheetName[Cash]\nparent.pageCache.remove: queryData\n") && !out.contains("Notification"), out);
    }

    /**
     * A value typed on the solution page while its designer is open marks the designer modified: the designer's apply (btn_ok) asks to save
     * first, and Yes saves the value into the cube before the page reads its data again.
     */
    @Test
    void theDesignerAsksToSaveTheValuesTypedOnTheSolutionPage() throws Exception {
        Path data = J22Files.copy("analytics_solution_store.json");
        String out = Launcher.run("form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(), "data:" + data, "param:model=1",
                "parentform:bcm_analyticssolutiondata", "parentplugin:" + AnalyticsSolutionDataPlugin.class.getName(), "parentparam:model=1",
                "parentfield:model=bcm_model", "parentapp:cm", "control:pagedimpanel=Container", "spread@bcm_analyticssolutiondata:" + typed(1, 1, "45").substring(7),
                "click:btn_ok", "confirm:btn_ok_cf=Yes");
        // The designer's own cache gets is_modify true, and btn_ok then asks btn_ok_cf before
        // applying.
        assertTrue(out.contains("\npageCache.put: is_modify = true\n") && out.contains("\nshowConfirm: 数据已经发生变化,是否进行保存？ [btn_ok_cf]\n"), out);
        assertTrue(out.contains("\nparent.showSuccessNotification: 保存成功。\n"), out);
        assertEquals(45, JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONObject("_olap").getJSONArray("M01").getJSONObject(1).getIntValue("FMONEY"));
    }

    /** The data unit (thousands) divides the shown value; numbers only shows the members' numbers. */
    @Test
    void dataUnitAndNumbersChangeWhatTheCellsShow() throws Exception {
        String out = page(J22Files.copy("analytics_solution_store.json"), "item:btn_unit3", "item:btn_number");
        String after = out.substring(out.lastIndexOf("setVisible: [btn_savelog] = false"));
        // The cube value 10 divided by 1000 shows as 0.01, and the chosen unit is cached as
        // dataunit.
        assertTrue(after.contains("report.updataValue[[{r=1, v=0.01, c=1}]]\npageCache.put: dataunit = btn_unit3\n"), out);
        // With numbers only, the row header becomes 1001 and the column header IRpt.
        assertTrue(after.contains("report.updataValue[[{r=1, v=1001, c=0}]]\nclient.invokeControlMethod: report.updataValue[[{r=0, v=IRpt, c=1}]]\n"), out);
    }
}
