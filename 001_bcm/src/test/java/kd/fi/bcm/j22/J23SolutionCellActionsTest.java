package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.formplugin.analytics.DimDesignerControlPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J23: solution AS01 of j22/analytics_solution_store.json (data cell B2: E01, 1001, Actual, FY2026, M_M01) with
 * j22/entity_currency.json (the entities' default currency CNY, M_M01 a standard period, the global P002 parameter that offers the
 * calculation and merge on the cell's context menu).
 */
class J23SolutionCellActionsTest {

    private static String onCell(Path data, String action) {
        return Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data, "app:cm", "param:model=1",
                "field:model=bcm_model", "control:pagedimpanel=Container", "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[1]}", "invoke:" + action);
    }

    private static Path data() throws Exception {
        return J08Data.join("../j22/analytics_solution_store.json", "../j22/entity_currency.json");
    }

    /**
     * The report calculation of the selected cell (context menu execcalculate) runs for its organisation, scenario, year and period: E01
     * calculated (C), its progress a calculation (task type 2) run to success (5).
     */
    @Test
    void theReportCalculationOfTheSelectedCellRunsForItsOrganisation() throws Exception {
        Path data = data();
        String out = onCell(data, "execcalculate");
        assertTrue(out.contains("addContextMenuItems[[{name=execcalculate, workArea=[viewport], text=报表计算}]]")
                && out.contains("showSuccessNotification: 报表计算执行中，稍后可以通过刷新查看数据。\n"), out);
        JSONObject status = J08Data.read(data).getJSONArray("bcm_mergecontrolstatus").getJSONObject(0);
        assertEquals("E01 CNY 22 71 81 C", status.get("orgnumber") + " " + status.get("currencynumber") + " " + status.get("scenario") + " " + status.get("year") + " "
                + status.get("period") + " " + status.get("calculatestatus"));
        JSONObject progress = J08Data.read(data).getJSONArray("bcm_mergeprogressentity").getJSONObject(0);
        assertEquals("101 81 2 5", progress.get("orgid") + " " + progress.get("periodid") + " " + progress.get("tasktype") + " " + progress.get("fstatus"));
    }

    /** The one-key merge of the selected cell (context menu onekeymerge) runs the merge (task type 1) of its organisation to success (5) for E01 in M_M01. */
    @Test
    void theOneKeyMergeOfTheSelectedCellRunsToSuccess() throws Exception {
        Path data = data();
        String out = onCell(data, "onekeymerge");
        assertTrue(out.contains("addContextMenuItems[[{name=onekeymerge, workArea=[viewport], text=智能合并}]]")
                && out.contains("showSuccessNotification: 智能合并执行中，稍后可以通过刷新查看数据或者前往智能合并查看执行结果。\n"), out);
        JSONObject progress = J08Data.read(data).getJSONArray("bcm_mergeprogressentity").getJSONObject(0);
        assertEquals("101 81 1 5", progress.get("orgid") + " " + progress.get("periodid") + " " + progress.get("tasktype") + " " + progress.get("fstatus"));
        assertEquals("C", J08Data.read(data).getJSONArray("bcm_mergecontrolstatus").getJSONObject(0).get("calculatestatus"));
    }

    /**
     * In the designer opened by the solution page, the page's entity dragged onto the columns (drop) becomes a column field holding its member E01;
     * the scenario is refused a place on the rows.
     */
    @Test
    void aPageDimensionDraggedOntoTheColumnsKeepsItsMember() throws Exception {
        String[] designer = {"form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(), "data:" + J22Files.copy("analytics_solution_store.json"),
            "param:model=1", "parentform:bcm_analyticssolutiondata", "parentplugin:" + AnalyticsSolutionDataPlugin.class.getName(), "parentparam:model=1",
            "parentfield:model=bcm_model", "parentapp:cm", "control:pagedimpanel=Container", "custom:designer=drop,[\"colpanel\",\"entity\"]"};
        String out = Launcher.run(designer);
        assertTrue(out.contains("\nsetValue: entity = null\n") && out.contains("\nsetValue: entitymul = E01 Head office;\n")
                && out.contains("\npageCache.put: entitymulCache = 101;10\n"), out);
        designer[designer.length - 1] = "custom:designer=drop,[\"rowpanel\",\"scenario\"]";
        assertTrue(Launcher.run(designer).endsWith("showTipNotification: 情景维度不能移动至行列维上。\n"));
    }

    /** Another organisation chosen among the page's members (the entity root instead of E01) has the cell read again from the cube: 25 instead of 10. */
    @Test
    void anotherPageMemberHasTheCellReadAgain() throws Exception {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/analytics_root_value.json"), "app:cm", "param:model=1",
                "field:model=bcm_model", "control:pagedimpanel=Container", "set:entity=100");
        String opened = out.substring(0, out.lastIndexOf("report.updataValue[[]]"));
        assertTrue(opened.contains("report.updataValue[[{r=1, v=10, c=1}]]") && !opened.contains("v=25"), out);
        assertTrue(out.substring(opened.length()).contains("report.updataValue[[{r=1, v=25, c=1}]]"), out);
    }

    /** A value typed with the organisation root on the page is not saved on confirmation: the root can't take data, and the cube keeps 25. */
    @Test
    void aValueTypedForTheOrganisationRootIsNotSaved() throws Exception {
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/analytics_root_value.json");
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data, "app:cm", "param:model=1",
                "field:model=bcm_model", "control:pagedimpanel=Container", "set:entity=100", "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":1,\"v\":45}]}",
                "item:btn_savedata", "confirm:confirm_save=Yes");
        assertTrue(out.contains("\nshowTipNotification:  组织根节点不能修改数据。\n"), out);
        assertEquals(25, J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").getJSONObject(1).getIntValue("FMONEY"));
    }

    /**
     * The solution's info dialog (bar_info, bcm_saveothersolution with the page's members and the solution AS01) closing with another solution
     * (AS02 of j22/analytics_solution2.json) puts that solution on the page: its name and its row 2001 Debt.
     */
    @Test
    void theSolutionGivenInTheInfoDialogTakesThePage() throws Exception {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/analytics_solution2.json"), "app:cm", "param:model=1", "field:model=bcm_model",
                "field:filternodatamember=boolean", "control:pagedimpanel=Container", "set:filternodatamember=false", "item:bar_info", "closed:save_other_info=951");
        assertTrue(out.replaceAll("solutionSerial=\\S+, ", "").contains("showForm: bcm_saveothersolution {pageDimValueMap={34=22, 35=71, 36=81, 37=91, 30=101}, "
                + "ItemKey=bar_info, model=1, solutionId=950}\n"), out);
        String taken = out.substring(out.indexOf("showForm: bcm_saveothersolution"));
        assertTrue(taken.contains("setValue: solutionname = Debt\n") && taken.contains("report.updataValue[[{r=1, v=2001 Debt, c=0}")
                && taken.contains("report.setSheetName[Debt]\n"), out);
    }

    /**
     * The extended data of the selected cell (context menu openExtDataTrace) lists its sync records, filtered on the cell's members
     * (j22/ext_synlog.json); without a record the page says there is none.
     */
    @Test
    void theSelectedCellsExtendedDataSyncRecordsAreListed() throws Exception {
        String out = onCell(J08Data.join("../j22/analytics_solution_store.json", "../j22/ext_synlog.json"), "openExtDataTrace");
        assertTrue(out.endsWith("showForm: bos_list {dimMap={Account=1001, Entity=E01, Year=FY2026, Currency=CNY, Period=M_M01, Process=IRpt, Scenario=Actual}, "
                + "KEY_MODEL_ID=1} [model = 1, dimstr = Entity.E01,Account.1001,Process.IRpt,Scenario.Actual,Year.FY2026,Period.M_M01,Currency.CNY]\n"), out);
        assertTrue(onCell(data(), "openExtDataTrace").endsWith("showTipNotification: 没有拓展数据同步记录。\n"));
    }

    /** The selected cell's dimension information (context menu fetchCellInfo) shows each member with its name, and the organisation's parent. */
    @Test
    void theSelectedCellsMembersAreShown() throws Exception {
        String out = onCell(data(), "fetchCellInfo");
        String shown = out.substring(out.lastIndexOf("showForm: bcm_crossdiminfo {showMessage="));
        assertTrue(shown.contains("Entity|E01  Head office;\n上级组织|Entity  All entities;\n") && shown.contains("Account|1001  Cash;\n")
                && shown.contains("Process|IRpt  Reported;}"), out);
    }

    /**
     * The F7 button of the row header cell (spreadf7, member list) and the member picked there (2001 Debt) put that member on the row: the
     * header shows it and its value is read from the cube (7, j22/olap_caltype.json).
     */
    @Test
    void aMemberPickedForARowHeaderCellTakesTheRow() throws Exception {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/olap_caltype.json"), "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "spreadf7:1,0", "closed:cellf7callback=record:bcm_accountmembertree:42");
        String picked = out.substring(out.lastIndexOf("showForm: bos_listf7\n"));
        assertTrue(picked.contains("report.updataValue[[{r=1, v=2001 Debt, c=0}]]") && picked.contains("report.updataValue[[{r=1, v=7, c=1}]]"), out);
    }
}
