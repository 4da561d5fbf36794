/*
 * Tests how the analysis design list, the design page, the theme list and layout, the my-analysis
 * folder tree and the template base info dialog handle read-only rights, edit locks, saving,
 * searching and switching models. Each test builds a store path with J08Data.join or J22Files.copy
 * and passes it to Launcher.run as a data: argument, followed by param:, cache:, field: and action
 * steps. It then asserts on the transcript text that the run returns. Several tests also read the
 * store back through J08Data.read or QueryServiceHelper to prove what was written, moved or kept.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EventObject;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.launcher.Launcher;
import kd.bos.launcher.RecordingView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignListPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.fi.bcm.formplugin.faranalysis.J22MyAnalysisBehindLicenceTest;
import kd.fi.bcm.formplugin.faranalysis.baseinfo.AnalysisTemplateInfoPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisListPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisLayoutPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisListPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J22: analysis model 11 of j22/far_analysis_store.json; {@link #data()} adds template T01 and theme TA01 in a permission class
 * the user may only read (j22/readonly_template.json).
 */
class J22ReadOnlyAndLockedTest {

    /**
     * Joins the model fixture and the read-only template fixture into one store; the tests pass
     * the returned path to Launcher.run as "data:" and read it back.
     */
    private static Path data() throws Exception {
        return J08Data.join("../j22/far_analysis_store.json", "../j22/readonly_template.json");
    }

    /**
     * Template T01: its row clicked in the design list (far_analysis_list) turns copying, deleting, enabling and disabling off, and its number
     * opens its design page read-only (template=true); there saving is refused, as it is in its base info dialog.
     */
    @Test
    void aTemplateTheUserMayOnlyReadOpensReadOnlyAndIsNotSaved() throws Exception {
        // The same store path feeds all three runs below, so the list, the design page and the
        // base info dialog all see T01 under the read-only class.
        Path data = data();
        // The steps run in order: list the rows, click row 0 (T01), then follow its number
        // hyperlink, which the plugin turns into a showForm of the design page.
        String list = Launcher.run("form", "far_analysis_list", AnalysisDesignListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11",
                "field:treecheckbox=boolean", "field:modelbd=fidm_model", "param:appId=\"far\"", "list", "rowclick:billlistap=0",
                "hyperlink:billlistap=number,fidm_template:101");
        // Both fragments must occur: the buttons are disabled together with the template flag in
        // the page cache, and the design page is opened with template=true; on failure the whole
        // transcript is printed.
        assertTrue(list.contains("\nsetEnable: [bar_copy, bar_delete, bar_enable, bar_disable] = false\npageCache.put: template = true\n")
                && list.contains("\nparent.showForm: far_analysisdesign {template=true, number=T01, "), list);
        // The params repeat what the list passed to showForm (templateID 101, number T01, model
        // 11, template true); then the step presses btn_save.
        String design = Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data, "param:appId=\"far\"",
                "param:templateID=101", "param:number=\"T01\"", "param:dmmodelid=11", "param:template=\"true\"", "item:btn_save");
        // The refusal tip must be the very last line, and no DATA_SAVE may appear anywhere, so
        // nothing was sent to the client for saving. The failure message is the transcript's last
        // 300 characters.
        assertTrue(design.endsWith("\nshowTipNotification: 您没有该模板的读写权限。\n") && !design.contains("DATA_SAVE"), design.substring(design.length() - 300));
        // The base info dialog is opened for analysis 101 with a changed name and confirmed with
        // btnok; it must end with the same refusal tip as the design page.
        String info = Launcher.run("form", "far_analysis_baseinfo", AnalysisTemplateInfoPlugin.class.getName(), "data:" + data, "param:analysis_id=101",
                "param:model=11", "param:template=\"true\"", "set:name=Profit 2", "click:btnok");
        assertTrue(info.endsWith("\nshowTipNotification: 您没有该模板的读写权限。\n"), info);
    }

    /** Theme TA01: its row clicked in the theme list disables deleting and copying, and its layout is opened read-only (perm=2). */
    @Test
    void aThemeTheUserMayOnlyReadIsLaidOutReadOnly() throws Exception {
        // The theme row with id 400 is selected before the click so that the edit button acts on
        // TA01.
        String out = Launcher.run("form", "far_themeanalysislist", ThemeAnalysisListPlugin.class.getName(), "data:" + data(), "app:far", "cache:dmmodelid=11",
                "select:billlistap=far_themeanalysis:400", "rowclick:billlistap=0", "item:btn_edit_item");
        // The expected tail pins the order: the buttons are disabled on the row click, then the
        // layout opens with perm=2 and the theme's id, model and app.
        assertTrue(out.endsWith("\nsetEnable: [btn_delete, btn_copy] = false\nparent.showForm: far_themeanalysislayout {number=TA01, fileName=Theme, perm=2, "
                + "themeAnalysisId=400, dmmodelid=11, appId=far}\n"), out);
    }

    /**
     * On the design page of T01 (its chapter 1101 of j22/far_chapter.json), the variable and data set editors, opened from the designer and closed,
     * have the page send the chapter's variables and data sets again (V03 and DS4 of j22/chapter_added.json) under the designer's key.
     */
    @Test
    void theChaptersVariablesAndDataSetsAreSentAgainWhenTheirEditorsClose() throws Exception {
        // The two custom events, each followed by the closing of the editor it opened, reuse the
        // designer keys p1 and p2. These keys come back as primaryKey in the refresh data that the
        // page sends.
        String out = Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + J08Data.join("../j22/far_analysis_store.json",
                "../j22/far_chapter.json", "../j22/chapter_added.json"), "param:appId=\"far\"", "param:templateID=101", "param:number=\"T01\"",
                "param:dmmodelid=11", "custom:customcontrolap=EVENT_VAR_ADD,{\"primaryKey\":\"p1\"}", "closed:dm_disc_variable_close=true",
                "custom:customcontrolap=EVENT_DS_ADD,{\"primaryKey\":\"p2\"}", "closed:closedcallback_add_dataset=true");
        // This cuts out the part of the transcript between the variable editor's showForm and the
        // data set chooser's showForm, so the variable refresh is checked after its own editor. If
        // either marker is absent, indexOf gives -1 and substring throws, failing the test.
        String variables = out.substring(out.indexOf("showForm: fidm_disc_variable {"), out.indexOf("showForm: fidm_selectaddchaptertype {"));
        // The data set part runs from the chooser's showForm to the end of the transcript.
        String dataSets = out.substring(out.indexOf("showForm: fidm_selectaddchaptertype {"));
        assertTrue(variables.contains("setData[{\"data\":[{\"valuetype\":\"1\",\"number\":\"V03\",\"vartype\":\"2\",\"name\":\"Margin\",")
                && variables.contains("\"dataType\":\"DATA_VAR_REFRESH\",\"primaryKey\":\"p1\"}]\n")
                && dataSets.contains("setData[{\"data\":[{\"number\":\"DS4\",\"name\":\"Chapter sales\",\"id\":\"504\",")
                && dataSets.contains("\"dataType\":\"DATA_DS_REFRESH\",\"primaryKey\":\"p2\"}]\n"), out);
    }

    /**
     * T01's design page while Li Lei edits it (j22/design_locked.json, locks of the host's lock table) opens for viewing only, also on
     * refresh; a page that took the lock itself gives it up when closed (the lock table is left empty).
     */
    @Test
    void aDesignAnotherUserEditsOpensForViewingOnlyAndOnesOwnLockGoesWithThePage() throws Exception {
        // Slot 3 is left empty and gets the data path before each run; the last slot is the
        // action, first btn_refresh and later close.
        String[] design = {"form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "", "param:appId=\"far\"", "param:templateID=101",
            "param:number=\"T01\"", "param:dmmodelid=11", "item:btn_refresh"};
        // With the lock fixture merged in, another user holds T01's lock.
        design[3] = "data:" + J08Data.join("../j22/far_analysis_store.json", "../j22/design_locked.json");
        // Dropping every pageCache and client line leaves the two tip-and-disable pairs next to
        // each other: one pair on opening, one on the refresh.
        String viewed = Launcher.run(design).replaceAll("(?m)^(pageCache|client).*\n", "");
        assertTrue(viewed.endsWith("\nshowTipNotification: Li Lei 正在编辑该分析看板，当前仅为查看。\nsetEnable: [btn_save, btn_clear, btn_baseinfo, bar_publish, btn_preview] = false\n"
                + "showTipNotification: Li Lei 正在编辑该分析看板，当前仅为查看。\nsetEnable: [btn_save, btn_clear, btn_baseinfo, bar_publish, btn_preview] = false\n"), viewed);
        // A copy of the store alone, without the lock fixture, so this page takes T01's lock
        // itself.
        Path data = J22Files.copy("far_analysis_store.json");
        design[3] = "data:" + data;
        // The refresh step is replaced by closing the page.
        design[design.length - 1] = "close";
        // Closing ends by removing ISLOCKED from the page cache.
        assertTrue(Launcher.run(design).endsWith("\npageCache.remove: ISLOCKED\n"));
        // After closing, the store has no bos_datalock entry at all, so the lock the page took is
        // gone.
        assertNull(J08Data.read(data).get("bos_datalock"));
    }

    /**
     * Behind the licence gate (J22MyAnalysisBehindLicenceTest), folder Other (302 of j22/my_catalog.json), which the user may only read
     * (j22/my_folder_readonly.json), is not deleted; folder Sub (301, holding analysis MA02) deleted from the list's folder tree, once
     * confirmed, is gone and MA02 moves up to the root folder.
     */
    @Test
    void aDeletedFoldersAnalysesMoveUpToItsParent() throws Exception {
        // Slot 0 takes the confirm text, slot 1 the success text and slot 2 the tip; a slot that
        // no message reaches stays null.
        String[] shown = new String[3];
        // Three fixtures are merged: the store, folder 301 under root 300 with folder 302 beside
        // it, and the read-only right on 302. The anonymous view keeps the messages in shown
        // instead of letting the view handle them.
        MyAnalysisListPlugin plugin = J22MyAnalysisBehindLicenceTest.behindTheGate(J08Data.join("../j22/my_analysis_store.json", "../j22/my_catalog.json",
                "../j22/my_folder_readonly.json"), (controls, parameter) -> new RecordingView(controls, parameter) {
                    @Override
                    public void showTipNotification(String msg) {
                        shown[2] = msg;
                    }

                    @Override
                    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
                        // The listener is never called here; the test answers the confirm itself
                        // through confirmCallBack below.
                        shown[0] = msg;
                    }

                    @Override
                    public void showSuccessNotification(String msg) {
                        shown[1] = msg;
                    }
                });
        // The cast reaches the RecordingView that the factory built, so its controls can be
        // fetched and clicked.
        RecordingView view = (RecordingView) plugin.getView();
        plugin.refrushTree();
        // This selects folder 302 under root 300 before the delete button is clicked.
        view.<TreeView>getControl("catalog").treeNodeClick("300", "302");
        plugin.click(new EventObject(view.getControl("btn_delete")));
        // The leading "null" proves that no confirm was asked for the read-only folder; the tip
        // alone refused it.
        assertEquals("null 当前文件夹您仅有“只读”权限，不能进行此操作。", shown[0] + " " + shown[2]);
        // Slot 2 keeps the earlier tip, but the next assertion reads only slots 0 and 1.
        view.<TreeView>getControl("catalog").treeNodeClick("300", "301");
        plugin.click(new EventObject(view.getControl("btn_delete")));
        // This answers Yes to the confirm under the callback id the plugin asks with, spelled as
        // it stands, which runs the delete.
        plugin.confirmCallBack(new MessageBoxClosedEvent(plugin, "deletecatalog_comfirm", MessageBoxResult.Yes.getValue()));
        assertEquals("被删文件夹下的文件将会被移动到其直接上级文件夹上，是否继续删除？ 删除成功。", shown[0] + " " + shown[1]);
        // Analysis 202 now points at catalog 300, the parent of the deleted folder.
        assertEquals(300L, QueryServiceHelper.queryOne("far_myanalysis", "catalog", new QFilter("id", "=", 202L).toArray()).getLong("catalog"));
        // Folder 301 is deleted, while the read-only folder 302 is still present.
        assertFalse(QueryServiceHelper.exists("far_myanalysiscatalog", new QFilter("id", "=", 301L).toArray()));
        assertTrue(QueryServiceHelper.exists("far_myanalysiscatalog", new QFilter("id", "=", 302L).toArray()));
    }

    /** Disabled template T02, which Li Lei edits (j22/design_locked.json), is not deleted from the design list: the list names its editor. */
    @Test
    void aTemplateAnotherUserEditsIsNotDeleted() throws Exception {
        // The same lock fixture used for the design page also holds the lock on T02, id 102.
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/design_locked.json");
        String out = Launcher.run("form", "far_analysis_list", AnalysisDesignListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11",
                "field:treecheckbox=boolean", "field:modelbd=fidm_model", "select:billlistap=fidm_template:102", "item:bar_delete");
        // The tip starts with the template's number, T02, and names the user who holds the lock.
        assertTrue(out.endsWith("\nshowTipNotification: T02：Li Lei正在PC端编辑该记录，请稍后再试或联系系统管理员。\n"), out);
        // The template count is still two, so the refused delete removed nothing.
        assertEquals(2, J08Data.read(data).getJSONArray("fidm_template").size());
    }

    /**
     * A dashboard on single-value data set DS5 (j22/dashboard.json, the cube's cash of E01: 10), refreshed on the design page
     * (EVENT_ITEM_REFRESH), shows 10 within its range 0 to 20; with 5 as its maximum it also tells that the value lies outside its range.
     */
    @Test
    void aDashboardShowsItsValueAndTellsWhenItLiesOutsideItsRange() throws Exception {
        // The last slot is filled per run with the custom event; the control: step makes
        // customcontrolap a CustomControl so that it can receive that event.
        String[] design = {"form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + J08Data.join("../j22/analytics_solution_store.json",
                "../j22/far_calc.json", "../j22/dashboard.json"), "param:templateID=101", "param:number=\"T01\"", "param:dmmodelid=11",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", ""};
        // %s takes the dashboard's maximum; the minimum is 0, there is one target value (3), and
        // data set 505 supplies the value.
        String item = "EVENT_ITEM_REFRESH,{\"primaryKey\":\"k5\",\"item\":{\"id\":\"9\",\"type\":\"analysis_dashboard\",\"c\":{\"config\":{\"dashboard\":"
                + "{\"min\":0,\"max\":%s,\"targetValueCount\":1,\"aimValues\":[3]}}},\"dataset\":{\"id\":\"505\",\"request\":{}}}}";
        // With a maximum of 20, the value 10 lies within 0 to 20, so the result carries the data
        // and no error.
        design[design.length - 1] = "custom:customcontrolap=" + String.format(item, 20);
        String within = Launcher.run(design);
        assertTrue(within.contains("\"data\":[\"10\"],\"drillingdim\":{},\"id\":\"9\",\"type\":\"analysis_dashboard\",\"dataset\"")
                && within.contains("\"dataType\":\"DATA_ITEM_REFRESH_RESULT\",\"primaryKey\":\"k5\"}]"), within);
        // With a maximum of 5, the value 10 lies above the range, so the same data comes back with
        // the out-of-range error in place of the data set.
        design[design.length - 1] = "custom:customcontrolap=" + String.format(item, 5);
        String outside = Launcher.run(design);
        assertTrue(outside.contains("\"data\":[\"10\"],\"drillingdim\":{},\"id\":\"9\",\"type\":\"analysis_dashboard\",\"error\":{\"msg\":\"目标值超出范围。\"}"), outside);
    }

    /**
     * Theme TA01's layout with boards B00, B01 and B02 (j22/theme_boards.json): a save (EVENT_THEME_SAVE) without boards is refused and keeps
     * them all; one with B02 then B00 numbers them in that order and deletes B01, which the layout no longer holds.
     */
    @Test
    void aThemeSavedFromItsLayoutKeepsTheBoardsItHoldsInItsOrder() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/theme_boards.json");
        // %s takes the comma-joined pageList of boards for theme 400.
        String save = "custom:customcontrolap=EVENT_THEME_SAVE,{\"pageConfig\":{\"number\":\"PageConfig\"},\"theme\":{\"id\":\"400\",\"pageList\":[%s]}}";
        // Each board takes an id and a name and has an empty item list.
        String board = "{\"id\":\"%s\",\"name\":\"%s\",\"data_init\":{\"itemList\":[]}}";
        // Two saves run on one page: the first has an empty pageList, the second sends board 452
        // before board 450.
        String out = Launcher.run("form", "far_themeanalysislayout", ThemeAnalysisLayoutPlugin.class.getName(), "data:" + data, "param:themeAnalysisId=400",
                "param:dmmodelid=11", String.format(save, ""), String.format(save, String.format(board, 452, "Costs") + "," + String.format(board, 450, "Old")));
        // With the pageCache lines removed, the last two lines must be the refusal of the empty
        // save, then the success of the second save.
        assertTrue(out.replaceAll("(?m)^pageCache.*\n", "").endsWith("\nshowErrorNotification: 主题看板列表不能全部为空\nshowSuccessNotification: 保存成功。\n"), out);
        // Reads every stored board as "number sequence" in store order; only B00 and B02 remain,
        // with B02 first (1) and B00 second (2), as they were sent.
        assertEquals("B00 2, B02 1", J08Data.read(data).getJSONArray("far_themeanalysisboard").stream().map(b -> ((JSONObject) b).getString("number") + " "
                + ((JSONObject) b).getString("sequence")).collect(Collectors.joining(", ")));
    }

    /**
     * The theme list searched (search box searchap) lists the themes whose name or number holds the text: "Sal" Sales (TA03,
     * j22/theme_sales.json), "TA0" both.
     */
    @Test
    void theThemeListSearchedListsTheThemesWhoseNameOrNumberHoldsTheText() throws Exception {
        // Each search: step is followed by a listing of number and name, so each search's rows
        // appear right after its text is cached.
        String out = Launcher.run("form", "far_themeanalysislist", ThemeAnalysisListPlugin.class.getName(), "data:" + J08Data.join("../j22/far_analysis_store.json",
                "../j22/theme_sales.json"), "app:far", "cache:dmmodelid=11", "select:billlistap=far_themeanalysis:400", "search:searchap=Sal",
                "list@billlistap:number,name", "search:searchap=TA0", "list@billlistap:number,name");
        // "Sal" matches only TA03, by its name; "TA0" matches TA01 and TA03 by number.
        assertTrue(out.endsWith("pageCache.put: search_list_temp = Sal\nrow: {id=402, number=TA03, name=Sales}\npageCache.put: search_list_temp = TA0\n"
                + "row: {id=400, number=TA01, name=Theme}\nrow: {id=402, number=TA03, name=Sales}\n"), out);
    }

    /**
     * Another analysis model chosen in the design list (DM02, j22/second_analysis_model.json, which has no catalog yet) gets its root catalog of
     * analysis boards, which the rebuilt tree shows and focuses.
     */
    @Test
    void anotherModelChosenInTheDesignListGetsItsRootCatalog() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/second_analysis_model.json");
        // Setting modelbd to 12 switches the list to the second model, which triggers the creation
        // of its root catalog.
        String out = Launcher.run("form", "far_analysis_list", AnalysisDesignListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11",
                "field:treecheckbox=boolean", "field:modelbd=fidm_model", "set:modelbd=12");
        // Index 1 is the catalog row added after the first model's catalog; its id is generated,
        // so the test reads it from the store.
        JSONObject root = J08Data.read(data).getJSONArray("fidm_tmplcatalog").getJSONObject(1);
        // Checks the model, the number root, the localized name stored under the name's _locale
        // key, and catalog type 2.
        assertEquals("12 root 分析看板分类 2", root.get("model") + " " + root.get("number") + " " + root.getJSONObject("name").get("_locale") + " " + root.get("catalogtype"));
        // The rebuilt tree holds just that root, with parent 0, and focus is set on the same id.
        assertTrue(out.endsWith("pageCache.put: treelist = [{\"number\":\"root\",\"name\":\"分析看板分类\",\"id\":\"" + root.get("id") + "\",\"parentid\":\"0\"}]\n"
                + "pageCache.put: focusnodeid = " + root.get("id") + "\n"), out);
    }
}
