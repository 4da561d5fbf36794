/*
 * Tests the multidimensional query solution page and its dimension designer on solution AS01
 * through the launcher. The cases cover exporting, saving values and solutions, expanding, hiding
 * and restoring rows, source data, the analysis helper, moving dimensions between axes, and
 * permission refusals. Each test builds a store from the j22 fixtures, runs either the page or the
 * designer (which names the page as its parent) with action steps, and asserts on the transcript.
 * Some tests then read the cube's M01 rows or the solution entry back from the store. The page and
 * designer helpers hold the shared leading arguments.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.formplugin.analytics.DimDesignerControlPlugin;
import kd.fi.bcm.j08.J08Data;

/** J23: the stored solution AS01 of j22/analytics_solution_store.json on its page and in its designer; AS02 of j22/analytics_solution2.json. */
class J23ActionsTest {

    /** Export (btn_export) has the page's spread export itself under the page's name. */
    @Test
    void exportHasTheSpreadWriteItsFile() throws Exception {
        // control: makes pagedimpanel a Container so that the page can lay out its page dimensions
        // in it.
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + J22Files.copy("analytics_solution_store.json"),
                "app:cm", "param:model=1", "field:model=bcm_model", "control:pagedimpanel=Container", "item:btn_export");
        // The export is a client call on the report spread, with the page's name as the file name.
        assertTrue(out.endsWith("client.invokeControlMethod: report.exportExcelFile[{fileName=多维查询分析}]\n"), out);
    }

    /** In the designer opened by the solution page, a row field clicked opens the member picker of its dimension; another scenario clears the period. */
    @Test
    void theDesignerPicksMembersForItsFieldsAndClearsThePeriodOnAnotherScenario() throws Exception {
        // The parent* arguments describe the solution page that opened the designer. The steps
        // click the account field and then change the scenario to 90005.
        String[] designer = {"form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(), "data:" + J22Files.copy("analytics_solution_store.json"),
                "param:model=1", "parentform:bcm_analyticssolutiondata", "parentplugin:" + AnalyticsSolutionDataPlugin.class.getName(), "parentparam:model=1",
                "parentfield:model=bcm_model", "parentapp:cm", "control:pagedimpanel=Container", "click:accountmul", "set:scenario=90005"};
        String out = Launcher.run(designer);
        // The picker for accountmul (dimension 2 of model 1) opens first; the scenario change then
        // sets the period to null.
        assertTrue(out.contains("\nshowForm: bcm_mulmemberf7base_tem {f7modelId=1, sign=accountmul, isExchangeRate=1, isincludeorg=合并录入,个别报表,合并报表, "
                + "isUpDownBtn=true, dimension=2, isfromDimDesigner=true}\nsetValue: period = null\n"), out);
    }

    /** Closing the page with a typed value asks whether to save it first; Yes saves it into the cube. */
    @Test
    void closingThePageWithATypedValueSavesItOnYes() throws Exception {
        Path data = J22Files.copy("analytics_solution_store.json");
        // The spread step types 45 into row 1, column 1 (cell B2); closing then asks for
        // confirmation, and the last step answers Yes to btn_close_cf.
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data, "app:cm", "param:model=1",
                "field:model=bcm_model", "control:pagedimpanel=Container", "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":1,\"v\":45}]}", "close", "confirm:btn_close_cf=Yes");
        assertTrue(out.contains("\nshowConfirm: 数据已经发生变化,是否进行保存？ [btn_close_cf]\n"), out);
        // The second M01 row of the cube, the one behind B2, now holds 45 in FMONEY.
        assertEquals(45, J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").getJSONObject(1).getIntValue("FMONEY"));
    }

    /** A stored solution chosen from the solution list (its closing, then the client's spread answer) takes the page: AS02's row 2001 Debt (no data: rows without data shown) and its name. */
    @Test
    void aSolutionChosenFromTheListTakesThePage() throws Exception {
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/analytics_solution2.json");
        // With filternodatamember false, rows without data are kept. The closed step hands 951 to
        // the selection callback; the invoke step then plays the client's answer to the spread
        // request.
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data, "app:cm", "param:model=1",
                "field:model=bcm_model", "field:filternodatamember=boolean", "control:pagedimpanel=Container", "set:filternodatamember=false",
                "closed:selectNewSolutionCallback=951", "invoke:selectNewSolution={}");
        // Checks only what follows the page's request for the spread JSON made on behalf of
        // selectNewSolution.
        String chosen = out.substring(out.indexOf("client.invokeControlMethod: report.getSpreadJson[{callback=invokeAction, invokemethod=selectNewSolution}]"));
        // The new solution's name fills solutionname and the sheet name, and its row header 2001
        // Debt is written into column 0 of row 1.
        assertTrue(chosen.contains("setValue: solutionname = Debt\n") && chosen.contains("report.updataValue[[{r=1, v=2001 Debt, c=0}")
                && chosen.contains("report.setSheetName[Debt]\n"), out);
    }

    /* J23: solution AS01 of j22/analytics_solution_store.json with its row on the account root (j22/analytics_root_row.json). */
    /**
     * "Expand all descendants" (btn_unfolddescendant) on the selected root row inserts its members below it with their values (1001: 10);
     * on a leaf row it tells there is nothing below.
     */
    @Test
    void expandingARowShowsItsDescendantsWithTheirValues() throws Exception {
        String[] page = {"form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "", "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "field:filternodatamember=boolean", "set:filternodatamember=false", "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[0]}",
                "item:btn_unfolddescendant"};
        // The data slot of the run is filled with the store plus the fixture that puts the root
        // account on the row.
        page[3] = "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/analytics_root_row.json");
        String out = Launcher.run(page);
        // Two rows are inserted at index 2 below the selected root row 1. Column 0 gets the labels
        // and column 1 the values: only 1001 has one, 10.
        assertTrue(out.contains("client.invokeControlMethod: report.insertRow[{status=true, data=[{count=2, index=2}]}]\n")
                && out.contains("report.updataValue[[{r=1, c=0, v=-  Account Accounts}, {r=2, v=1001 Cash, c=0}, {r=3, v=2001 Debt, c=0}]]\n")
                && out.contains("report.updataValue[[{r=1, v=null, c=1}, {r=2, v=10, c=1}, {r=3, v=null, c=1}]]\n"), out);
        // The same steps without the root-row fixture select a leaf row, so there is nothing to
        // expand and the page ends with the tip.
        page[3] = "data:" + J08Data.join("../j22/analytics_solution_store.json");
        assertTrue(Launcher.run(page).endsWith("showTipNotification: 单元格没有下级，无法展开。\n"));
    }

    /** The analysis helper (btn_analysishelper) opens for the selected data cell, handed that cell by its address with all its members. */
    @Test
    void theAnalysisHelperOpensForTheSelectedCellWithItsMembers() throws Exception {
        // The spread step selects cell B2 (row 1, column 1) before the helper button is clicked.
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + J22Files.copy("analytics_solution_store.json"),
                "app:cm", "param:model=1", "field:model=bcm_model", "control:pagedimpanel=Container", "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[1]}", "item:btn_analysishelper");
        // lastIndexOf takes the final showing of the helper, so any earlier form in the transcript
        // is skipped.
        String shown = out.substring(out.lastIndexOf("showForm: bcm_analysis_helper {"));
        assertTrue(shown.startsWith("showForm: bcm_analysis_helper {isMutilchangeDim=false, changeDim=[], ") && shown.contains(", KEY_MODEL_ID=1, "), out);
        // 21 is the length of "selectedCellsInfoMap="; the regex then cuts at the first comma,
        // brace or whitespace, leaving only the serialized token.
        String cells = shown.substring(shown.indexOf("selectedCellsInfoMap=") + 21).replaceAll("[,}\\s].*", "");
        // The token turns back into a map from B2 to its seven members. The cast makes
        // String.valueOf(Object) the overload that is chosen.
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
        // Slot 3 takes the store per run and the last slot the step. The child: step names the
        // plugin that runs the designer shown inside the page.
        String[] page = {"form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "", "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "control:pagepanel=Container", "control:rowpanel=Container", "control:colpanel=Container",
                "child:bcm_analyticsdimdesign=" + DimDesignerControlPlugin.class.getName(), ""};
        // Each step is paired with the expected tail at the same index of ends.
        String[] steps = {"click:btn_hide", "item:btn_query", "click:btn_float"};
        // Hiding and the query button both bring back the filter panel; the query button's action
        // also adds isFlexDragFloat=true. Floating adds nothing after the cache removal.
        String[] ends = {"client.addAction: u {floatDrag=true, k=pagedimpanel, docWinStyle={h=5}, floatFlexTitle=筛选器}\n",
                "client.addAction: u {floatDrag=true, isFlexDragFloat=true, k=pagedimpanel, docWinStyle={h=5}, floatFlexTitle=筛选器}\n", ""};
        for (int i = 0; i < steps.length; i++) {
            // The store is copied again for each step, so no run reads what an earlier run wrote.
            page[3] = "data:" + J22Files.copy("analytics_solution_store.json");
            page[page.length - 1] = steps[i];
            String out = Launcher.run(page);
            // Every step hides the designer panel and removes designer from the page cache, then
            // ends with its own tail.
            assertTrue(out.endsWith("setVisible: [designerpanel] = false\npageCache.remove: designer\n" + ends[i]), out);
            // Splitting with limit -1 keeps trailing pieces, so pieces minus one counts the
            // designer's showings. Floating shows it twice (on opening and again as floating); the
            // other steps show it once.
            assertEquals(i == 2 ? 2 : 1, out.split("showForm: bcm_analyticsdimdesign \\{model=1, modelNumber=M01}", -1).length - 1, out);
        }
        page[3] = "data:" + J22Files.copy("analytics_solution_store.json");
        // The array is one slot longer than page, so btn_dimcfg can follow the hide step.
        String[] shownAgain = java.util.Arrays.copyOf(page, page.length + 1);
        // The former action slot, empty until now, gets the hide step.
        shownAgain[page.length - 1] = "click:btn_hide";
        shownAgain[page.length] = "item:btn_dimcfg";
        // Lines of the child form are removed, so the tail consists of the page's own calls.
        String out = Launcher.run(shownAgain).replaceAll("(?m)^child\\..*\n", "");
        // (?s) lets .* run across lines. The designer is shown again after the panel is made
        // visible, and \w+ accepts whatever key the page caches for it.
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
        // Rows 1 and 3 (the root and 2001, which have no values) are hidden together with the
        // empty column list, and ishide is cached. Restoring shows the same rows and removes
        // ishide.
        assertTrue(out.contains("report.setRowsVisible[{rows=[1, 3], value=false, si=0}]\nclient.invokeControlMethod: report.setColumnsVisible[{cols=[], value=false, si=0}]\n"
                + "pageCache.put: ishide = true\n") && out.endsWith("report.setRowsVisible[{rows=[1, 3], value=true, si=0}]\npageCache.remove: ishide\n"), out);
    }

    /** Unfold to a depth (btn_unfoldtox): the dialog asks the depth; its answer (1) unfolds the selected root row one level (all the tree has), with the values. */
    @Test
    void unfoldingToADepthTypedInItsDialogExpandsTheRowThatFar() throws Exception {
        // The closed step answers the depth dialog with the int 1; the invoke step plays the
        // client's spread answer for unfoldtox.
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/analytics_root_row.json"), "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "field:filternodatamember=boolean", "set:filternodatamember=false", "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[0]}",
                "item:btn_unfoldtox", "closed:unfoldtox=int:1", "invoke:unfoldtox={}");
        // The dialog opens, its answer 1 is cached, and the page then asks the spread for its JSON
        // before unfolding.
        String asked = "showForm: bcm_unfoldtox {operationKey=btn_unfoldtox}\npageCache.put: unfoldtox = 1\n"
                + "client.invokeControlMethod: report.getSpreadJson[{callback=invokeAction, invokemethod=unfoldtox}]\n";
        // Only what follows that request is checked for the inserted rows and their values.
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
        // The source data button stays visible. Row 2 is inserted with copied style; header row 0
        // gets the four new columns 2 to 5, and row 2 gets the source account, page members,
        // scheme and amount 12.5.
        assertTrue(!out.contains("setVisible: [btn_querysrcdata] = false") && out.contains("report.insertRow[{copyStyle=true, data=[2]}]\n"
                + "client.invokeControlMethod: report.updataValue[[{r=0, v=Entity-S, c=2}, {r=0, v=Year-S, c=3}, {r=0, v=Period-S, c=4}, {r=0, v=集成方案, c=5}, "
                + "{r=2, v=S1001, c=0}, {r=2, v=E01, c=2}, {r=2, v=FY2026, c=3}, {r=2, v=M_M01, c=4}, {r=2, v=IS01, c=5}, {r=2, v=12.5, c=1}]]\n")
                && out.endsWith("pageCache.put: insertrow = [2]\npageCache.put: srcdatacol = [2,3,4,5]\n"), out);
    }

    /* J23: solution AS01 of j22/analytics_solution_store.json (data cell B2: E01, 1001, Actual, FY2026, M_M01). */
    /**
     * Opened from a report to its first member (openFirstOrg, open_from_report), the page double-clicks its first row header itself
     * (doubleClickLockedCell): the account root of j22/analytics_root_row.json is unfolded, 1001 and 2001 inserted below
     * it with their values (1001: 10).
     */
    @Test
    void openedOnItsFirstMemberThePageUnfoldsTheFirstRow() throws Exception {
        // The two params make the page open itself on its first member and double-click its first
        // row header, with no action step needed.
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/analytics_root_row.json"), "app:cm", "param:model=1",
                "field:model=bcm_model", "control:pagedimpanel=Container", "param:openFirstOrg=true", "param:open_from_report=true");
        // This is the part between openFirstOrg being cached as open and being reset, where the
        // automatic unfold happens.
        String opened = out.substring(out.indexOf("pageCache.put: openFirstOrg = open\n"), out.indexOf("pageCache.put: openFirstOrg = null\n"));
        assertTrue(opened.contains("report.insertRow[{status=true, data=[{count=2, index=2}]}]\n")
                && opened.contains("report.updataValue[[{r=1, c=0, v=-  Account Accounts}, {r=2, v=1001 Cash, c=0}, {r=3, v=2001 Debt, c=0}]]\n")
                && opened.contains("report.updataValue[[{r=2, v=10, c=1}, {r=3, v=null, c=1}]]\n"), out);
    }

    /**
     * The spread's own cell events (launcher steps): the data cell B2 double-clicked (doubleClickLockedCell) tells
     * why it is locked, and its formula wizard (showFormulaPanel) is not offered on this page.
     */
    @Test
    void aLockedDataCellDoubleClickedTellsWhyAndTheFormulaWizardIsNotOffered() throws Exception {
        // The double-click and formula steps both target cell B2 (row 1, column 1).
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J22Files.copy("analytics_solution_store.json"), "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "field:filternodatamember=boolean", "set:filternodatamember=false",
                "spreaddblclick:1,1", "spreadformula:1,1");
        // Both tips appear in step order: the locked-cell reason first, then the formula wizard
        // refusal.
        assertTrue(out.endsWith("showTipNotification: 有效组合锁定。\nshowTipNotification: 本页面暂不支持公式向导。\n"), out.substring(out.length() - 300));
    }

    /**
     * Saving the stored solution AS01 (btn_save, scope 0: only its creator may change it) is refused to a user who did not create it; once the
     * user is its creator (j22/solution_creator.json) it is saved, stamped with the user.
     */
    @Test
    void aStoredSolutionIsSavedOnlyByItsCreator() throws Exception {
        // The last slot is btn_save; slot 3 takes a different store for each run.
        String[] page = {"form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "", "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "item:btn_save"};
        Path data = J22Files.copy("analytics_solution_store.json");
        page[3] = "data:" + data;
        // With the plain store the user is not the creator, so the save is refused.
        assertTrue(Launcher.run(page).contains("\nshowTipNotification: 您缺少该查询分析方案的修改权限，保存失败。\n"));
        // updateuserid stays unset on the solution entry after the refusal.
        assertNull(J08Data.read(data).getJSONArray("bcm_analyticssoluentry").getJSONObject(0).get("updateuserid"));
        // The creator fixture makes the current user the creator of AS01.
        data = J08Data.join("../j22/analytics_solution_store.json", "../j22/solution_creator.json");
        page[3] = "data:" + data;
        assertTrue(Launcher.run(page).contains("\nshowSuccessNotification: 保存成功。\n"));
        // The saved entry is stamped with user 1.
        assertEquals(1L, J08Data.read(data).getJSONArray("bcm_analyticssoluentry").getJSONObject(0).getLongValue("updateuserid"));
    }

    /**
     * In the designer the solution page shows, with Entity (E01) and Account on the rows (j22/solution_two_rows.json), Entity dragged onto the
     * page (drop, many to one) takes E01 as its single member; applied (btn_ok), the solution page reads 1001's cell for E01 (10).
     */
    @Test
    void aRowDimensionDraggedOntoThePageTakesItsMemberThere() throws Exception {
        String out = Launcher.run("form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(),
                "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/solution_two_rows.json"), "param:model=1",
                "parentform:bcm_analyticssolutiondata", "parentplugin:" + AnalyticsSolutionDataPlugin.class.getName(), "parentparam:model=1",
                "parentfield:model=bcm_model", "parentapp:cm", "control:pagedimpanel=Container", "custom:designer=drop,[\"pagepanel\",\"entitymul\"]", "click:btn_ok");
        // This takes the transcript from the many-to-one exchange on, where entitymul is cleared
        // and entity takes 101.
        String dropped = out.substring(out.indexOf("pageCache.put: EXCHANGE = MulToSingle\n"));
        // This takes the transcript from the point where the designer sets entity 101 on the
        // parent page.
        String applied = out.substring(out.indexOf("\nparent.setValue: entity = 101\n"));
        // After applying, the parent spread gets 10 in row 1, column 1, which is 1001's cell for
        // E01.
        assertTrue(dropped.contains("\nsetValue: entitymul = null\n") && dropped.contains("\nsetValue: entity = 101\n")
                && applied.contains("\nparent.client.invokeControlMethod: report.updataValue[[{r=1, v=10, c=1}]]\n"), out.substring(out.length() - 400));
    }

    /* J23: solution AS01 of j22/analytics_solution_store.json. */
    /** The solution page (of model 1, app cm) with the steps given. */
    static String page(Path data, String... steps) throws Exception {
        // The leading arguments are those every page test needs; the given steps are appended
        // after them.
        List<String> run = new ArrayList<>(Arrays.asList("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data,
                "app:cm", "param:model=1", "field:model=bcm_model", "control:pagedimpanel=Container"));
        run.addAll(Arrays.asList(steps));
        return Launcher.run(run.toArray(new String[0]));
    }

    /** The designer opened by the solution page (of model 1, app cm), with the steps given. */
    static String designer(Path data, String... steps) throws Exception {
        // The designer's arguments name the solution page as its parent form and plugin, with its
        // model param, field and app.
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
        // Three fixtures: the store, E01 in force for the period, and Entity with Account on the
        // rows.
        String out = designer(J08Data.join("../j22/analytics_solution_store.json", "../j22/valid_entity.json", "../j22/solution_two_rows.json"),
                "custom:designer=drop,[\"colpanel\",\"entitymul\"]", "click:btn_ok");
        // This is the part between the many-to-many exchange being cached and being removed, where
        // entitymul keeps E01 and its cache entry is written.
        String dropped = out.substring(out.indexOf("pageCache.put: EXCHANGE = MulToMul\n"), out.indexOf("pageCache.remove: EXCHANGE\n"));
        // This takes the transcript from the point where the parent page is told to query data.
        String applied = out.substring(out.indexOf("\nparent.pageCache.put: queryData = queryData\n"));
        // The column head shows E01 under its Entity parent; 1001 moves to row 2 and reads 10 in
        // column 1.
        assertTrue(dropped.contains("\nsetValue: entitymul = E01 Head office;\n") && dropped.contains("\npageCache.put: entitymulCache = 101;10\n")
                && applied.contains("{r=1, v=Entity_E01 Head office, c=1}]]\n")
                && applied.contains("\nparent.client.invokeControlMethod: report.updataValue[[{r=2, v=10, c=1}]]\n"), out.substring(out.length() - 400));
    }

    /** In the designer, another scenario (the scenario root) clears the page's period, so applying (btn_ok) asks for a page member and hands nothing back. */
    @Test
    void anotherScenarioClearsThePeriodAndApplyingAsksForIt() throws Exception {
        String out = designer(J22Files.copy("analytics_solution_store.json"), "set:scenario=90005", "click:btn_ok");
        // lastIndexOf takes the final clearing of the period, so only the apply that follows it is
        // checked.
        String changed = out.substring(out.lastIndexOf("\nsetValue: period = null\n"));
        // Applying ends with the tip asking for a page member, and no parent. call follows, so
        // nothing reaches the page.
        assertTrue(changed.endsWith("\nshowTipNotification: 请给页面维选择维度成员！\n") && !changed.contains("parent."), out.substring(out.length() - 400));
    }

    /** The extended data of two cells selected at once (header and data cell of column B, context menu openExtDataTrace) is not traced: one cell only. */
    @Test
    void theExtendedDataOfSeveralCellsIsNotTraced() throws Exception {
        // Rows 0 and 1 of column 1 (the header and B2) are selected before the trace is invoked.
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
        // Saving is refused by the model parameter. The steps run in order: double-click B2, type
        // 45, press save-data, then answer Yes to confirm_save.
        String out = page(data, "field:filternodatamember=boolean", "set:filternodatamember=false", "spreaddblclick:1,1",
                "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":1,\"v\":45}]}", "item:btn_savedata", "confirm:confirm_save=Yes");
        // With pageCache lines removed, the last three lines are the locked-cell tip, the save
        // confirm, then the refusal.
        assertTrue(out.replaceAll("(?m)^pageCache.*\n", "").endsWith("\nshowTipNotification: 单元格已被锁定，请检查多维保存数据参数是否开启。\n"
                + "showConfirm: 是否保存已修改的数据？ [confirm_save]\nshowTipNotification: 当前用户没有权限，无法修改数据\n"), out.substring(out.length() - 400));
        // The second M01 row keeps FMONEY 10, so the typed 45 was not written.
        assertEquals(10, J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").getJSONObject(1).getIntValue("FMONEY"));
    }

    /* J23: solution AS01 of model 1 (j22/analytics_solution_store.json), user 1's role R2 on model 1 holding the query item only (j22/solution_perm.json). */
    /** A user whose roles may only query solutions is refused saving one (btn_save, the edit item), and the solution is left unstamped. */
    @Test
    void aUserWhoMayOnlyQueryDoesNotSaveASolution() throws Exception {
        // The creator fixture clears the creator check, so the role fixture, which holds the query
        // item only, is what refuses the save.
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/solution_creator.json", "../j22/solution_perm.json");
        String out = page(data, "item:btn_save");
        // The refusal is recorded as a business exception on the last line, and no success message
        // appears.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 您没有此操作权限。\n") && !out.contains("保存成功"), out);
        assertNull(J08Data.read(data).getJSONArray("bcm_analyticssoluentry").getJSONObject(0).get("updateuserid"));
    }

    /** In the designer, a period typed in (fuzzy search of "period") leaves out M_M02, in a permission class the user holds no rights in (j22/period_hidden.json). */
    @Test
    void thePeriodSearchOfTheDesignerLeavesOutPeriodsWithoutRights() throws Exception {
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/period_hidden.json");
        // control: makes period a plugin-backed control so that the fuzzy step can search it for
        // "M_M".
        String out = designer(data, "control:period=plugin", "fuzzy:period=M_M");
        // Only 81 is offered. Math.max keeps the failure message's substring in range when the
        // transcript is shorter than 300 characters.
        assertTrue(out.endsWith("\nfuzzy: period [81]\n"), out.substring(Math.max(0, out.length() - 300)));
    }

    /* J23: user 1's roles on model 1 (j22/solution_perm.json, j22/solution_no_export.json) against solution AS01 of model 1 (j22/analytics_solution_store.json). */
    /**
     * A value typed on the solution page while its designer is open, user 1's role R2 holding the query item only (j22/solution_perm.json):
     * Yes to saving it before applying (btn_ok_cf) checks the save-data item, which R2 lacks, so the designer refuses and the cube keeps 10.
     */
    @Test
    void theDesignerDoesNotSaveTypedValuesForAUserWhoMayOnlyQuery() throws Exception {
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/solution_perm.json");
        // The spread@ step types 45 on the parent solution page while the designer is open;
        // applying then asks for confirmation and Yes is answered.
        String out = designer(data, "app:cm", "spread@bcm_analyticssolutiondata:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":1,\"v\":45}]}",
                "click:btn_ok", "confirm:btn_ok_cf=Yes");
        // The designer, not the page, asks whether to save, under btn_ok_cf.
        assertTrue(out.contains("\nshowConfirm: 数据已经发生变化,是否进行保存？ [btn_ok_cf]\n"), out);
        // Yes leads to the permission exception as the last line, and no success message appears.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 您没有此操作权限！\n") && !out.contains("保存成功"), out);
        // The cube's B2 row still holds 10.
        assertEquals(10, J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").getJSONObject(1).getIntValue("FMONEY"));
    }

    /** Export keeps its own item: a user whose role R3 (j22/solution_no_export.json) may query and save solutions but not export is refused it. */
    @Test
    void aUserWhoMayQueryAndSaveButNotExportGetsNoFile() throws Exception {
        // Role R3 may query and save, so only the export item decides this case.
        String out = page(J08Data.join("../j22/analytics_solution_store.json", "../j22/solution_no_export.json"), "item:btn_export");
        // The run ends in the permission exception, and the spread is never asked to export a
        // file.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 您没有此操作权限。\n") && !out.contains("exportExcelFile"), out);
    }
}
