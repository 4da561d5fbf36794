package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.apphome.FarCardApphomePlugin;
import kd.fi.bcm.formplugin.faranalysis.dim.DimDefaultValuePlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisCatalogPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisBoardPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisParamEditPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * Issue 20 (J22), round 8: analysis model 11 of j22/far_analysis_store.json with j22/far_permclass.json (catalog C01 under the root catalog of my
 * analyses, the Entity dimension's member form and default permission; theme TA02 and catalog C01 in a permission class the user has no rights in).
 */
class J22ActionsR8Test {

    private static Path data() throws Exception {
        return J08Data.join("../j22/far_analysis_store.json", "../j22/far_permclass.json");
    }

    /** The root catalog of my analyses opened for editing keeps its name and number locked; a catalog under it leaves them open. */
    @Test
    void theRootCatalogOpenedForEditingKeepsItsNameAndNumber() throws Exception {
        Path data = data();
        String root = Launcher.run("form", "far_myanalysiscatalog", MyAnalysisCatalogPlugin.class.getName(), "data:" + data, "app:far", "param:model=11", "pk:300");
        assertTrue(root.endsWith("setEnable: [name] = false\nsetEnable: [number] = false\n"), root);
        String child = Launcher.run("form", "far_myanalysiscatalog", MyAnalysisCatalogPlugin.class.getName(), "data:" + data, "app:far", "param:model=11", "pk:301");
        assertFalse(child.contains("setEnable"), child);
    }

    /** The member picker of a board parameter (far_param_edit) lists the analysis model's members of that dimension, which the user may read. */
    @Test
    void aBoardParametersMemberPickerListsTheModelsMembersOfItsDimension() throws Exception {
        String out = Launcher.run("form", "far_param_edit", ThemeAnalysisParamEditPlugin.class.getName(), "data:" + data(), "param:param_edit={}",
                "param:model_type=\"1\"", "param:boardid=101", "param:dmmodelid=11", "f7:entity");
        assertTrue(out.endsWith("f7: entity bcm_entitymembertree {} [model = 11 and (dimension = 31), 1 = 1] []\n"), out);
    }

    /**
     * A card bound on the home page (the publish dialog closing with the card and model) shows its analysis, and the bindings of cards no
     * home page holds any more (901) are deleted; those of cards still on one (902) stay (j22/far_cards.json).
     */
    @Test
    void bindingACardDropsTheBindingsOfCardsNoHomePageHolds() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_cards.json");
        String out = Launcher.run("form", "far_cardapphome", FarCardApphomePlugin.class.getName(), "data:" + data, "app:far", "openparam:cardId=900",
                "closed:listclosecallback={\"2\":600,\"dmmodel\":11,\"cardid\":900}");
        assertTrue(out.contains("\"dataType\":\"DATA_HOME_INIT\""), out);
        assertEquals("[902]", J08Data.read(data).getJSONArray("far_moduleandcard").stream().map(r -> ((JSONObject) r).get("card"))
                .collect(Collectors.toList()).toString());
    }

    /** Publishing a view, the theme picker of a board and the catalog picker of a my analysis leave out the theme and catalog the user has no rights in. */
    @Test
    void thePublishPickersLeaveOutWhatTheUserHasNoRightsIn() throws Exception {
        Path data = data();
        String viewdata = "param:viewdata=" + JSON.toJSONString("{'itemList':[],'queryConfig':{'dimList':[]}}");
        String board = Launcher.run("form", "far_themeanalysisboard", ThemeAnalysisBoardPlugin.class.getName(), "data:" + data, "param:dmmodelid=11", "param:templateID=101",
                viewdata, "field:model=fidm_model", "field:themeanalysis=far_themeanalysis", "f7:themeanalysis");
        assertTrue(board.endsWith("f7: themeanalysis far_themeanalysis {} [] [model = 11 and (id not in [401])]\n"), board);
        String analysis = Launcher.run("form", "far_myanalysis", MyAnalysisPlugin.class.getName(), "data:" + data, "param:dmmodelid=11", "param:templateID=101",
                viewdata, "field:model=fidm_model", "field:catalog=far_myanalysiscatalog", "f7:catalog");
        assertTrue(analysis.endsWith("f7: catalog far_myanalysiscatalog {} [] [model = 11 and (id not in [301])]\n"), analysis);
    }

    /** The member picker of a dimension default (far_default_dim_edit, as the defaults list opens it) lists the model's members of that dimension. */
    @Test
    void aDimensionDefaultsMemberPickerListsTheModelsMembersOfThatDimension() throws Exception {
        String dims = JSON.toJSONString("[{'number':'Entity','name':'Entity','dimId':31,'entityName':'bcm_entitymembertree'}]");
        String out = Launcher.run("form", "far_default_dim_edit", DimDefaultValuePlugin.class.getName(), "data:" + data(), "param:model=11", "param:modeltype=\"1\"",
                "param:dimVos=" + dims, "control:Entity=plugin", "f7:Entity");
        assertTrue(out.endsWith("f7: Entity bcm_entitymembertree {} [model = 11 and (dimension = 31)] []\n"), out);
    }

    /**
     * A view published as my analysis (far_myanalysis) gets a field per dimension of its query, holding the view's member (Scenario Actual,
     * j22/far_dims.json); the period picker then leaves out the relative periods, and without a scenario it is refused.
     */
    @Test
    void aPublishedViewsDimensionsBecomeFieldsAndThePeriodWaitsForTheScenario() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_permclass.json", "../j22/far_dims.json");
        String view = "{'queryConfig':{'dimList':[{'id':'3100000000032','number':'Scenario','name':'Scenario','entityName':'bcm_scenemembertree'%s},"
                + "{'id':'3100000000033','number':'Period','name':'Period','entityName':'bcm_periodmembertree'}]}}";
        String[] run = {"form", "far_myanalysis", MyAnalysisPlugin.class.getName(), "data:" + data, "param:dmmodelid=11", "param:templateID=101",
            "param:viewdata=" + JSON.toJSONString(String.format(view, ",'member':{'id':'3100000000201','number':'Actual'}")), "field:model=fidm_model",
            "field:catalog=far_myanalysiscatalog", "control:scenario=plugin", "control:period=plugin", "f7:period"};
        String out = Launcher.run(run);
        assertTrue(out.contains("\nsetValue: Scenario = 3100000000201\n") && out.endsWith("f7: period bcm_periodmembertree {} [model = 1 and (dimension = 3100000000033), "
                + "number != LastPeriod and (number != CurrentPeriod), 1 = 1] []\n"), out);
        run[6] = "param:viewdata=" + JSON.toJSONString(String.format(view, ""));
        assertTrue(Launcher.run(run).endsWith("exception: kd.bos.exception.KDBizException: 请先选择情景。\n"));
    }

    /** A home card bound to a my analysis in a permission class the user has no rights in shows the error instead of the analysis (j22/card_perm.json). */
    @Test
    void aCardOfAnAnalysisTheUserMayNotSeeShowsAnError() throws Exception {
        String out = Launcher.run("form", "far_cardapphome", FarCardApphomePlugin.class.getName(), "data:" + J08Data.join("../j22/far_analysis_store.json",
                "../j22/far_permclass.json", "../j22/card_perm.json"), "app:far", "openparam:cardId=900", "cache:dmmodelid=11");
        assertTrue(out.contains("setData[{\"data\":{\"error\":{\"msg\":\"您没有当前卡片的查看权限\"}},") && out.contains("\"dataType\":\"DATA_ERROR\"")
                && !out.contains("DATA_HOME_INIT"), out);
    }
}
