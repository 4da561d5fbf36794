/*
 * Drives the analysis form plugins through Launcher.run, which takes a form id, a plugin class, a
 * data file and a list of steps (parameters, field and control bindings, clicks, custom control
 * events, close callbacks), and returns the page's calls to its view and client as text. Each test
 * builds its data file by joining JSON stores with J08Data.join, runs the page, and checks the
 * content or the tail of that text. Where the page writes, the test rereads the file with
 * J08Data.read and checks the stored records. Several tests run twice on one file, so the second
 * run sees what the first one wrote. Two tests instead get a plugin from
 * J22MyAnalysisBehindLicenceTest.behindTheGate, whose RecordingView subclass captures tips and
 * forms into arrays the test reads.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EventObject;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.launcher.Launcher;
import kd.bos.launcher.RecordingView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignListPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.fi.bcm.formplugin.faranalysis.J22MyAnalysisBehindLicenceTest;
import kd.fi.bcm.formplugin.faranalysis.apphome.FarCardApphomePlugin;
import kd.fi.bcm.formplugin.faranalysis.dim.DimDefaultValuePlugin;
import kd.fi.bcm.formplugin.faranalysis.moudle.ModuleReportityBakPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisCatalogPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisListPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisBoardPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisLayoutPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisListPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisParamEditPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisViewPlugin;
import kd.fi.bcm.j08.J08Data;

/** J22 to J25: data files are j22 records joined as J08Data.join does. */
class J22ActionsTest {

    /**
     * J23: the solution page locks a data cell whose entity is not effective in the page's period (ValidEntityControl, colour #FABF8F).
     * E01's change record (type BD001 of bcm_invchangetype) takes effect on 2020-01-01: effective in FY2026 M_M01, the cell stays open;
     * moved to 2027-01-01, E01 is not yet effective and the cell is locked.
     */
    @Test
    void aCellOfAnEntityNotEffectiveInThePeriodIsLocked() throws Exception {
        // Both runs below read this one joined file, and the second run reads it only after the
        // date in it has been rewritten.
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/valid_entity.json");
        String open = statusOfTheCell(data);
        // While the change record takes effect on 2020-01-01, the cell only gets the white
        // background, and no lockCell comes before it in the cut text.
        assertTrue(open.endsWith("report.setCellStyle[[{cc=1, rc=1, r=1, style={bkc=#FFFFFF}, c=1}]]\n"), open);
        // The file is rewritten in place, and every occurrence of the date string is replaced, not
        // only the one in the change record. The next run therefore sees E01 taking effect after
        // the page's FY2026 period.
        Files.write(data, new String(Files.readAllBytes(data), StandardCharsets.UTF_8).replace("2020-01-01", "2027-01-01").getBytes(StandardCharsets.UTF_8));
        String locked = statusOfTheCell(data);
        // The lock must come before the new colour, because the expected tail fixes the order of
        // the two calls.
        assertTrue(locked.endsWith("report.lockCell[[{cc=1, rc=1, r=1, c=1}]]\nclient.invokeControlMethod: report.setCellStyle[[{cc=1, rc=1, r=1, style={bkc=#FABF8F}, c=1}]]\n"), locked);
    }

    /** What the page sends for the data cell (1,1) once it has unlocked the data area, up to the sheet's name. */
    private static String statusOfTheCell(Path data) {
        // The regex drops every whole line that mentions setFListCell, newline included, so such
        // lines never sit between the calls the assertions compare.
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), "data:" + data, "app:cm", "param:model=1",
                "field:model=bcm_model", "control:pagedimpanel=Container").replaceAll("(?m)^.*setFListCell.*\n", "");
        // The cut starts at the unlock of cell (1,1). If the unlock is missing, indexOf gives -1
        // and substring throws, which fails the test.
        String from = out.substring(out.indexOf("report.unlockCell[[{cc=1, rc=1, r=1, c=1}]]"));
        // The cut ends before setSheetName, so the text ends right after the cell's own lock and
        // style calls. A missing setSheetName makes substring throw here as well.
        return from.substring(0, from.indexOf("client.invokeControlMethod: report.setSheetName"));
    }

    /** The design page (far_analysisdesign) of template 101 of analysis model 11, with the data sets of j22/far_design.json. */
    private static String design(Path data, String event) {
        // The custom: step hands an event name and its JSON argument to the customcontrolap
        // control. The confirm: step answers the delete-data-set confirmation with Yes, so a
        // delete event goes on to the deletion.
        return Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data, "param:templateID=101", "param:number=\"T01\"",
                "param:dmmodelid=11", "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "custom:customcontrolap=" + event, "confirm:callbackid_delDataSet_confirm=Yes");
    }

    /** J22: a data set's filter opens for a multi-row data set (DS1) only; a data set deleted on the page (confirmed) leaves the store and the page's list. */
    @Test
    void theDesignPageFiltersMultiRowDataSetsAndDeletesADataSet() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_design.json");
        // Data set 502 gets only the tip, because the event names just that set and it is not
        // multi-row.
        assertTrue(design(data, "EVENT_DS_FILTER,{\"dsId\":\"502\"}").contains("showTipNotification: 选择的“数据集”必须是多行。\n"));
        // The filter items carried by the event come back unchanged as the filter parameter of the
        // opened fidm_dsfilter_entry form, together with model 11 and data set 501.
        String filter = design(data, "EVENT_DS_FILTER,{\"dsId\":\"501\",\"datesetFilterItems\":[{\"f\":\"a\"}]}");
        assertTrue(filter.contains("showForm: fidm_dsfilter_entry {filter=[{\"f\":\"a\"}], dmmodelid=11, datasetId=501, KEY_MODEL_ID=11}\n"), filter);
        // The deletion writes to the shared file, so it has to run after both filter checks, which
        // still need 501 in the store.
        String deleted = design(data, "EVENT_DS_DELETE,{\"id\":\"501\"}");
        assertTrue(deleted.contains("showSuccessNotification: 删除成功。\n") && deleted.contains("\"dataType\":\"DATA_DS_REFRESH\""), deleted);
        // After the rewrite only 502 is left in fidm_dataset. Its ids are collected in stored
        // order and compared as a list string.
        assertEquals("[502]", J08Data.read(data).getJSONArray("fidm_dataset").stream().map(d -> ((JSONObject) d).get("id")).collect(Collectors.toList()).toString());
    }

    /** J22: drilling into a member with members below it (E01) adds it to the item's drilling path and recalculates the item; a leaf (E02) leaves the item as it is. */
    @Test
    void drillingIntoAMemberAddsItToTheItemsPath() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_design.json");
        // The event asks for drilling type 1 along a one-member Entity path. It carries item 9,
        // whose own drilling path starts empty.
        String drill = "EVENT_ITEM_DRILLING,{\"primaryKey\":\"k1\",\"drilling\":{\"type\":\"1\",\"path\":[{\"dimensionNumber\":\"Entity\",\"number\":\"E01\"}]},"
                + "\"item\":{\"id\":\"9\",\"c\":{\"config\":{\"dataDrillingDown\":{\"path\":[]}}}}}";
        // E01 has members below it, so the item sent back has E01 appended to its previously empty
        // drilling path.
        assertTrue(design(data, drill).contains("\"dataDrillingDown\":{\"path\":[{\"dimensionNumber\":\"Entity\",\"number\":\"E01\"}]}"));
        // The same event is reused with E02 swapped in by a plain string replace. E02 is a leaf,
        // so item 9 comes back with its empty path unchanged.
        String leaf = design(data, drill.replace("E01", "E02"));
        assertTrue(leaf.contains("{\"data\":{\"item\":{\"c\":{\"config\":{\"dataDrillingDown\":{\"path\":[]}}},\"id\":\"9\"}}"), leaf);
    }

    /** J22: members chosen on the theme view (EVENT_ITEM_REFRESHANDSAVE) are kept in the selected board's saved view, and the item is refreshed. */
    @Test
    void theThemeViewKeepsTheChosenMembersInItsBoard() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json");
        // selectId 450 names the board that keeps the chosen members. primaryKey k2 must be echoed
        // back in the refresh result.
        String out = Launcher.run("form", "far_themeanalysisview", ThemeAnalysisViewPlugin.class.getName(), "data:" + data, "param:themeAnalysisId=400",
                "param:dmmodelid=11", "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "custom:customcontrolap=EVENT_ITEM_REFRESHANDSAVE,{\"selectId\":\"450\","
                        + "\"primaryKey\":\"k2\",\"queryConfig\":{\"dimList\":[{\"number\":\"Entity\",\"member\":{\"number\":\"E01\"}}]},\"item\":{\"id\":\"1\"}}");
        assertTrue(out.contains("{\"data\":{\"item\":{\"id\":\"1\"}}") && out.contains("\"dataType\":\"DATA_ITEM_REFRESH_RESULT\",\"primaryKey\":\"k2\""), out);
        // The test reads the viewdata text of the first stored board in the rewritten file, which
        // is where this run saved the chosen members.
        String view = J08Data.read(data).getJSONArray("far_themeanalysisboard").getJSONObject(0).getString("viewdata");
        assertTrue(view.contains("\"dimList\":[{\"number\":\"Entity\",\"member\":{\"number\":\"E01\"}}]"), view);
    }

    /*
     * J22: analysis model 11 of j22/far_analysis_store.json with j22/far_permclass.json (catalog C01 under the root catalog of my
     * analyses, the Entity dimension's member form and default permission; theme TA02 and catalog C01 in a permission class the user has no rights in).
     */
    private static Path data() throws Exception {
        return J08Data.join("../j22/far_analysis_store.json", "../j22/far_permclass.json");
    }

    /** The root catalog of my analyses opened for editing keeps its name and number locked; a catalog under it leaves them open. */
    @Test
    void theRootCatalogOpenedForEditingKeepsItsNameAndNumber() throws Exception {
        Path data = data();
        // pk:300 opens the root catalog for editing, and the second run opens 301 instead.
        String root = Launcher.run("form", "far_myanalysiscatalog", MyAnalysisCatalogPlugin.class.getName(), "data:" + data, "app:far", "param:model=11", "pk:300");
        // For the root, the output ends with name disabled and then number disabled, in that
        // order.
        assertTrue(root.endsWith("setEnable: [name] = false\nsetEnable: [number] = false\n"), root);
        String child = Launcher.run("form", "far_myanalysiscatalog", MyAnalysisCatalogPlugin.class.getName(), "data:" + data, "app:far", "param:model=11", "pk:301");
        // The child catalog's output contains no setEnable call at all, so both fields keep their
        // default state.
        assertFalse(child.contains("setEnable"), child);
    }

    /** The member picker of a board parameter (far_param_edit) lists the analysis model's members of that dimension, which the user may read. */
    @Test
    void aBoardParametersMemberPickerListsTheModelsMembersOfItsDimension() throws Exception {
        // param_edit is an empty JSON object, model type "1" and board 101. The f7:entity step
        // opens the picker of the entity field and records its form and filter lists.
        String out = Launcher.run("form", "far_param_edit", ThemeAnalysisParamEditPlugin.class.getName(), "data:" + data(), "param:param_edit={}",
                "param:model_type=\"1\"", "param:boardid=101", "param:dmmodelid=11", "f7:entity");
        // The recorded picker line shows the form bcm_entitymembertree and a first filter list
        // limiting members to model 11 and dimension 31, plus a 1 = 1 filter. The second list is
        // empty.
        assertTrue(out.endsWith("f7: entity bcm_entitymembertree {} [model = 11 and (dimension = 31), 1 = 1] []\n"), out);
    }

    /**
     * A card bound on the home page (the publish dialog closing with the card and model) shows its analysis, and the bindings of cards no
     * home page holds any more (901) are deleted; those of cards still on one (902) stay (j22/far_cards.json).
     */
    @Test
    void bindingACardDropsTheBindingsOfCardsNoHomePageHolds() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_cards.json");
        // The closed: step replays the list's close callback with card 900, model 11 and value 600
        // under key "2", as the publish dialog returns them.
        String out = Launcher.run("form", "far_cardapphome", FarCardApphomePlugin.class.getName(), "data:" + data, "app:far", "openparam:cardId=900",
                "closed:listclosecallback={\"2\":600,\"dmmodel\":11,\"cardid\":900}");
        assertTrue(out.contains("\"dataType\":\"DATA_HOME_INIT\""), out);
        // Only card 902's binding is left in far_moduleandcard after the run. The binding of 901
        // has been deleted.
        assertEquals("[902]", J08Data.read(data).getJSONArray("far_moduleandcard").stream().map(r -> ((JSONObject) r).get("card"))
                .collect(Collectors.toList()).toString());
    }

    /** Publishing a view, the theme picker of a board and the catalog picker of a my analysis leave out the theme and catalog the user has no rights in. */
    @Test
    void thePublishPickersLeaveOutWhatTheUserHasNoRightsIn() throws Exception {
        Path data = data();
        // JSON.toJSONString of a string gives a quoted JSON string. The page therefore receives
        // the single-quoted view text as a string value, not as an object.
        String viewdata = "param:viewdata=" + JSON.toJSONString("{'itemList':[],'queryConfig':{'dimList':[]}}");
        String board = Launcher.run("form", "far_themeanalysisboard", ThemeAnalysisBoardPlugin.class.getName(), "data:" + data, "param:dmmodelid=11", "param:templateID=101",
                viewdata, "field:model=fidm_model", "field:themeanalysis=far_themeanalysis", "f7:themeanalysis");
        // The theme picker's filter keeps model 11 and leaves out 401, the theme in the permission
        // class the user has no rights in.
        assertTrue(board.endsWith("f7: themeanalysis far_themeanalysis {} [] [model = 11 and (id not in [401])]\n"), board);
        String analysis = Launcher.run("form", "far_myanalysis", MyAnalysisPlugin.class.getName(), "data:" + data, "param:dmmodelid=11", "param:templateID=101",
                viewdata, "field:model=fidm_model", "field:catalog=far_myanalysiscatalog", "f7:catalog");
        // The catalog picker leaves out 301, the catalog C01 in that permission class.
        assertTrue(analysis.endsWith("f7: catalog far_myanalysiscatalog {} [] [model = 11 and (id not in [301])]\n"), analysis);
    }

    /** The member picker of a dimension default (far_default_dim_edit, as the defaults list opens it) lists the model's members of that dimension. */
    @Test
    void aDimensionDefaultsMemberPickerListsTheModelsMembersOfThatDimension() throws Exception {
        String dims = JSON.toJSONString("[{'number':'Entity','name':'Entity','dimId':31,'entityName':'bcm_entitymembertree'}]");
        // dimVos describes the single Entity dimension (dimId 31, bcm_entitymembertree).
        // control:Entity=plugin binds the field that the f7 step then opens.
        String out = Launcher.run("form", "far_default_dim_edit", DimDefaultValuePlugin.class.getName(), "data:" + data(), "param:model=11", "param:modeltype=\"1\"",
                "param:dimVos=" + dims, "control:Entity=plugin", "f7:Entity");
        // The picker's filter joins model 11 to the dimension id 31 taken from dimVos.
        assertTrue(out.endsWith("f7: Entity bcm_entitymembertree {} [model = 11 and (dimension = 31)] []\n"), out);
    }

    /**
     * A view published as my analysis (far_myanalysis) gets a field per dimension of its query, holding the view's member (Scenario Actual,
     * j22/far_dims.json); the period picker then leaves out the relative periods, and without a scenario it is refused.
     */
    @Test
    void aPublishedViewsDimensionsBecomeFieldsAndThePeriodWaitsForTheScenario() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_permclass.json", "../j22/far_dims.json");
        // The %s slot receives the Scenario member, and formatting it with "" leaves the scenario
        // without one.
        String view = "{'queryConfig':{'dimList':[{'id':'3100000000032','number':'Scenario','name':'Scenario','entityName':'bcm_scenemembertree'%s},"
                + "{'id':'3100000000033','number':'Period','name':'Period','entityName':'bcm_periodmembertree'}]}}";
        // The steps are kept in an array so the second run can reuse every one of them and replace
        // only the viewdata at index 6.
        String[] run = {"form", "far_myanalysis", MyAnalysisPlugin.class.getName(), "data:" + data, "param:dmmodelid=11", "param:templateID=101",
            "param:viewdata=" + JSON.toJSONString(String.format(view, ",'member':{'id':'3100000000201','number':'Actual'}")), "field:model=fidm_model",
            "field:catalog=far_myanalysiscatalog", "control:scenario=plugin", "control:period=plugin", "f7:period"};
        String out = Launcher.run(run);
        // The Scenario field is set to the view's member id. The period picker's filters leave out
        // LastPeriod and CurrentPeriod.
        assertTrue(out.contains("\nsetValue: Scenario = 3100000000201\n") && out.endsWith("f7: period bcm_periodmembertree {} [model = 1 and (dimension = 3100000000033), "
                + "number != LastPeriod and (number != CurrentPeriod), 1 = 1] []\n"), out);
        // Index 6 is the viewdata step. It is replaced by a view whose Scenario entry carries no
        // member.
        run[6] = "param:viewdata=" + JSON.toJSONString(String.format(view, ""));
        // Without a scenario, opening the period picker ends in a KDBizException instead of a
        // picker line.
        assertTrue(Launcher.run(run).endsWith("exception: kd.bos.exception.KDBizException: 请先选择情景。\n"));
    }

    /** A home card bound to a my analysis in a permission class the user has no rights in shows the error instead of the analysis (j22/card_perm.json). */
    @Test
    void aCardOfAnAnalysisTheUserMayNotSeeShowsAnError() throws Exception {
        // There is no close step here. cache:dmmodelid=11 supplies the model, and the card's
        // analysis is checked as the page opens.
        String out = Launcher.run("form", "far_cardapphome", FarCardApphomePlugin.class.getName(), "data:" + J08Data.join("../j22/far_analysis_store.json",
                "../j22/far_permclass.json", "../j22/card_perm.json"), "app:far", "openparam:cardId=900", "cache:dmmodelid=11");
        // The page must send the permission error as DATA_ERROR and must never reach
        // DATA_HOME_INIT.
        assertTrue(out.contains("setData[{\"data\":{\"error\":{\"msg\":\"您没有当前卡片的查看权限\"}},") && out.contains("\"dataType\":\"DATA_ERROR\"")
                && !out.contains("DATA_HOME_INIT"), out);
    }

    /* J22: analysis model 11 of j22/far_analysis_store.json and j22/my_analysis_store.json. */
    private static int sequence(long folder) {
        // Looks up one catalog record by id and returns its sequence field. The moves below are
        // judged only by these numbers.
        return QueryServiceHelper.queryOne("far_myanalysiscatalog", "sequence", new QFilter("id", "=", folder).toArray()).getInt("sequence");
    }

    /**
     * Behind the licence gate (the list's form id is refused, as J22MyAnalysisBehindLicenceTest shows), the list's folder tree (301 Sub, 302 Other of
     * j22/my_catalog.json): Sub moved down (btn_down) takes Other's place; moved down again, as the last folder, it stays and the list tells so.
     */
    @Test
    void aFolderMovedDownTakesTheNextOnesPlaceAndTheLastStays() throws Exception {
        Path data = J08Data.join("../j22/my_analysis_store.json", "../j22/my_catalog.json");
        // A one-element array lets the anonymous view store the latest tip where the test can read
        // it afterwards.
        String[] tip = new String[1];
        // The factory's view overrides only showTipNotification. Every other call goes to
        // RecordingView as usual.
        MyAnalysisListPlugin plugin = J22MyAnalysisBehindLicenceTest.behindTheGate(data, (controls, parameter) -> new RecordingView(controls, parameter) {
            @Override
            public void showTipNotification(String text) {
                tip[0] = text;
            }
        });
        RecordingView view = (RecordingView) plugin.getView();
        // The tree has to be loaded before a node can be clicked, or there is no node 301 to
        // select.
        plugin.refrushTree();
        // Selecting node 301 under parent 300 makes Sub the folder that btn_down moves.
        view.<TreeView>getControl("catalog").treeNodeClick("300", "301");
        plugin.click(new EventObject(view.getControl("btn_down")));
        // After one move the two sequences have swapped: Sub has 2 and Other has 1.
        assertEquals("2 1", sequence(301) + " " + sequence(302));
        plugin.click(new EventObject(view.getControl("btn_down")));
        // The second move leaves both sequences as they were and stores the tip that the folder is
        // already last.
        assertEquals("2 1 该文件夹已是当前父节点的最底层，不能下移。", sequence(301) + " " + sequence(302) + " " + tip[0]);
    }

    /**
     * A component of a chapter's data set (DS3, scope 2, j22/far_chapter_dataset.json) is not saved to the component library
     * (far_module_reportity_bak, as the design page opens it): only components of global data sets are.
     */
    @Test
    void aComponentOfAChaptersDataSetIsNotSavedToTheLibrary() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_chapter_dataset.json");
        // Component i1 points at data set 503, the set with chapter scope.
        String item = JSON.toJSONString("{\"item\":{\"name\":\"Profit bar\",\"type\":\"bar\",\"id\":\"i1\",\"dataset\":{\"id\":503}}}");
        // The catalog is set to 910 and the number to MOD1, then OK is clicked, so saving is the
        // step that gets refused.
        String out = Launcher.run("form", "far_module_reportity_bak", ModuleReportityBakPlugin.class.getName(), "data:" + data, "app:far", "param:modelId=11",
                "param:itemJsonData=" + item, "field:catalog=fidm_modulecatalog", "set:catalog=910", "set:number=MOD1", "click:btnok");
        // No fidm_modulerepository array appears in the file, which shows nothing was saved.
        assertTrue(out.endsWith("showTipNotification: 仅全局数据集组件可另存\n") && J08Data.read(data).get("fidm_modulerepository") == null, out);
    }

    /* J22: analysis model 11 of j22/far_analysis_store.json (data sets of j22/far_design.json, my analyses of j22/my_analysis_store.json). */
    /**
     * The design page (far_analysisdesign) deletes no data set the user may only read (DS1, a read-only permission class) nor one a library
     * component uses (DS2, component MOD2); both stay in the store (j22/dataset_guarded.json).
     */
    @Test
    void aReadOnlyOrUsedDataSetIsNotDeleted() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_design.json", "../j22/dataset_guarded.json");
        // 501 sits in a read-only permission class, so the delete stops at the read-only tip.
        String readOnly = delete(data, 501);
        assertTrue(readOnly.endsWith("\nshowTipNotification: 当前数据集您仅有“只读”权限，不能删除。\n"), readOnly);
        // 502 is used by library component MOD2, so its delete stops at the in-use tip.
        String used = delete(data, 502);
        assertTrue(used.endsWith("\nshowTipNotification: 选中的数据集，已被引用，暂无法删除。\n"), used);
        // Both ids remain in the store, in their stored order.
        assertEquals("[501, 502]", J08Data.read(data).getJSONArray("fidm_dataset").stream().map(d -> ((JSONObject) d).get("id")).collect(Collectors.toList()).toString());
    }

    /**
     * Sends the same delete event as design() would, with the id built from the number given.
     */
    private static String delete(Path data, long dataSet) {
        return Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data, "param:templateID=101", "param:number=\"T01\"",
                "param:dmmodelid=11", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "custom:customcontrolap=EVENT_DS_DELETE,{\"id\":\"" + dataSet + "\"}", "confirm:callbackid_delDataSet_confirm=Yes");
    }

    /** A stored theme (far_themeanalysis, opened for edit as the theme list opens it) edits the parameters of no board while none is chosen. */
    @Test
    void aThemesBoardParametersWaitForABoardChosen() throws Exception {
        // Opens theme 400 for edit from a copy of theme_store.json. The board-parameter button is
        // then clicked with no board chosen.
        String out = Launcher.run("form", "far_themeanalysis", ThemeAnalysisPlugin.class.getName(), "data:" + J22Files.copy("theme_store.json"),
                "param:dmmodelid=\"11\"", "param:operation=\"edit\"", "pk:400", "item:btn_param_edit");
        // The output ends with the tip to choose a board, and no form is opened.
        assertTrue(out.endsWith("请选中看板。\n") && !out.contains("showForm"), out);
    }

    /** A theme whose layout is open in another tab (opened by its list's edit) is not offered for deleting from its list. */
    @Test
    void aThemeOpenInAnotherTabIsNotDeleted() throws Exception {
        // Row 400 is selected and edit is clicked, which opens the layout as a child tab. Delete
        // is clicked after that.
        String out = Launcher.run("form", "far_themeanalysislist", ThemeAnalysisListPlugin.class.getName(), "data:" + J08Data.join("../j22/far_analysis_store.json"),
                "app:far", "cache:dmmodelid=11", "child:far_themeanalysislayout=" + ThemeAnalysisLayoutPlugin.class.getName(),
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "select:billlistap=far_themeanalysis:400", "click:btn_edit", "item:btn_delete");
        // The child.setVisible line shows that the layout tab really opened. Delete then asks for
        // no confirmation and ends with the tip naming TA01.
        assertTrue(out.contains("\nchild.setVisible: [btn_save, btn_refresh] = true\n") && !out.contains("showConfirm")
                && out.endsWith("\nshowTipNotification: 当前看板已在其他页签中打开，请先关闭主题看板【TA01】页签。\n"), out);
    }

    /** A disabled template whose design page is open in another tab (opened by its number in the design list) is not offered for deleting. */
    @Test
    void aTemplateOpenInAnotherTabIsNotDeleted() throws Exception {
        // The hyperlink on template 102's number opens its design page as a child tab before
        // delete is clicked.
        String out = Launcher.run("form", "far_analysis_list", AnalysisDesignListPlugin.class.getName(), "data:" + J08Data.join("../j22/far_analysis_store.json"),
                "app:far", "cache:dmmodelid=11", "field:treecheckbox=boolean", "field:modelbd=fidm_model", "param:appId=\"far\"",
                "child:far_analysisdesign=" + AnalysisDesignPlugin.class.getName(), "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "control:dataset_basedata=kd.bos.form.field.BasedataEdit", "control:dataset_basedata_formula=kd.bos.form.field.BasedataEdit", "hyperlink:billlistap=number,fidm_template:102", "select:billlistap=fidm_template:102", "item:bar_delete");
        // No confirmation is shown, and the tip names T02, the template open in the other tab.
        assertTrue(!out.contains("showConfirm") && out.endsWith("\nshowTipNotification: 当前看板已在其他页签中打开，请先关闭分析看板【T02】页签。\n"), out);
    }

    /** Behind the licence gate, the my-analysis list (far_myanalysislist) opens the base info of one analysis only: two rows chosen are refused. */
    @Test
    void theBaseInfoOfTwoAnalysesAtOnceIsRefused() throws Exception {
        // Index 0 holds the latest tip and index 1 the id of any form shown. Index 1 stays null if
        // no form opens.
        String[] shown = new String[2];
        MyAnalysisListPlugin plugin = J22MyAnalysisBehindLicenceTest.behindTheGate(J22Files.copy("my_analysis_store.json"),
                (controls, parameter) -> new RecordingView(controls, parameter) {
                    @Override
                    public void showTipNotification(String msg) {
                        shown[0] = msg;
                    }

                    @Override
                    public void showForm(FormShowParameter p) {
                        shown[1] = p.getFormId();
                    }
                });
        RecordingView view = (RecordingView) plugin.getView();
        BillList list = view.getControl("billlistap");
        // Two rows are added to the list's selection, so the base-info button sees a multiple
        // selection.
        list.getSelectedRows().add(new ListSelectedRow(201L));
        list.getSelectedRows().add(new ListSelectedRow(202L));
        // The click comes from toolbarap with btn_baseinfor as both the item key and the operation
        // key.
        plugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), "btn_baseinfor", "btn_baseinfor"));
        // The tip is set and the null shows that no form was opened.
        assertEquals("请勿多选。 null", shown[0] + " " + shown[1]);
    }
}
