/*
 * Opens the far analysis forms through Launcher with the parameters each opener sends, on a copy
 * of far_analysis_store.json. Each test checks either the transcript's last line or what the forms
 * wrote back to the data file. A test keeps the Path that data() gives it and chains several runs
 * on it, so a later run sees what an earlier one stored. Custom-control events, dialog closings
 * and confirmation answers are fed in as launcher arguments. design, lastLine and concat only
 * build argument lists and pick out the final transcript line.
 */
package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.faranalysis.apphome.FarCardApphomePlugin;
import kd.fi.bcm.formplugin.faranalysis.apphome.FarPublishContentPlugin;
import kd.fi.bcm.formplugin.faranalysis.dim.DimDefaultValueListPlugin;
import kd.fi.bcm.formplugin.faranalysis.moudle.ModulePreviewPlugin;
import kd.fi.bcm.formplugin.faranalysis.moudle.ModuleReportityBakPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisViewPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.AnalysisPublishLogListPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisCatalogPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisBoardPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisLayoutPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisListPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisParamEditPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisViewPlugin;

/**
 * J22 forms opened as their callers open them, on one small analysis model (template 101 enabled, 102 disabled, theme 400 with a
 * board, dimension Entity "E"): the design page, the board publish, the publish log, the board parameters, the theme list and
 * layout, my-analysis catalogs, dimension defaults, home-page cards, the component library.
 */
class J22AnalysisFormsTest {

    /**
     * Registers the page's custom control so that forms sending data to it through
     * invokeControlMethod can run; it is passed to forms that have one.
     */
    private static final String CUSTOM = "control:customcontrolap=kd.bos.ext.form.control.CustomControl";

    /**
     * Each call gives a new copy, so a test that chains runs must reuse the one Path it got.
     */
    static Path data() throws Exception {
        return J22Files.copy("far_analysis_store.json");
    }

    /**
     * Opens the design page as the design list does and clicks one toolbar item. Number T01 and
     * model 11 are sent whatever template id is given.
     */
    private static String design(Path data, long templateId, String item) throws Exception {
        return Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data, "param:templateID=" + templateId,
                "param:number=\"T01\"", "param:dmmodelid=11", CUSTOM, "item:" + item);
    }

    /**
     * Trims the trailing newline first so the last element is the last non-empty line; empty
     * output gives "", since "".split yields one empty element.
     */
    private static String lastLine(String out) {
        String[] lines = out.trim().split("\n");
        return lines[lines.length - 1];
    }

    /** The design page (far_analysisdesign, as the design list opens it) takes its template's lock and opens the dialogs of its toolbar; a publish coming back is told. */
    @Test
    void theDesignPageOpensItsDialogsForItsTemplate() throws Exception {
        Path data = data();
        String out = design(data, 101, "btn_cat_publishlog");
        // The lock and the toolbar's enabled state are set on opening, before the clicked item
        // runs.
        assertTrue(out.contains("pageCache.put: ISLOCKED = ISLOCKED\nsetEnable: [btn_save, btn_clear, btn_baseinfo, bar_publish, btn_preview] = true"), out);
        assertEquals("showForm: far_analysislog_list {analysistemplateid=101}", lastLine(out));
        assertEquals("showForm: far_analysis_baseinfo {template=null, model=11, analysis_id=101}", lastLine(design(data, 101, "btn_baseinfo")));
        String publish = lastLine(design(data, 101, "btn_myanalysis"));
        // The publish dialog gets the design's view data as JSON, with an empty item list, plus
        // the model and template ids.
        assertTrue(publish.startsWith("showForm: far_myanalysis {viewdata={\"itemList\":[],\"pageConfig\":{") && publish.endsWith(", dmmodelid=11, templateID=101}"), publish);
        assertTrue(lastLine(design(data, 101, "btn_themeanalysis")).startsWith("showForm: far_themeanalysisboard {viewdata="));
        // Template 102 is disabled, so publishing is refused with a tip and no dialog opens.
        assertEquals("showTipNotification: 当前分析看板已禁用，请先启用后再发布。", lastLine(design(data, 102, "btn_myanalysis")));
        // closed: replays the board dialog closing with 450 returned, which the page reports as a
        // successful publish.
        assertEquals("showSuccessNotification: 发布成功。", lastLine(Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(),
                "data:" + data, "param:templateID=101", "param:number=\"T01\"", "param:dmmodelid=11", "closed:far_themeanalysisboard=450")));
    }

    /** A board published to a theme (far_themeanalysisboard) is stored after the theme's last board, with a publish log row, which the template's log list shows. */
    @Test
    void aBoardIsPublishedToAThemeAndLogged() throws Exception {
        Path data = data();
        // Serializing a string yields a quoted, escaped JSON string, so the whole view data
        // travels as one parameter value.
        String viewdata = JSON.toJSONString("{\"itemList\":[],\"queryConfig\":{\"dimList\":[]},\"chapterId\":\"1\"}");
        String out = Launcher.run("form", "far_themeanalysisboard", ThemeAnalysisBoardPlugin.class.getName(), "data:" + data, "param:dmmodelid=11",
                "param:templateID=101", "param:viewdata=" + viewdata, "field:model=fidm_model", "field:themeanalysis=far_themeanalysis",
                "set:number=B01", "set:name=Board1", "set:themeanalysis=400", "click:btn_save");
        assertTrue(lastLine(out).startsWith("returnDataToParent: "), out);
        JSONObject store = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8"));
        // Index 1, because the theme's existing board stays at index 0 and the new one follows it.
        JSONObject board = store.getJSONArray("far_themeanalysisboard").getJSONObject(1);
        assertEquals("B01", board.getString("number"));
        assertEquals(400L, board.getJSONObject("themeanalysis").getLongValue("id"));
        assertEquals(4, board.getIntValue("sequence"));
        assertEquals("{\"itemList\":[],\"queryConfig\":{\"dimList\":[]},\"chapterId\":\"1\"}", board.getString("viewdata"));
        JSONObject log = store.getJSONArray("far_analysispublish_log").getJSONObject(0);
        assertEquals("Board1", log.getString("publishname"));
        // publishpath holds the theme's name, Theme, not its number.
        assertEquals("Theme", log.getString("publishpath"));

        String list = Launcher.run("form", "far_analysislog_list", AnalysisPublishLogListPlugin.class.getName(), "data:" + data,
                "param:analysistemplateid=101", "select:billlistap=far_analysispublish_log:" + log.getLongValue("id"), "list@billlistap:publishname,publishtype");
        // Type 2 is the publish type stored for a board publish.
        assertEquals("row: {id=" + log.getLongValue("id") + ", publishname=Board1, publishtype=2}", list.trim());
        // The same log row is not shown under template 102, so the list is filtered by the
        // template it is opened for.
        assertEquals("", Launcher.run("form", "far_analysislog_list", AnalysisPublishLogListPlugin.class.getName(), "data:" + data,
                "param:analysistemplateid=102", "select:billlistap=far_analysispublish_log:" + log.getLongValue("id"), "list@billlistap:publishname"));
        // A second save with number B01 hits the unique-number check.
        assertTrue(lastLine(Launcher.run("form", "far_themeanalysisboard", ThemeAnalysisBoardPlugin.class.getName(), "data:" + data, "param:dmmodelid=11",
                "param:templateID=101", "param:viewdata=" + viewdata, "field:model=fidm_model", "field:themeanalysis=far_themeanalysis",
                "set:number=B01", "set:name=Again", "set:themeanalysis=400", "click:btn_save")).startsWith("showErrorNotification: B01: “编码” 已存在。"));
    }

    /** A board's parameters (far_param_edit, as the theme page opens it) show its saved member and hand it back by dimension short number. */
    @Test
    void theBoardParametersComeBackByDimensionShortNumber() throws Exception {
        String out = Launcher.run("form", "far_param_edit", ThemeAnalysisParamEditPlugin.class.getName(), "data:" + data(),
                "param:param_edit={\"E\":{\"id\":101,\"number\":\"E01\"}}", "param:model_type=\"1\"", "param:boardid=101", "param:dmmodelid=11", "click:btn_save");
        // The cache maps the lowercased dimension number to dimension id 31, and the form field
        // Entity is set to member 101.
        assertTrue(out.contains("pageCache.put: dimf7map = {\"entity\":31}\n"), out);
        assertTrue(out.contains("setValue: Entity = 101\n"), out);
        // The result is keyed by board id 101, and the member's name is filled in from the stored
        // data.
        assertEquals("returnDataToParent: {101={\"E\":{\"number\":\"E01\",\"name\":\"Entity one\",\"id\":101}}}", lastLine(out));
    }

    /** The theme list (far_themeanalysislist) lists the model's themes, adds one and opens a theme's layout; the layout refuses to save a read-only theme. */
    @Test
    void theThemeListAddsAndLaysOutThemes() throws Exception {
        Path data = data();
        // The model comes from the page cache here, not from a form parameter.
        String[] list = {"form", "far_themeanalysislist", ThemeAnalysisListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11"};
        // Adding opens the theme form with no pkId.
        assertEquals("showForm: far_themeanalysis {formId=far_themeanalysis, pkId=null, operation=addnew, dmmodelid=11}",
                lastLine(Launcher.run(concat(list, "item:btn_addnew"))));
        assertEquals("row: {id=400, number=TA01, name=Theme}", lastLine(Launcher.run(concat(list, "select:billlistap=far_themeanalysis:400", "list@billlistap:number,name"))));
        assertEquals("parent.showForm: far_themeanalysislayout {number=TA01, fileName=Theme, perm=null, themeAnalysisId=400, dmmodelid=11, appId=far}",
                lastLine(Launcher.run(concat(list, "select:billlistap=far_themeanalysis:400", "item:btn_edit_item"))));
        // With no row selected, edit gives a tip instead of opening the layout.
        assertEquals("showTipNotification: 请选择一条需要编辑的数据。", lastLine(Launcher.run(concat(list, "item:btn_edit_item"))));
        assertEquals("parent.showForm: far_themeanalysisview {number=TA01, fileName=Theme, themeAnalysisId=400, dmmodelid=11, appId=far}",
                lastLine(Launcher.run(concat(list, "select:billlistap=far_themeanalysis:400", "click:btn_preview"))));

        String[] layout = {"form", "far_themeanalysislayout", ThemeAnalysisLayoutPlugin.class.getName(), "data:" + data, "param:themeAnalysisId=400",
                "param:dmmodelid=11", CUSTOM};
        // With perm 2 the layout refuses to save; the last run, without perm, shows no read-only
        // refusal.
        String out = Launcher.run(concat(layout, "param:perm=\"2\"", "item:btn_baseinfo", "item:btn_save"));
        assertTrue(out.contains("pageCache.put: KEY_THEMEANALYSISID = 400\n"), out);
        assertTrue(out.contains("showForm: far_themeanalysis {formId=far_themeanalysis, pkId=400, perm=2, operation=edit, dmmodelid=11}\n"), out);
        assertEquals("showTipNotification: 当前主题分析为只读权限，无法保存。", lastLine(out));
        assertTrue(!Launcher.run(concat(layout, "item:btn_save")).contains("只读"));
    }

    /** A catalog of my analyses (far_myanalysiscatalog) is saved under its parent with the next sequence; a malformed number is refused. */
    @Test
    void aCatalogIsSavedUnderItsParent() throws Exception {
        Path data = data();
        // The store holds one catalog before the save, so after one accepted save the new catalog
        // is the second row.
        String[] catalog = {"form", "far_myanalysiscatalog", MyAnalysisCatalogPlugin.class.getName(), "data:" + data, "app:far", "param:model=11",
                "param:parent=300", "param:type=\"add\"", "field:model=fidm_model", "field:parent=far_myanalysiscatalog", "set:name=Sub"};
        assertTrue(lastLine(Launcher.run(concat(catalog, "set:number=C01", "op:save"))).startsWith("returnDataToParent: ["));
        // A number starting with an underscore cancels the save, so only C01 is stored.
        assertTrue(Launcher.run(concat(catalog, "set:number=_C2", "op:save")).endsWith("operation: save cancelled\n"));
        JSONArray saved = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("far_myanalysiscatalog");
        assertEquals(2, saved.size());
        assertEquals("C01", saved.getJSONObject(1).getString("number"));
        assertEquals(300L, saved.getJSONObject(1).getLongValue("parent"));
        // Sequence 1 and status C are what the save writes for this first child of catalog 300.
        assertEquals(1, saved.getJSONObject(1).getIntValue("sequence"));
        assertEquals("C", saved.getJSONObject(1).getString("status"));
    }

    /** Dimension defaults (far_default_dim_list): the model's dimensions with their defaults; the chosen rows go to the edit dialog. */
    @Test
    void theDefaultsListHandsTheChosenDimensionsToItsDialog() throws Exception {
        String[] list = {"form", "far_default_dim_list", DimDefaultValueListPlugin.class.getName(), "data:" + data(), "app:far", "field:model=fidm_model"};
        // init:model sets the model when the form opens, show prints the entry grid, and select
        // picks row 0 before edit.
        String out = Launcher.run(concat(list, "init:model=11", "show:entryentity", "select:entryentity=0", "item:btn_edit"));
        assertTrue(out.contains("show: entryentity = [{dimid=31, number=E, name=Entity, defaultvalue=E01, modifior=null, membermodel=bcm_entitymembertree, memberid=101}]"), out);
        assertEquals("showForm: far_default_dim_edit {modeltype=1, model=11, dimVos=[{\"defaultValue\":\"E01\",\"dimId\":31,"
                + "\"entityName\":\"bcm_entitymembertree\",\"memberId\":101,\"name\":\"Entity\",\"number\":\"E\"}]}", lastLine(out));
        // Edit with no row selected gives a tip.
        assertEquals("showTipNotification: 请至少选择一条数据。", lastLine(Launcher.run(concat(list, "init:model=11", "item:btn_edit"))));
        // Without init:model there is no model, and the list errors when it opens.
        assertEquals("showErrorNotification: 请选择体系。", lastLine(Launcher.run(list)));
    }

    /** A home-page card (far_cardapphome) not yet published opens, in design mode, the publish dialog (far_publishcardcontent), which binds a my analysis to it; the card then shows it. */
    @Test
    void aCardIsBoundToAnAnalysisFromTheHomePage() throws Exception {
        Path data = data();
        // In design mode, an unbound card opens the publish dialog for card 900.
        assertEquals("showForm: far_publishcardcontent {card=900}", lastLine(Launcher.run("form", "far_cardapphome", FarCardApphomePlugin.class.getName(),
                "data:" + data, "app:far", "openparam:cardId=900", "openparam:ifDesignMode=1", CUSTOM)));
        // Replays the publish dialog closing with its result map; the card then sends home-init
        // data to its control.
        String returned = Launcher.run("form", "far_cardapphome", FarCardApphomePlugin.class.getName(), "data:" + data, "app:far",
                "openparam:cardId=900", "closed:listclosecallback={\"2\":600,\"dmmodel\":11,\"cardid\":900}");
        assertTrue(returned.contains("\"dataType\":\"DATA_HOME_INIT\""), returned);
        String[] publish = {"form", "far_publishcardcontent", FarPublishContentPlugin.class.getName(), "data:" + data, "app:far", "param:card=900",
                "cache:dmmodelid=11", "field:dmmodel=fidm_model"};
        // Confirm is refused until a publish type is chosen; choosing myanalysis without selecting
        // a row is refused next.
        assertEquals("showTipNotification: 请先选择发布到组件库配置", lastLine(Launcher.run(concat(publish, "click:confirm"))));
        assertEquals("showTipNotification: 请选择卡片需要绑定的分析数据", lastLine(Launcher.run(concat(publish, "click:myanalysis", "click:confirm"))));
        // Selecting analysis 600 stores a far_moduleandcard link with card type 2 and returns the
        // same map to the card.
        String out = Launcher.run(concat(publish, "click:myanalysis", "select:myanalysisbilllist=far_myanalysis:600", "click:confirm"));
        assertEquals("returnDataToParent: {2=600, dmmodel=11, cardid=900}", lastLine(out));
        JSONObject link = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("far_moduleandcard").getJSONObject(0);
        assertEquals(600L, link.getLongValue("myanalysis"));
        assertEquals(900L, link.getLongValue("card"));
        assertEquals("2", link.getString("cardtype"));
        // Opened without design mode, the bound card renders the analysis.
        String home = lastLine(Launcher.run("form", "far_cardapphome", FarCardApphomePlugin.class.getName(), "data:" + data, "app:far",
                "openparam:cardId=900", "cache:dmmodelid=11"));
        assertTrue(home.startsWith("client.invokeControlMethod: customcontrolap.setData[{\"pageConfig\":{\"number\":\"PageConfig\"}")
                && home.contains("\"dataType\":\"DATA_HOME_INIT\""), home);
    }

    /** A component saved to the component library (far_module_reportity_bak, as the design page opens it) is stored once under its number. */
    @Test
    void aComponentIsSavedToTheLibrary() throws Exception {
        Path data = data();
        // The item JSON travels as one escaped string parameter.
        String item = JSON.toJSONString("{\"item\":{\"name\":\"Profit bar\",\"type\":\"bar\",\"id\":\"i1\"}}");
        String[] save = {"form", "far_module_reportity_bak", ModuleReportityBakPlugin.class.getName(), "data:" + data, "app:far", "param:modelId=11",
                "param:itemJsonData=" + item, "field:catalog=fidm_modulecatalog", "set:catalog=910"};
        String out = Launcher.run(concat(save, "set:number=MOD1", "click:btnok"));
        // The name is copied from the item before the save.
        assertTrue(out.contains("setValue: name = Profit bar\nshowSuccessNotification: 保存成功。\nreturnDataToParent: "), out);
        // A second save with MOD1 is refused as a duplicate number.
        assertEquals("showErrorNotification: 编码重复。", lastLine(Launcher.run(concat(save, "set:number=MOD1", "click:btnok"))));
        // A number starting with a dot breaks the number format rule.
        assertEquals("showTipNotification: 编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。",
                lastLine(Launcher.run(concat(save, "set:number=.M2", "click:btnok"))));
        JSONArray saved = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("fidm_modulerepository");
        assertEquals(1, saved.size());
        assertEquals("MOD1", saved.getJSONObject(0).getString("number"));
        assertEquals(910L, saved.getJSONObject(0).getLongValue("catalog"));
        // properties hold only the inner item object, with its keys in a different order from the
        // input.
        assertEquals("{\"name\":\"Profit bar\",\"id\":\"i1\",\"type\":\"bar\"}", saved.getJSONObject(0).getString("properties"));
    }

    /** A new theme (far_themeanalysis, as the theme list adds it): a template picked as its board, the board's parameters edited, saved with a publish log; an edited theme saved. */
    @Test
    void aThemeIsAddedWithItsBoard() throws Exception {
        Path data = data();
        // closed:fidm_template replays picking template 101 as the board; closed:far_themeanalysis
        // returns that board's parameters keyed by template id.
        String[] theme = {"form", "far_themeanalysis", ThemeAnalysisPlugin.class.getName(), "data:" + data, "app:far", "param:dmmodelid=\"11\"",
                "param:operation=\"addnew\"", "field:model=fidm_model", "closed:fidm_template=rows:fidm_template:101",
                "closed:far_themeanalysis={\"101\":\"{\\\"E\\\":{\\\"id\\\":101}}\"}", "set:name=Second"};
        assertTrue(lastLine(Launcher.run(concat(theme, "set:number=TA02", "click:btn_save"))).startsWith("returnDataToParent: "));
        // TA01 is theme 400's number, so the second new theme is refused.
        assertTrue(lastLine(Launcher.run(concat(theme, "set:number=TA01", "click:btn_save"))).startsWith("showErrorNotification: "));
        JSONObject store = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8"));
        JSONObject added = store.getJSONArray("far_themeanalysis").getJSONObject(1);
        assertEquals("TA02", added.getString("number"));
        assertEquals(2, store.getJSONArray("far_themeanalysis").size());
        JSONObject board = store.getJSONArray("far_themeanalysisboard").getJSONObject(1);
        assertEquals(added.getLongValue("id"), board.getLongValue("themeanalysis"));
        // The board takes template 101's name, Profit.
        assertEquals("Profit", board.getString("name"));
        assertEquals("{\"E\":{\"id\":101}}", board.getString("defaultparam"));
        // The publish log's path is the new theme's name, Second.
        assertEquals("Second", store.getJSONArray("far_analysispublish_log").getJSONObject(0).getString("publishpath"));
        // pk:400 with edit saves the existing theme and returns its id to the parent.
        assertEquals("returnDataToParent: 400", lastLine(Launcher.run("form", "far_themeanalysis", ThemeAnalysisPlugin.class.getName(), "data:" + data,
                "app:far", "param:dmmodelid=\"11\"", "param:operation=\"edit\"", "pk:400", "set:name=Theme 2", "click:btn_save")));
        assertEquals("Theme 2", JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("far_themeanalysis").getJSONObject(0).getString("name"));
    }

    /** The design list (far_analysis_list): templates enabled, copied, disabled and, once disabled, deleted. */
    @Test
    void theDesignListEnablesCopiesDisablesAndDeletesTemplates() throws Exception {
        Path data = data();
        String[] list = {"form", "far_analysis_list", AnalysisDesignListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11",
                "field:treecheckbox=boolean", "field:modelbd=fidm_model"};
        // 102 is disabled in the data, so enabling it succeeds.
        assertEquals("showSuccessNotification: 启用成功。", lastLine(Launcher.run(concat(list, "select:billlistap=fidm_template:102", "item:bar_enable"))));
        assertEquals("showSuccessNotification: 复制成功。", lastLine(Launcher.run(concat(list, "select:billlistap=fidm_template:101", "item:bar_copy"))));
        // T01copy now exists, so a second copy asks to rename instead of copying.
        assertEquals("showConfirm: 编码已存在，是否重新命名？ [copyTempalte_comfirm]",
                lastLine(Launcher.run(concat(list, "select:billlistap=fidm_template:101", "item:bar_copy"))));
        // 101 is enabled, so delete is refused until it is disabled.
        assertEquals("showTipNotification: 当前看板已启用，请先禁用后再删除", lastLine(Launcher.run(concat(list, "select:billlistap=fidm_template:101", "item:bar_delete"))));
        // confirm: answers Yes to the named confirmation, which lets the disable go ahead.
        assertEquals("showSuccessNotification: 禁用成功。",
                lastLine(Launcher.run(concat(list, "select:billlistap=fidm_template:101", "item:bar_disable", "confirm:disableTempalte_comfirm=Yes"))));
        assertEquals("showSuccessNotification: 删除成功。",
                lastLine(Launcher.run(concat(list, "select:billlistap=fidm_template:101", "item:bar_delete", "confirm:deleteTemplate_comfirm=Yes"))));
        JSONArray templates = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("fidm_template");
        // Two templates remain once 101 is deleted: 102, enabled above, and the copy.
        assertEquals(2, templates.size());
        assertEquals("T02", templates.getJSONObject(0).getString("number"));
        assertTrue(templates.getJSONObject(0).getBooleanValue("status"));
        assertEquals("T01copy", templates.getJSONObject(1).getString("number"));
        assertEquals("Profitcopy", templates.getJSONObject(1).getString("name"));
    }

    /** A theme is copied with its boards (once: the copy's number is then taken), and deleted from its list after the user confirms. */
    @Test
    void aThemeIsCopiedAndDeletedFromItsList() throws Exception {
        Path data = data();
        String[] list = {"form", "far_themeanalysislist", ThemeAnalysisListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11",
                "select:billlistap=far_themeanalysis:400", "item:btn_copy"};
        Launcher.run(list);
        JSONObject store = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8"));
        JSONObject copy = store.getJSONArray("far_themeanalysis").getJSONObject(1);
        assertEquals("TA01_copy", copy.getString("number"));
        // The copied board points at the new theme's id.
        assertEquals(copy.getLongValue("id"), store.getJSONArray("far_themeanalysisboard").getJSONObject(1).getLongValue("themeanalysis"));
        // A second copy would reuse TA01_copy, so it is refused and names that number.
        assertEquals("showTipNotification: 复制失败，复制后的主题分析编码与 TA01_copy 编码重复，可修改 TA01_copy 编码后再执行复制。", lastLine(Launcher.run(list)));
        String out = Launcher.run("form", "far_themeanalysislist", ThemeAnalysisListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11",
                "select:billlistap=far_themeanalysis:400", "item:btn_delete", "confirm:callbackid_del_confirm=Yes");
        // Delete first asks for confirmation, naming the theme's number and name, and the Yes
        // answer then deletes it.
        assertTrue(out.contains("showConfirm: 您正在删除编码为“TA01”，名称为“Theme”的主题分析，是否继续？ [callbackid_del_confirm]\n"), out);
        assertEquals("showSuccessNotification: 删除成功。", lastLine(out));
        // Of the two themes, one remains.
        assertEquals(1, JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("far_themeanalysis").size());
    }

    /** The design page saves what its page sends (EVENT_SAVE): the items become the chapter's modules; an item without a name is refused. */
    @Test
    void theDesignPageSavesItsItems() throws Exception {
        Path data = data();
        // One named component plus the page and query configs, sent as the EVENT_SAVE payload.
        String items = "{\"itemList\":[{\"id\":\"1\",\"name\":\"Profit bar\",\"type\":\"bar\"}],"
                + "\"pageConfig\":{\"id\":\"2\",\"number\":\"PageConfig\",\"type\":\"analysis_pageconfig\"},"
                + "\"queryConfig\":{\"id\":\"3\",\"number\":\"QueryConfig\",\"type\":\"analysis_queryconfig\",\"dimList\":[]}}";
        String out = Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data, "param:templateID=101",
                "param:number=\"T01\"", "param:dmmodelid=11", "custom:customcontrolap=EVENT_SAVE," + items);
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n"), out);
        JSONObject store = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8"));
        JSONObject module = store.getJSONArray("fidm_modulerepository").getJSONObject(0);
        // The module's id is the item's id, 1.
        assertEquals(1L, module.getLongValue("id"));
        assertEquals("Profit bar", module.getString("name"));
        assertEquals("2", module.getString("scope"));
        JSONArray entries = store.getJSONArray("fidm_chapter").getJSONObject(0).getJSONArray("entryentity");
        // Three chapter entries: one for the item and one each for the page and query configs.
        assertEquals(3, entries.size());
        Object module0 = entries.getJSONObject(0).get("module");
        // module may be stored as a reference object or as a bare id, so both forms are accepted.
        assertEquals("1", module0 instanceof JSONObject ? ((JSONObject) module0).getString("id") : String.valueOf(module0));
        String unnamed = Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data, "param:templateID=101",
                "param:number=\"T01\"", "param:dmmodelid=11", "custom:customcontrolap=EVENT_SAVE," + items.replace("Profit bar", ""));
        assertTrue(unnamed.contains("showErrorNotification: 组件名称不能为空\n"), unnamed);
    }

    /** What the viewers show: a published analysis (far_myanalysisview), a theme's boards (far_themeanalysisview), a preview result and a component preview. */
    @Test
    void theViewersShowWhatTheyAreHanded() throws Exception {
        Path data = data();
        String mine = lastLine(Launcher.run("form", "far_myanalysisview", MyAnalysisViewPlugin.class.getName(), "data:" + data, "param:myAnalysisId=600",
                "param:dmmodelid=11"));
        assertTrue(mine.startsWith("client.invokeControlMethod: customcontrolap.setData[{\"pageConfig\":{\"number\":\"PageConfig\"}")
                && mine.contains("\"dataType\":\"DATA_PREVIEW_RESULT\""), mine);
        String theme = lastLine(Launcher.run("form", "far_themeanalysisview", ThemeAnalysisViewPlugin.class.getName(), "data:" + data,
                "param:themeAnalysisId=400", "param:dmmodelid=11"));
        // The theme view lists the theme's boards in pageList, starting with B00, named Old.
        assertTrue(theme.contains("\"theme\":{\"number\":\"TA01\",\"name\":\"Theme\",\"id\":\"400\",\"pageList\":[{\"name\":\"Old\",\"number\":\"B00\""), theme);
        // w and h are the item's size, which must come through in the preview.
        String result = JSON.toJSONString("{\"itemList\":[{\"id\":\"1\",\"type\":\"bar\",\"w\":4,\"h\":3}],\"pageConfig\":{\"number\":\"PageConfig\"},"
                + "\"queryConfig\":{\"dimList\":[]},\"chapterId\":\"1\"}");
        String preview = lastLine(Launcher.run("form", "far_analysispreviewresult", AnalysisPreviewPlugin.class.getName(), "data:" + data,
                "param:templateId=101", "param:dmmodelid=11", "param:previewResultStr=" + result));
        // The preview keeps w and h, with the item's keys in a new order.
        assertTrue(preview.contains("\"dataType\":\"DATA_PREVIEW_RESULT\"") && preview.contains("\"itemList\":[{\"w\":4,\"h\":3,\"id\":\"1\",\"type\":\"bar\"}]"), preview);
        String component = lastLine(Launcher.run("form", "far_module_preview", ModulePreviewPlugin.class.getName(), "data:" + data,
                "param:dmmodelid=11", "param:previewResultStr=" + result));
        assertTrue(component.contains("\"dataType\":\"DATA_PREVIEW_RESULT\"") && component.contains("\"id\":\"1\",\"type\":\"bar\""), component);
    }

    /** The theme layout saves what its page sends (EVENT_THEME_SAVE): the theme's page settings and its boards renamed and renumbered. */
    @Test
    void theThemeLayoutSavesItsBoards() throws Exception {
        Path data = data();
        String out = Launcher.run("form", "far_themeanalysislayout", ThemeAnalysisLayoutPlugin.class.getName(), "data:" + data, "param:themeAnalysisId=400",
                "param:dmmodelid=11", "custom:customcontrolap=EVENT_THEME_SAVE,{\"pageConfig\":{\"number\":\"PageConfig\",\"switchTime\":20},"
                        + "\"theme\":{\"id\":\"400\",\"pageList\":[{\"id\":\"450\",\"name\":\"Renamed\",\"data_init\":{\"itemList\":[]}}]}}");
        assertEquals("showSuccessNotification: 保存成功。", lastLine(out));
        JSONObject store = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8"));
        assertEquals("{\"pageConfig\":{\"number\":\"PageConfig\",\"switchTime\":20}}", store.getJSONArray("far_themeanalysis").getJSONObject(0).getString("viewdata"));
        JSONObject board = store.getJSONArray("far_themeanalysisboard").getJSONObject(0);
        assertEquals("Renamed", board.getString("name"));
        assertEquals(1, board.getIntValue("sequence"));
    }

    /** The design page's own events open their dialogs with the parameters those dialogs read: preview configuration, image upload, component save. */
    @Test
    void theDesignPagesEventsOpenTheirDialogs() throws Exception {
        Path data = data();
        String[] page = {"form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data, "param:templateID=101", "param:number=\"T01\"",
                "param:dmmodelid=11"};
        String preview = Launcher.run(concat(page, "custom:customcontrolap=EVENT_PREVIEW,{\"itemList\":[],\"queryConfig\":{\"dimList\":[]},\"chapterId\":\"1\"}"));
        assertTrue(preview.contains("showForm: far_preview_config {previewData={\"itemList\":[],\"queryConfig\":{\"dimList\":[]},\"chapterId\":\"1\"}, "
                + "previewsource=designanalysis, modelId=11, chapterId=1}\n"), preview);
        String image = Launcher.run(concat(page, "custom:customcontrolap=EVENT_SELECTIMAGE,{\"itemId\":\"1\"}"));
        assertTrue(image.contains("showForm: far_analysisupploadimage {formId=far_analysisdesign, pkId=1}\n"), image);
        String module = Launcher.run(concat(page, "custom:customcontrolap=EVENT_MODULE_SAVE,{\"item\":{\"id\":\"1\",\"name\":\"Bar\"}}"));
        assertTrue(module.contains("showForm: far_module_reportity_bak {modelId=11, itemJsonData={\"item\":{\"id\":\"1\",\"name\":\"Bar\"}}}\n"), module);
    }

    /** A member picked for a dimension on the preview page (EVENT_DIM_F7, then the single-member F7 closing) becomes the saved design's default for it. */
    @Test
    void aMemberPickedInThePreviewBecomesTheDesignsDefault() throws Exception {
        Path data = data();
        // the source model's (bcm_model 1) Entity dimension, by which the preview's member picker filters
        JSONObject store = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8"));
        // Adds dimension 131 to bcm_model 1 before any run, so the picker has a source dimension
        // to filter by.
        store.getJSONArray("bcm_dimension").add(JSON.parseObject("{\"id\":131,\"number\":\"Entity\",\"name\":\"Entity\",\"shortnumber\":\"E\","
                + "\"dseq\":1,\"memberform\":\"bcm_entitymembertree\",\"model\":{\"_entity\":\"bcm_model\",\"id\":1}}"));
        Files.write(data, store.toJSONString().getBytes("UTF-8"));
        // This save gives template 101 a query config with the Entity dimension, stored as the
        // module whose properties the pick then changes.
        Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data, "param:templateID=101", "param:number=\"T01\"",
                "param:dmmodelid=11", "custom:customcontrolap=EVENT_SAVE,{\"itemList\":[],\"pageConfig\":{\"id\":\"2\",\"type\":\"analysis_pageconfig\"},"
                        + "\"queryConfig\":{\"id\":\"3\",\"type\":\"analysis_queryconfig\",\"dimList\":[{\"id\":\"31\",\"number\":\"Entity\",\"shortNumber\":\"E\"}]}}");
        // EVENT_DIM_F7 asks to pick an Entity member, and the replayed F7 closing picks member
        // 101.
        String out = Launcher.run("form", "far_analysispreviewresult", AnalysisPreviewPlugin.class.getName(), "data:" + data, "param:templateId=101",
                "param:dmmodelid=11", "custom:customcontrolap=EVENT_DIM_F7,{\"dim\":{\"id\":31,\"number\":\"Entity\",\"shortNumber\":\"E\"},\"primaryKey\":\"k1\"}",
                "closed:singlememberf7=record:bcm_entitymembertree:101");
        assertTrue(out.contains("{\"data\":{\"member\":{\"name\":\"Entity one\",\"number\":\"E01\",\"id\":\"101\"},\"dimNumber\":\"Entity\"}"), out);
        JSONArray modules = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("fidm_modulerepository");
        JSONObject query = JSON.parseObject(modules.getJSONObject(0).getString("properties"));
        // The stored query config now carries E01 as the Entity dimension's member.
        assertEquals("E01", query.getJSONArray("dimList").getJSONObject(0).getJSONObject("member").getString("number"));
    }

    /** The preview configuration's result, serialized as that dialog returns it, is shown by the design page as a preview. */
    @Test
    void thePreviewConfigurationsResultIsShownOnTheDesignPage() throws Exception {
        java.util.Map<String, String> returned = new java.util.HashMap<>();
        returned.put("previewsource", "designanalysis");
        returned.put("previewresult", "{\"itemList\":[{\"id\":\"1\",\"type\":\"bar\"}],\"pageConfig\":{\"number\":\"PageConfig\"},\"queryConfig\":{\"dimList\":[]},\"chapterId\":1}");
        // The map is turned into bytes by ObjectSerialUtil and then into JSON, the form in which
        // the dialog returns it.
        String out = Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data(), "param:templateID=101",
                "param:number=\"T01\"", "param:dmmodelid=11", "closed:far_preview_config=" + JSON.toJSONString(kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(returned)));
        String shown = lastLine(out);
        assertTrue(shown.contains("\"dataType\":\"DATA_PREVIEW_RESULT\"") && shown.contains("\"itemList\":[{\"id\":\"1\",\"type\":\"bar\"}]"), out);
        // Showing a preview also makes the return and full-screen buttons visible.
        assertTrue(out.contains("setVisible: [btn_return, btn_allscreen] = true"), out);
    }

    /**
     * Builds a new array of head followed by tail and changes neither input, so the shared
     * argument arrays can be reused.
     */
    private static String[] concat(String[] head, String... tail) {
        String[] all = new String[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
