package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.formplugin.analytics.DimDesignerControlPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J23), round 9: solution AS01 of j22/analytics_solution_store.json (data cell B2: E01, 1001, Actual, FY2026, M_M01). */
class J23ActionsR9Test {

    /**
     * Opened from a report to its first member (openFirstOrg, open_from_report), the page double-clicks its first row header itself
     * (doubleClickLockedCell, last round's can't): the account root of j22/analytics_root_row.json is unfolded, 1001 and 2001 inserted below
     * it with their values (1001: 10).
     */
    @Test
    void openedOnItsFirstMemberThePageUnfoldsTheFirstRow() throws Exception {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/analytics_root_row.json"), "app:cm", "param:model=1",
                "field:model=bcm_model", "control:pagedimpanel=Container", "param:openFirstOrg=true", "param:open_from_report=true");
        String opened = out.substring(out.indexOf("pageCache.put: openFirstOrg = open\n"), out.indexOf("pageCache.put: openFirstOrg = null\n"));
        assertTrue(opened.contains("report.insertRow[{status=true, data=[{count=2, index=2}]}]\n")
                && opened.contains("report.updataValue[[{r=1, c=0, v=-  Account Accounts}, {r=2, v=1001 Cash, c=0}, {r=3, v=2001 Debt, c=0}]]\n")
                && opened.contains("report.updataValue[[{r=2, v=10, c=1}, {r=3, v=null, c=1}]]\n"), out);
    }

    /**
     * The spread's own cell events (last round's can't, steps of h-stubs 0b537f31): the data cell B2 double-clicked (doubleClickLockedCell) tells
     * why it is locked, and its formula wizard (showFormulaPanel) is not offered on this page.
     */
    @Test
    void aLockedDataCellDoubleClickedTellsWhyAndTheFormulaWizardIsNotOffered() throws Exception {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(),
                "data:" + J22Files.copy("analytics_solution_store.json"), "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "field:filternodatamember=boolean", "set:filternodatamember=false",
                "spreaddblclick:1,1", "spreadformula:1,1");
        assertTrue(out.endsWith("showTipNotification: 有效组合锁定。\nshowTipNotification: 本页面暂不支持公式向导。\n"), out.substring(out.length() - 300));
    }

    /**
     * Saving the stored solution AS01 (btn_save, scope 0: only its creator may change it) is refused to a user who did not create it; once the
     * user is its creator (j22/solution_creator.json) it is saved, stamped with the user.
     */
    @Test
    void aStoredSolutionIsSavedOnlyByItsCreator() throws Exception {
        String[] page = {"form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "", "app:cm", "param:model=1", "field:model=bcm_model",
                "control:pagedimpanel=Container", "item:btn_save"};
        Path data = J22Files.copy("analytics_solution_store.json");
        page[3] = "data:" + data;
        assertTrue(Launcher.run(page).contains("\nshowTipNotification: 您缺少该查询分析方案的修改权限，保存失败。\n"));
        assertNull(J08Data.read(data).getJSONArray("bcm_analyticssoluentry").getJSONObject(0).get("updateuserid"));
        data = J08Data.join("../j22/analytics_solution_store.json", "../j22/solution_creator.json");
        page[3] = "data:" + data;
        assertTrue(Launcher.run(page).contains("\nshowSuccessNotification: 保存成功。\n"));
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
        String dropped = out.substring(out.indexOf("pageCache.put: EXCHANGE = MulToSingle\n"));
        String applied = out.substring(out.indexOf("\nparent.setValue: entity = 101\n"));
        assertTrue(dropped.contains("\nsetValue: entitymul = null\n") && dropped.contains("\nsetValue: entity = 101\n")
                && applied.contains("\nparent.client.invokeControlMethod: report.updataValue[[{r=1, v=10, c=1}]]\n"), out.substring(out.length() - 400));
    }
}
