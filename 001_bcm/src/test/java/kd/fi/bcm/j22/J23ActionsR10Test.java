package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.formplugin.analytics.DimDesignerControlPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J23), round 10: solution AS01 of j22/analytics_solution_store.json. */
class J23ActionsR10Test {

    /** The solution page (of model 1, app cm) with the steps given. */
    static String page(Path data, String... steps) throws Exception {
        List<String> run = new ArrayList<>(Arrays.asList("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data,
                "app:cm", "param:model=1", "field:model=bcm_model", "control:pagedimpanel=Container"));
        run.addAll(Arrays.asList(steps));
        return Launcher.run(run.toArray(new String[0]));
    }

    /** The designer opened by the solution page (of model 1, app cm), with the steps given. */
    static String designer(Path data, String... steps) throws Exception {
        List<String> run = new ArrayList<>(Arrays.asList("form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(), "data:" + data,
                "param:model=1", "parentform:bcm_analyticssolutiondata", "parentplugin:" + AnalyticsSolutionDataPlugin.class.getName(), "parentparam:model=1",
                "parentfield:model=bcm_model", "parentapp:cm", "control:pagedimpanel=Container"));
        run.addAll(Arrays.asList(steps));
        return Launcher.run(run.toArray(new String[0]));
    }

    /**
     * In the designer the solution page shows, with Entity (E01) and Account on the rows (j22/solution_two_rows.json), Entity dragged onto the
     * columns (drop, many to many) keeps its members there; applied (btn_ok), with E01 in force for the period (j22/valid_entity.json), the
     * solution page heads its column E01 under its parent and reads 1001's cell for it (10).
     */
    @Test
    void aRowDimensionDraggedOntoTheColumnsKeepsItsMembers() throws Exception {
        String out = designer(J08Data.join("../j22/analytics_solution_store.json", "../j22/valid_entity.json", "../j22/solution_two_rows.json"),
                "custom:designer=drop,[\"colpanel\",\"entitymul\"]", "click:btn_ok");
        String dropped = out.substring(out.indexOf("pageCache.put: EXCHANGE = MulToMul\n"), out.indexOf("pageCache.remove: EXCHANGE\n"));
        String applied = out.substring(out.indexOf("\nparent.pageCache.put: queryData = queryData\n"));
        assertTrue(dropped.contains("\nsetValue: entitymul = E01 Head office;\n") && dropped.contains("\npageCache.put: entitymulCache = 101;10\n")
                && applied.contains("{r=1, v=Entity_E01 Head office, c=1}]]\n")
                && applied.contains("\nparent.client.invokeControlMethod: report.updataValue[[{r=2, v=10, c=1}]]\n"), out.substring(out.length() - 400));
    }

    /** In the designer, another scenario (the scenario root) clears the page's period, so applying (btn_ok) asks for a page member and hands nothing back. */
    @Test
    void anotherScenarioClearsThePeriodAndApplyingAsksForIt() throws Exception {
        String out = designer(J22Files.copy("analytics_solution_store.json"), "set:scenario=90005", "click:btn_ok");
        String changed = out.substring(out.lastIndexOf("\nsetValue: period = null\n"));
        assertTrue(changed.endsWith("\nshowTipNotification: 请给页面维选择维度成员！\n") && !changed.contains("parent."), out.substring(out.length() - 400));
    }

    /** The extended data of two cells selected at once (header and data cell of column B, context menu openExtDataTrace) is not traced: one cell only. */
    @Test
    void theExtendedDataOfSeveralCellsIsNotTraced() throws Exception {
        String out = page(J22Files.copy("analytics_solution_store.json"), "spread:CELL_SELECT={\"selRows\":[0,1],\"selCols\":[1]}",
                "invoke:openExtDataTrace");
        assertTrue(out.endsWith("\nshowTipNotification: 只支持单个单元格。\n"), out.substring(out.length() - 300));
    }

    /**
     * With the model's data saving (CM008) off (j22/solution_no_save.json), the data cell B2 double-clicked tells to check that parameter,
     * and a value typed there and confirmed for saving is refused: the cube keeps 10.
     */
    @Test
    void withDataSavingOffCellsAreLockedAndTypedValuesAreNotSaved() throws Exception {
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/solution_no_save.json");
        String out = page(data, "field:filternodatamember=boolean", "set:filternodatamember=false", "spreaddblclick:1,1",
                "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":1,\"v\":45}]}", "item:btn_savedata", "confirm:confirm_save=Yes");
        assertTrue(out.replaceAll("(?m)^pageCache.*\n", "").endsWith("\nshowTipNotification: 单元格已被锁定，请检查多维保存数据参数是否开启。\n"
                + "showConfirm: 是否保存已修改的数据？ [confirm_save]\nshowTipNotification: 当前用户没有权限，无法修改数据\n"), out.substring(out.length() - 400));
        assertEquals(10, J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").getJSONObject(1).getIntValue("FMONEY"));
    }
}
