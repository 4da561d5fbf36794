package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.formplugin.analytics.DimDesignerControlPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J23), round 6: the stored solution AS01 of j22/analytics_solution_store.json on its page and in its designer; AS02 of j22/analytics_solution2.json. */
class J23ActionsR6Test {

    /** Export (btn_export) has the page's spread export itself under the page's name. */
    @Test
    void exportHasTheSpreadWriteItsFile() throws Exception {
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + J22Files.copy("analytics_solution_store.json"),
                "app:cm", "param:model=1", "field:model=bcm_model", "control:pagedimpanel=Container", "item:btn_export");
        assertTrue(out.endsWith("client.invokeControlMethod: report.exportExcelFile[{fileName=多维查询分析}]\n"), out);
    }

    /** In the designer opened by the solution page, a row field clicked opens the member picker of its dimension; another scenario clears the period. */
    @Test
    void theDesignerPicksMembersForItsFieldsAndClearsThePeriodOnAnotherScenario() throws Exception {
        String[] designer = {"form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(), "data:" + J22Files.copy("analytics_solution_store.json"),
                "param:model=1", "parentform:bcm_analyticssolutiondata", "parentplugin:" + AnalyticsSolutionDataPlugin.class.getName(), "parentparam:model=1",
                "parentfield:model=bcm_model", "parentapp:cm", "control:pagedimpanel=Container", "click:accountmul", "set:scenario=90005"};
        String out = Launcher.run(designer);
        assertTrue(out.contains("\nshowForm: bcm_mulmemberf7base_tem {f7modelId=1, sign=accountmul, isExchangeRate=1, isincludeorg=合并录入,个别报表,合并报表, "
                + "isUpDownBtn=true, dimension=2, isfromDimDesigner=true}\nsetValue: period = null\n"), out);
    }

    /** Closing the page with a typed value asks whether to save it first; Yes saves it into the cube. */
    @Test
    void closingThePageWithATypedValueSavesItOnYes() throws Exception {
        Path data = J22Files.copy("analytics_solution_store.json");
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data, "app:cm", "param:model=1",
                "field:model=bcm_model", "control:pagedimpanel=Container", "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":1,\"v\":45}]}", "close", "confirm:btn_close_cf=Yes");
        assertTrue(out.contains("\nshowConfirm: 数据已经发生变化,是否进行保存？ [btn_close_cf]\n"), out);
        assertEquals(45, J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").getJSONObject(1).getIntValue("FMONEY"));
    }

    /** A stored solution chosen from the solution list (its closing, then the client's spread answer) takes the page: AS02's row 2001 Debt (no data: rows without data shown) and its name. */
    @Test
    void aSolutionChosenFromTheListTakesThePage() throws Exception {
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/analytics_solution2.json");
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data, "app:cm", "param:model=1",
                "field:model=bcm_model", "field:filternodatamember=boolean", "control:pagedimpanel=Container", "set:filternodatamember=false",
                "closed:selectNewSolutionCallback=951", "invoke:selectNewSolution={}");
        String chosen = out.substring(out.indexOf("client.invokeControlMethod: report.getSpreadJson[{callback=invokeAction, invokemethod=selectNewSolution}]"));
        assertTrue(chosen.contains("setValue: solutionname = Debt\n") && chosen.contains("report.updataValue[[{r=1, v=2001 Debt, c=0}")
                && chosen.contains("report.setSheetName[Debt]\n"), out);
    }
}
