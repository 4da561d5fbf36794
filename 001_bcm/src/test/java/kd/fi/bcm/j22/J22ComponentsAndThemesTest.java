/*
 * Drives the analysis design page, my analysis view, home card, theme layout, theme view, preview
 * configuration, theme and list forms through Launcher, feeding custom control events and dialog
 * close results. Several tests call the forms more than once on the same store path. Data written
 * by an earlier run, such as a deleted variable, a saved design or a copied template, is what the
 * later run sees, so the order of calls matters. The last test drives MyAnalysisListPlugin
 * directly with RecordingView instances to capture the form opened on the main view.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.launcher.Launcher;
import kd.bos.launcher.RecordingView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignListPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisPreviewConfig;
import kd.fi.bcm.formplugin.faranalysis.apphome.FarCardApphomePlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisListPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisViewPlugin;
import kd.fi.bcm.formplugin.faranalysis.apphome.FarPublishContentPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisLayoutPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisViewPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J22: the analysis model of j22/far_analysis_store.json with the data sets of j22/far_design.json and j22/far_variables_module.json
 * (chapter variables V01 and V02, V02 used by data set DS1; library component MOD1; the source model's Entity dimension; board 450's defaults).
 */
class J22ComponentsAndThemesTest {

    /**
     * Declares the custom control that carries the page's events, needed whenever an event is sent
     * with custom:customcontrolap.
     */
    private static final String CUSTOM = "control:customcontrolap=kd.bos.ext.form.control.CustomControl";

    /**
     * Joins the store, the data sets and the variables and module file. Each call gives a fresh
     * path, so one test's writes stay local to it.
     */
    private static Path data() throws Exception {
        return J08Data.join("../j22/far_analysis_store.json", "../j22/far_design.json", "../j22/far_variables_module.json");
    }

    /** The design page (far_analysisdesign) of template 101 with one event of its page, if any, and what follows (the user's answer). */
    private static String design(Path data, String event, String... answer) {
        // The fixed setup opens template 101 (T01) of model 11, with the custom control declared
        // before any event.
        List<String> args = new ArrayList<>(Arrays.asList("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data,
                "param:templateID=101", "param:number=\"T01\"", "param:dmmodelid=11", CUSTOM));
        // A null event opens the page without firing one, and is used for plain openings and for
        // item clicks passed in answer.
        if (event != null) {
            args.add("custom:customcontrolap=" + event);
        }
        // The answer steps come after the event, so a confirm or close answers the dialog that
        // event raised.
        args.addAll(Arrays.asList(answer));
        return Launcher.run(args.toArray(new String[0]));
    }

    /** A chapter variable deleted on the design page (confirmed) leaves the store and the page gets its variables again; one a data set uses stays. */
    @Test
    void aVariableDeletedOnTheDesignPageLeavesTheStoreUnlessADataSetUsesIt() throws Exception {
        Path data = data();
        // Variable 701 (V01) is deleted with the confirm answered Yes. The success tip and a
        // DATA_VAR_REFRESH with key p1 show that the page reloads its variables.
        String out = design(data, "EVENT_VAR_DELETE,{\"id\":\"701\",\"primaryKey\":\"p1\"}", "confirm:callbackid_delVar_confirm=Yes");
        assertTrue(out.contains("showConfirm: 您正在删除编码为“V01”，名称为“Rate”的章节变量，是否继续？ [callbackid_delVar_confirm]\n"), out);
        assertTrue(out.contains("showSuccessNotification: 删除成功。\n") && out.contains("\"dataType\":\"DATA_VAR_REFRESH\",\"primaryKey\":\"p1\""), out);
        // The second run uses the same store, so 701 is already gone. 702 is refused because data
        // set DS1 uses Year.
        assertTrue(design(data, "EVENT_VAR_DELETE,{\"id\":\"702\"}").contains("showTipNotification: 变量Year已被数据集【Rows(DS1)】使用，不可删除。\n"));
        // The stream maps each remaining variable to its id. Only 702 is left after both runs.
        assertEquals("[702]", J08Data.read(data).getJSONArray("fidm_disc_variable").stream().map(v -> ((JSONObject) v).get("id")).collect(Collectors.toList()).toString());
    }

    /** Clear (btn_clear) shows the saved design reset: no items, the default page and query; the saved items stay for the next opening. */
    @Test
    void clearShowsTheDesignResetWithoutDeletingIt() throws Exception {
        Path data = data();
        // The first run saves a design with one bar item into the shared store.
        design(data, "EVENT_SAVE,{\"itemList\":[{\"id\":\"1\",\"name\":\"Profit bar\",\"type\":\"bar\"}],\"pageConfig\":{\"id\":\"2\",\"type\":\"analysis_pageconfig\"},"
                + "\"queryConfig\":{\"id\":\"3\",\"type\":\"analysis_queryconfig\",\"dimList\":[]}}");
        String out = design(data, null, "item:btn_clear");
        // The last DATA_INIT in the output is the cleared one. The earlier text still holds the
        // saved items shown when the page opened.
        String cleared = out.substring(out.lastIndexOf("\"dataType\":\"DATA_INIT\""));
        assertTrue(out.contains("\"itemList\":[{\"name\":\"Profit bar\",\"id\":\"1\",\"type\":\"bar\"}]") && cleared.contains("\"itemList\":[],\"isReset\":true"), out);
        // A third opening of the same store must still show the saved bar item, proving that clear
        // did not delete it.
        assertTrue(design(data, null).contains("\"itemList\":[{\"name\":\"Profit bar\",\"id\":\"1\",\"type\":\"bar\"}]"));
    }

    /** The page's edit and view events open the dialog of the variable or data set named; a new item gets a fresh id under its request's key. */
    @Test
    void theDesignPageOpensTheDialogsOfTheRecordNamed() throws Exception {
        Path data = data();
        // The variable dialog gets pkId 701, model 11 and varscop 2. The chapter id only has to be
        // numeric.
        assertTrue(design(data, "EVENT_VAR_EDIT,{\"id\":\"701\"}").matches("(?s).*\nshowForm: fidm_disc_variable \\{formId=fidm_disc_variable, DISC_MODEL_ID=11, varscop=2, pkId=701, chapterid=\\d+, dmmodelid=11}\n.*"));
        assertTrue(design(data, "EVENT_DS_EDIT,{\"id\":\"501\"}").contains("\nshowForm: fidm_dataset_single_edit {dmmodelid=11, chapterid=0, dataset_id=501, scope=2, type=2, dataset=null}\n"));
        assertTrue(design(data, "EVENT_DATASET_VIEW,{\"id\":\"501\"}").contains("\nshowForm: fidm_previewds {dmmodelid=11, dataset_id=501}\n"));
        // EVENT_GETITEMID answers with a numeric itemId for type bar under result type
        // DATA_GETITEMID_RESULT, echoing key k.
        String id = design(data, "EVENT_GETITEMID,{\"type\":\"bar\",\"primaryKey\":\"k\"}");
        assertTrue(id.matches("(?s).*\\[\\{\"data\":\\{\"type\":\"bar\",\"itemId\":\"\\d+\"},.*\"dataType\":\"DATA_GETITEMID_RESULT\",\"primaryKey\":\"k\"}].*"), id);
    }

    /** A data set picked for a component (EVENT_DS_F7 opens the data set list; the pick) comes back to the component under its request's key. */
    @Test
    void aDataSetPickedForAComponentComesBackToIt() throws Exception {
        // Data set 502 is picked in the F7 field declared as fidm_dataset after EVENT_DS_F7 opens
        // bos_listf7.
        String out = design(data(), "EVENT_DS_F7,{\"primaryKey\":\"k\"}", "field:dataset_basedata=fidm_dataset", "f7pick:dataset_basedata=502");
        // The picked data set DS2 comes back whole, with its empty parameter lists, under
        // DATA_DS_F7_RESULT with key k.
        assertTrue(out.contains("\nshowForm: bos_listf7\n") && out.contains("[{\"data\":{\"number\":\"DS2\",\"dimParams\":[],\"columns\":[],\"name\":\"One\",\"datesetFilterItems\":[],"
                + "\"id\":\"502\",\"type\":\"1\",\"varParams\":[]},") && out.endsWith("\"dataType\":\"DATA_DS_F7_RESULT\",\"primaryKey\":\"k\"}]\n"), out);
    }

    /** An image uploaded in the dialog the page opened for item 7 (EVENT_SELECTIMAGE) comes back to that item with its url. */
    @Test
    void anUploadedImageGoesToTheItemThatAskedForIt() throws Exception {
        // The close result is a map holding the url and file name, serialized with
        // ObjectSerialUtil and JSON-quoted for the argument.
        Map<String, String> upload = new HashMap<>();
        upload.put("url", "http://files.test/logo.png");
        upload.put("fileName", "logo.png");
        String out = design(data(), "EVENT_SELECTIMAGE,{\"itemId\":\"7\",\"primaryKey\":\"k9\"}",
                "closed:imageclosecallback=" + JSON.toJSONString(ObjectSerialUtil.toByteSerialized(upload)));
        // The url goes back to item 7, the item named in the event, under key k9.
        assertTrue(out.contains("\"data\":{\"itemId\":\"7\",\"url\":\"http://files.test/logo.png\"}") && out.contains("\"dataType\":\"DATA_SELECTIMAGE_RESULT\",\"primaryKey\":\"k9\""), out);
    }

    /** A library component added to the page (EVENT_MODULE_ADDITEM) comes back as a new item copied from it; a component not in the library is refused. */
    @Test
    void aLibraryComponentAddedToThePageBecomesANewItem() throws Exception {
        Path data = data();
        String out = design(data, "EVENT_MODULE_ADDITEM,{\"moduleId\":\"920\",\"primaryKey\":\"k\"}");
        // Module 920 comes back as an item with a fresh numeric id and a copyfrom naming 920 as a
        // module.
        assertTrue(out.matches("(?s).*\\[\\{\"data\":\\{\"name\":\"Profit bar\",\"id\":\"\\d+\",\"type\":\"bar\",\"copyfrom\":\\{\"id\":\"920\",\"type\":\"module\"}},"
                + ".*\"dataType\":\"DATA_MODULE_ADDITEM_RESULT\",\"primaryKey\":\"k\"}].*"), out);
        // Module 921 has no library entry, so the page shows the component-missing error instead.
        assertTrue(design(data, "EVENT_MODULE_ADDITEM,{\"moduleId\":\"921\"}").contains("\nshowErrorNotification: 组件不存在\n"));
    }

    /** A component's own parameters (EVENT_INDIVIDUALIZED_SETTING) open the preview configuration for icon parameters; its result goes back to that component. */
    @Test
    void aComponentsOwnParametersAreConfiguredAndSentBackToIt() throws Exception {
        Path data = data();
        // The event's arguments are reused as the previewresult below, so the close result
        // describes the same component 1.
        String args = "{\"item\":{\"id\":\"1\",\"type\":\"bar\"},\"primaryKey\":\"k5\",\"queryConfig\":{\"dimList\":[{\"id\":\"31\",\"number\":\"Entity\",\"shortNumber\":\"E\"}]}}";
        // The preview configuration opens with previewsource iconparameters, no variables, model
        // 11 and a null chapter.
        assertTrue(design(data, "EVENT_INDIVIDUALIZED_SETTING," + args).contains("\nshowForm: far_preview_config {previewData={\"item\":{\"id\":\"1\",\"type\":\"bar\"},"
                + "\"queryConfig\":{\"dimList\":[{\"number\":\"Entity\",\"shortNumber\":\"E\",\"id\":\"31\"}]},\"primaryKey\":\"k5\"}, previewsource=iconparameters, variablelist=[], modelId=11, chapterId=null}\n"));
        Map<String, String> configured = new HashMap<>();
        configured.put("previewsource", "iconparameters");
        configured.put("previewresult", args);
        // This run opens the page without an event and only replays the dialog's close with the
        // configured map.
        String out = design(data, null, "closed:far_preview_config=" + JSON.toJSONString(ObjectSerialUtil.toByteSerialized(configured)));
        // The result travels under the dataType spelled EVENT_INDIVIDUALIZED_SETTING_RWSULT, with
        // key k5 and the item from previewresult.
        assertTrue(out.endsWith("\"dataType\":\"EVENT_INDIVIDUALIZED_SETTING_RWSULT\",\"designMode\":false,\"primaryKey\":\"k5\"}]\n") && out.contains("[{\"data\":{\"item\":{\"id\":\"1\",\"type\":\"bar\"}}"), out);
    }

    /** A query run on a published analysis (far_myanalysisview, EVENT_DOSEARCH) shows its result, and its members are kept in the analysis's view. */
    @Test
    void aQueryOnAPublishedAnalysisIsKeptAsItsView() throws Exception {
        Path data = data();
        String query = "{\"itemList\":[],\"pageConfig\":{\"number\":\"PageConfig\"},\"queryConfig\":{\"dimList\":[{\"number\":\"Entity\",\"member\":{\"number\":\"E01\"}}]}}";
        // Published analysis 600 is opened in view mode and EVENT_DOSEARCH is sent with Entity set
        // to E01.
        String out = Launcher.run("form", "far_myanalysisview", MyAnalysisViewPlugin.class.getName(), "data:" + data, "param:myAnalysisId=600", "param:dmmodelid=11",
                CUSTOM, "custom:customcontrolap=EVENT_DOSEARCH," + query);
        assertTrue(out.endsWith("\"dataType\":\"DATA_PREVIEW_RESULT\",\"designMode\":false,\"itemList\":[],\"i18n\":{\"lang\":\"zh-CN\"}}]\n")
                && out.contains("\"queryConfig\":{\"dimList\":[{\"number\":\"Entity\",\"member\":{\"number\":\"E01\"}}]}"), out);
        // The store's first far_myanalysis entry must now hold the searched dimList in its
        // viewdata.
        String view = J08Data.read(data).getJSONArray("far_myanalysis").getJSONObject(0).getString("viewdata");
        assertEquals(JSON.parseObject(query).getJSONObject("queryConfig").get("dimList"), JSON.parseObject(view).getJSONObject("queryConfig").get("dimList"));
    }

    /** A home card bound to a library component (far_publishcardcontent, component tab) is stored as a component card, and the card shows the component; with no model chosen it asks for one. */
    @Test
    void aCardIsBoundToALibraryComponent() throws Exception {
        Path data = data();
        // Library component 920 is selected on the component tab, then confirmed for card 900 with
        // model 11 cached.
        String out = Launcher.run("form", "far_publishcardcontent", FarPublishContentPlugin.class.getName(), "data:" + data, "app:far", "param:card=900",
                "cache:dmmodelid=11", "field:dmmodel=fidm_model", "click:moduleanalysis", "select:billlistap=fidm_modulerepository:920", "click:confirm");
        assertTrue(out.endsWith("returnDataToParent: {1=920, dmmodel=11, cardid=900}\n"), out);
        JSONObject link = J08Data.read(data).getJSONArray("far_moduleandcard").getJSONObject(0);
        // The stored link joins module 920 to card 900 with cardtype 1.
        assertEquals("920/900/1", link.get("modulerepository") + "/" + link.get("card") + "/" + link.get("cardtype"));
        // The home card, opened with model 11 cached, shows the bound component's Profit bar item
        // under DATA_HOME_INIT.
        String home = Launcher.run("form", "far_cardapphome", FarCardApphomePlugin.class.getName(), "data:" + data, "app:far", "openparam:cardId=900", "cache:dmmodelid=11");
        assertTrue(home.contains("\"dataType\":\"DATA_HOME_INIT\",\"designMode\":false,\"itemList\":[{\"name\":\"Profit bar\",\"id\":\"i1\",\"type\":\"bar\"}]"), home);
        // Without dmmodelid in the cache the card answers DATA_ERROR asking for a model.
        String noModel = Launcher.run("form", "far_cardapphome", FarCardApphomePlugin.class.getName(), "data:" + data, "app:far", "openparam:cardId=900");
        assertTrue(noModel.contains("[{\"data\":{\"error\":{\"msg\":\"请先选择体系\"}},") && noModel.contains("\"dataType\":\"DATA_ERROR\""), noModel);
    }

    /** A theme page refreshed in the layout (DATA_THEME_PAGE_REFRESH) comes back previewed; one with a data set and a dimension without its member opens the preview configuration. */
    @Test
    void aThemePageRefreshedInTheLayoutIsPreviewedOrAsksForItsMembers() throws Exception {
        Path data = data();
        String page = "{\"itemList\":[{\"id\":\"1\",\"type\":\"bar\"}],\"pageConfig\":{\"number\":\"PageConfig\"},\"queryConfig\":{\"dimList\":[]},\"chapterId\":\"1\"}";
        // The last slot is left empty and then filled with the event, so both runs share the same
        // setup.
        String[] layout = {"form", "far_themeanalysislayout", ThemeAnalysisLayoutPlugin.class.getName(), "data:" + data, "param:themeAnalysisId=400", "param:dmmodelid=11", CUSTOM, ""};
        layout[layout.length - 1] = "custom:customcontrolap=DATA_THEME_PAGE_REFRESH," + page;
        String out = Launcher.run(layout);
        assertTrue(out.contains("\"dataType\":\"DATA_THEME_PAGE_REFRESH_RESULT\",\"designMode\":false,\"itemList\":[{\"id\":\"1\",\"type\":\"bar\"}]"), out);
        // The second event adds data set 501 to the bar item and an Entity dimension without a
        // member.
        layout[layout.length - 1] = layout[layout.length - 1].replace("\"type\":\"bar\"}", "\"type\":\"bar\",\"dataset\":{\"id\":\"501\"}}")
                .replace("\"dimList\":[]", "\"dimList\":[{\"id\":\"31\",\"number\":\"Entity\",\"shortNumber\":\"E\"}]");
        // A component with a data set and a memberless dimension opens far_preview_config for
        // chapter 1 instead of returning a preview.
        assertTrue(Launcher.run(layout).matches("(?s).*\nshowForm: far_preview_config \\{previewData=\\{.*\"dataset\":\\{\"id\":\"501\"}.*}, modelId=11, chapterId=1}\n"));
    }

    /** A member picked on the theme view (EVENT_DIM_F7 for board 450, then the member picker closing) becomes that board's default for the dimension. */
    @Test
    void aMemberPickedOnTheThemeViewBecomesTheBoardsDefault() throws Exception {
        Path data = data();
        // EVENT_DIM_F7 asks for Entity on board 450. The member picker then closes with entity
        // record 101.
        String out = Launcher.run("form", "far_themeanalysisview", ThemeAnalysisViewPlugin.class.getName(), "data:" + data, "param:themeAnalysisId=400",
                "param:dmmodelid=11", CUSTOM, "custom:customcontrolap=EVENT_DIM_F7,{\"dim\":{\"id\":31,\"number\":\"Entity\",\"shortNumber\":\"E\"},\"primaryKey\":\"k1\",\"pageId\":\"450\"}",
                "closed:singlememberf7=record:bcm_entitymembertree:101");
        // The picked member comes back with its id, number and name under dimNumber Entity.
        assertTrue(out.contains("{\"data\":{\"member\":{\"name\":\"Entity one\",\"number\":\"E01\",\"id\":\"101\"},\"dimNumber\":\"Entity\"}"), out);
        // Board 450 is at index 0. Its default is keyed by the short number E, not by the
        // dimension number.
        assertEquals("{\"E\":{\"name\":\"Entity one\",\"number\":\"E01\",\"id\":\"101\"}}", J08Data.read(data).getJSONArray("far_themeanalysisboard").getJSONObject(0).getString("defaultparam"));
    }

    /** The preview configuration (far_preview_config, as the design page opens it) builds a member field per dimension; the member chosen goes into the preview's query. */
    @Test
    void theMemberChosenInThePreviewConfigurationGoesIntoThePreviewsQuery() throws Exception {
        // The only dimension is Entity (id 31, short number E), with no member set, so the form
        // builds one member field for it.
        String preview = JSON.toJSONString("{\"itemList\":[],\"queryConfig\":{\"dimList\":[{\"id\":\"31\",\"number\":\"Entity\",\"name\":\"Entity\",\"shortNumber\":\"E\","
                + "\"entityName\":\"bcm_entitymembertree\"}]},\"chapterId\":1}");
        // Entity member 101 is set in the field entity before OK.
        String out = Launcher.run("form", "far_preview_config", AnalysisPreviewConfig.class.getName(), "data:" + data(), "param:modelId=11", "param:previewData=" + preview,
                "param:previewsource=\"designanalysis\"", "set:entity=bcm_entitymembertree:101", "click:btnok");
        // The page cache maps the field key entity to dimension id 31, which is how the chosen
        // member is matched back to its dimension.
        assertTrue(out.contains("pageCache.put: dimf7info = {\"entity\":31}\n"), out);
        @SuppressWarnings("unchecked")
        Map<String, String> result = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + 20).trim());
        JSONObject member = JSON.parseObject(result.get("previewresult")).getJSONObject("queryConfig").getJSONArray("dimList").getJSONObject(0).getJSONObject("member");
        // The member put into the query carries id, number and name of entity 101.
        assertEquals("101 E01 Entity one", member.getString("id") + " " + member.getString("number") + " " + member.getString("name"));
    }

    /** A theme's "add board" (far_themeanalysis) lists the model's enabled templates of its analysis catalogs to pick from, several at once. */
    @Test
    void aThemeAddsBoardsFromTheModelsEnabledTemplates() throws Exception {
        // The theme opens as new for model 11, and btn_add is clicked.
        String out = Launcher.run("form", "far_themeanalysis", ThemeAnalysisPlugin.class.getName(), "data:" + data(), "app:far", "param:dmmodelid=\"11\"",
                "param:operation=\"addnew\"", "field:model=fidm_model", "item:btn_add");
        // The list F7 allows several picks and filters on model 11, enabled templates and template
        // catalog 900.
        assertTrue(out.endsWith("showForm: bos_listf7 {multiSelect=true} [model = 11, status = true, templatecatalog in [900]]\n"), out);
    }

    /** The design list (far_analysis_list): a preview configured for the selected template opens its preview window; a copy under a taken number, confirmed, opens the renaming dialog. */
    @Test
    void theDesignListPreviewsAndCopiesUnderANewNumber() throws Exception {
        Path data = data();
        // Shared setup with template 101 selected. The preview and copy lists extend copies of it,
        // so the two flows stay apart.
        List<String> list = Arrays.asList("form", "far_analysis_list", AnalysisDesignListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11",
                "field:treecheckbox=boolean", "field:modelbd=fidm_model", "select:billlistap=fidm_template:101");
        Map<String, String> configured = new HashMap<>();
        configured.put("previewsource", "designanalysis");
        configured.put("previewresult", "{\"itemList\":[],\"chapterId\":1}");
        List<String> preview = new ArrayList<>(list);
        preview.add("closed:far_preview_config=" + JSON.toJSONString(ObjectSerialUtil.toByteSerialized(configured)));
        // The preview result is opened on the parent view with the configured preview, model 11
        // and template 101.
        assertTrue(Launcher.run(preview.toArray(new String[0])).endsWith("parent.showForm: far_analysispreviewresult {dmmodelid=11, previewResultStr={\"itemList\":[],\"chapterId\":1}, templateId=101}\n"));
        List<String> copy = new ArrayList<>(list);
        copy.add("item:bar_copy");
        // The first copy's output is not checked. It runs on the same store, so when the copy runs
        // again its number is already taken.
        Launcher.run(copy.toArray(new String[0]));
        copy.add("confirm:copyTempalte_comfirm=Yes");
        String out = Launcher.run(copy.toArray(new String[0]));
        // The taken number raises the rename confirm. Answering Yes opens fidm_tmpl_edit4copy to
        // generate a copy of template 101.
        assertTrue(out.endsWith("showConfirm: 编码已存在，是否重新命名？ [copyTempalte_comfirm]\nshowForm: fidm_tmpl_edit4copy {classname=" + AnalysisDesignListPlugin.class.getName()
                + ", templateId=101, type=generate, modelId=11}\n"), out);
    }

    /**
     * My analyses (far_myanalysislist), behind the licence gate (refused under its id): an analysis's number clicked opens its view as a tab of
     * the main page, through the list's parent, with the analysis and the model the view reads.
     */
    @Test
    void theNumberOfAnAnalysisOpensItsViewBehindTheLicenceGate() throws Exception {
        Path data = J08Data.join("../j22/my_analysis_store.json");
        // Opened through Launcher, the list is refused with the licence message and nothing else.
        assertEquals("cancelOpen: No licence.", Launcher.run("form", "far_myanalysislist", MyAnalysisListPlugin.class.getName(), "data:" + data).trim());
        // A one-element array lets the anonymous main view record the shown parameter from inside
        // its override.
        FormShowParameter[] shown = new FormShowParameter[1];
        Map<String, Class<?>> controls = new HashMap<>();
        controls.put("billlistap", BillList.class);
        controls.put("catalog", TreeView.class);
        // The main view keeps what showForm receives, standing in for the page the list opens tabs
        // on.
        RecordingView main = new RecordingView(controls, new FormShowParameter()) {
            @Override
            public void showForm(FormShowParameter p) {
                shown[0] = p;
            }
        };
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("far_myanalysislist");
        // The list view returns main as its parent, so a form opened through the parent lands in
        // shown.
        RecordingView view = new RecordingView(controls, parameter) {
            @Override
            public IFormView getParentView() {
                return main;
            }
        };
        // The plugin reads the model from the page cache, so dmmodelid must be put there before
        // initialize.
        view.getPageCache().put("dmmodelid", "11");
        MyAnalysisListPlugin plugin = new MyAnalysisListPlugin();
        plugin.setView(view);
        plugin.initialize();
        // Clicking the number link on row 201 opens that analysis.
        view.<BillList>getControl("billlistap").hyperLinkClick("number", 0, new ListSelectedRow(201L));
        assertEquals("far_myanalysisview", shown[0].getFormId());
        // A TreeMap sorts the custom parameters by key, giving a stable string. The view gets
        // analysis 201, its number, file name and model 11.
        assertEquals("{appId=null, dmmodelid=11, fileName=Profit, myAnalysisId=201, number=MA01}", new java.util.TreeMap<>(shown[0].getCustomParams()).toString());
    }
}
