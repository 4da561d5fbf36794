package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.formplugin.analytics.DimDesignerControlPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J23), round 7: solution AS01 of j22/analytics_solution_store.json with its row on the account root (j22/analytics_root_row.json). */
class J23ActionsR7Test {

    /**
     * "Expand all descendants" (btn_unfolddescendant) on the selected root row inserts its members below it with their values (1001: 10);
     * on a leaf row it tells there is nothing below.
     */
    @Test
    void expandingARowShowsItsDescendantsWithTheirValues() throws Exception {
        String[] page = {"form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "", "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "field:filternodatamember=boolean", "set:filternodatamember=false", "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[0]}",
                "item:btn_unfolddescendant"};
        page[3] = "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/analytics_root_row.json");
        String out = Launcher.run(page);
        assertTrue(out.contains("client.invokeControlMethod: report.insertRow[{status=true, data=[{count=2, index=2}]}]\n")
                && out.contains("report.updataValue[[{r=1, c=0, v=-  Account Accounts}, {r=2, v=1001 Cash, c=0}, {r=3, v=2001 Debt, c=0}]]\n")
                && out.contains("report.updataValue[[{r=1, v=null, c=1}, {r=2, v=10, c=1}, {r=3, v=null, c=1}]]\n"), out);
        page[3] = "data:" + J08Data.join("../j22/analytics_solution_store.json");
        assertTrue(Launcher.run(page).endsWith("showTipNotification: 单元格没有下级，无法展开。\n"));
    }

    /** The analysis helper (btn_analysishelper) opens for the selected data cell, handed that cell by its address with all its members. */
    @Test
    void theAnalysisHelperOpensForTheSelectedCellWithItsMembers() throws Exception {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + J22Files.copy("analytics_solution_store.json"),
                "app:cm", "param:model=1", "field:model=bcm_model", "control:pagedimpanel=Container", "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[1]}", "item:btn_analysishelper");
        String shown = out.substring(out.lastIndexOf("showForm: bcm_analysis_helper {"));
        assertTrue(shown.startsWith("showForm: bcm_analysis_helper {isMutilchangeDim=false, changeDim=[], ") && shown.contains(", KEY_MODEL_ID=1, "), out);
        String cells = shown.substring(shown.indexOf("selectedCellsInfoMap=") + 21).replaceAll("[,}\\s].*", "");
        assertEquals("{B2={Entity=E01, Account=1001, Year=FY2026, Currency=CNY, Period=M_M01, Process=IRpt, Scenario=Actual}}",
                String.valueOf((Object) ObjectSerialUtil.deSerializedBytes(cells)));
    }

    /**
     * The designer the page shows, switched away: hiding it (btn_hide) or the query button (btn_query) drops and closes it and brings back the page
     * dimensions' filter panel (the query button's one wide and free to drag); floating it (btn_float) shows it again as a floating
     * form, the designer button (btn_dimcfg) in its panel.
     */
    @Test
    void theDesignerIsHiddenForTheFilterPanelOrFloated() throws Exception {
        String[] page = {"form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "", "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "control:pagepanel=Container", "control:rowpanel=Container", "control:colpanel=Container",
                "child:bcm_analyticsdimdesign=" + DimDesignerControlPlugin.class.getName(), ""};
        String[] steps = {"click:btn_hide", "item:btn_query", "click:btn_float"};
        String[] ends = {"client.addAction: u {floatDrag=true, k=pagedimpanel, docWinStyle={h=5}, floatFlexTitle=筛选器}\n",
                "client.addAction: u {floatDrag=true, isFlexDragFloat=true, k=pagedimpanel, docWinStyle={h=5}, floatFlexTitle=筛选器}\n", ""};
        for (int i = 0; i < steps.length; i++) {
            page[3] = "data:" + J22Files.copy("analytics_solution_store.json");
            page[page.length - 1] = steps[i];
            String out = Launcher.run(page);
            assertTrue(out.endsWith("setVisible: [designerpanel] = false\npageCache.remove: designer\n" + ends[i]), out);
            assertEquals(i == 2 ? 2 : 1, out.split("showForm: bcm_analyticsdimdesign \\{model=1, modelNumber=M01}", -1).length - 1, out);
        }
        page[3] = "data:" + J22Files.copy("analytics_solution_store.json");
        String[] shownAgain = java.util.Arrays.copyOf(page, page.length + 1);
        shownAgain[page.length - 1] = "click:btn_hide";
        shownAgain[page.length] = "item:btn_dimcfg";
        String out = Launcher.run(shownAgain).replaceAll("(?m)^child\\..*\n", "");
        assertTrue(out.matches("(?s).*筛选器}\npageCache.put: bcm_pagepool = .*\nsetVisible: \\[designerpanel] = true\n"
                + "showForm: bcm_analyticsdimdesign \\{model=1, modelNumber=M01}\npageCache.put: designer = \\w+\n"), out);
    }

    /** Rows without data hidden (btn_hidenodata) after the root row is expanded: the root and 2001 Debt; restore (btn_restore) shows them again. */
    @Test
    void rowsWithoutDataAreHiddenAndRestored() throws Exception {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/analytics_root_row.json"), "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "field:filternodatamember=boolean", "set:filternodatamember=false", "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[0]}",
                "item:btn_unfolddescendant", "item:btn_hidenodata", "item:btn_restore");
        assertTrue(out.contains("report.setRowsVisible[{rows=[1, 3], value=false, si=0}]\nclient.invokeControlMethod: report.setColumnsVisible[{cols=[], value=false, si=0}]\n"
                + "pageCache.put: ishide = true\n") && out.endsWith("report.setRowsVisible[{rows=[1, 3], value=true, si=0}]\npageCache.remove: ishide\n"), out);
    }

    /** Unfold to a depth (btn_unfoldtox): the dialog asks the depth; its answer (1) unfolds the selected root row one level (all the tree has), with the values. */
    @Test
    void unfoldingToADepthTypedInItsDialogExpandsTheRowThatFar() throws Exception {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/analytics_root_row.json"), "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "field:filternodatamember=boolean", "set:filternodatamember=false", "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[0]}",
                "item:btn_unfoldtox", "closed:unfoldtox=int:1", "invoke:unfoldtox={}");
        String asked = "showForm: bcm_unfoldtox {operationKey=btn_unfoldtox}\npageCache.put: unfoldtox = 1\n"
                + "client.invokeControlMethod: report.getSpreadJson[{callback=invokeAction, invokemethod=unfoldtox}]\n";
        String unfolded = out.substring(out.indexOf(asked) + asked.length());
        assertTrue(out.contains(asked) && unfolded.contains("report.insertRow[{status=true, data=[{count=2, index=2}]}]\n")
                && unfolded.contains("report.updataValue[[{r=1, v=null, c=1}, {r=2, v=10, c=1}, {r=3, v=null, c=1}]]\n"), out);
    }

    /**
     * Source data (btn_querysrcdata, shown with the global setting P002 on): the integration compare table's row of the leaf cell 1001/IRpt goes in
     * below it, its source account indented, its page members and scheme in new columns, its amount in the value column.
     */
    @Test
    void sourceDataOfTheCompareTableIsInsertedBelowItsCell() throws Exception {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/compare_rows.json"), "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "item:btn_querysrcdata");
        assertTrue(!out.contains("setVisible: [btn_querysrcdata] = false") && out.contains("report.insertRow[{copyStyle=true, data=[2]}]\n"
                + "client.invokeControlMethod: report.updataValue[[{r=0, v=Entity-S, c=2}, {r=0, v=Year-S, c=3}, {r=0, v=Period-S, c=4}, {r=0, v=集成方案, c=5}, "
                + "{r=2, v=S1001, c=0}, {r=2, v=E01, c=2}, {r=2, v=FY2026, c=3}, {r=2, v=M_M01, c=4}, {r=2, v=IS01, c=5}, {r=2, v=12.5, c=1}]]\n")
                && out.endsWith("pageCache.put: insertrow = [2]\npageCache.put: srcdatacol = [2,3,4,5]\n"), out);
    }
}
