/*
 * Runs the analysis preview, viewer, layout, list, card and log pages through Launcher.run and
 * checks the calls each page sends last. Most tests share data(), which joins the main store with
 * the publish logs. preview() puts the shared form, data and parameter steps in front of a test's
 * own steps. Before comparing, the tests strip every "t":digits field from the output, so no check
 * depends on those values. Many checks index from the end of the split output, which ties them to
 * the final calls in order.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisPreviewPlugin;
import kd.fi.bcm.formplugin.faranalysis.apphome.FarCardApphomePlugin;
import kd.fi.bcm.formplugin.faranalysis.dim.DimDefaultValueListPlugin;
import kd.fi.bcm.formplugin.faranalysis.moudle.ModulePreviewPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.AnalysisPublishLogListPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisViewPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisBoardPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisLayoutPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisListPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisViewPlugin;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.j08.J08Data;

/**
 * J22: the analysis model 11 of j22/far_analysis_store.json; j22/far_publish_logs.json adds the budget (EB) analysis model 12
 * and two publish logs of template 101 (the older one first in the file); j22/far_variables_module.json the library component MOD1 (catalog 910).
 */
class J22AnalysisPagesTest {

    /**
     * RESULT is the JSON string of a JSON text, so the page receives it as a quoted string. It
     * holds one bar item, page config PageConfig, no dimensions and chapter 1.
     */
    private static final String RESULT = JSON.toJSONString("{\"itemList\":[{\"id\":\"1\",\"type\":\"bar\"}],\"pageConfig\":{\"number\":\"PageConfig\"},"
            + "\"queryConfig\":{\"dimList\":[]},\"chapterId\":\"1\"}");

    private static Path data() throws Exception {
        return J08Data.join("../j22/far_analysis_store.json", "../j22/far_publish_logs.json");
    }

    /**
     * Builds the Launcher arguments: the seven head entries, then the steps in their given order.
     * With no steps the array is just the head, and every call joins a data file through data().
     */
    private static String[] preview(String formId, String plugin, String result, String... steps) throws Exception {
        String[] head = {"form", formId, plugin, "data:" + data(), "param:templateId=101", "param:dmmodelid=11", "param:previewResultStr=" + result};
        String[] all = new String[head.length + steps.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(steps, 0, all, head.length, steps.length);
        return all;
    }

    /** The preview page's toolbar (far_analysispreviewresult): preview and full screen are told to the page; refresh shows the preview result again. */
    @Test
    void thePreviewToolbarPreviewsGoesFullScreenAndRefreshes() throws Exception {
        String out = Launcher.run(preview("far_analysispreviewresult", AnalysisPreviewPlugin.class.getName(), RESULT,
                "item:btn_preview", "item:btn_allscreen", "item:btn_refresh"));
        // The t fields are dropped and the output is split into lines, so calls can be picked by
        // their position from the end.
        String[] sent = out.replaceAll("\"t\":\\d+,", "").split("\n");
        int n = sent.length;
        // The preview call is fourth from last and full screen third from last. The last line is
        // the refresh result.
        assertEquals("client.invokeControlMethod: customcontrolap.setData[{\"dataType\":\"DATA_PREVIEW\"}]", sent[n - 4]);
        assertEquals("client.invokeControlMethod: customcontrolap.setData[{\"dataType\":\"DATA_FULLSCREEN\"}]", sent[n - 3]);
        assertTrue(sent[n - 1].contains("\"dataType\":\"DATA_PREVIEW_RESULT\"") && sent[n - 1].contains("\"itemList\":[{\"id\":\"1\",\"type\":\"bar\"}]"), out);
    }

    /** The viewers' toolbars, of a my analysis (far_myanalysisview, 600) and of a theme (far_themeanalysisview, 400): refresh shows the stored one again. */
    @Test
    void theViewersToolbarsPreviewGoFullScreenAndRefreshFromTheStore() throws Exception {
        // Each row holds the form id, the plugin, the parameter naming the stored record, and the
        // dataType its refresh must send.
        String[][] viewers = {{"far_myanalysisview", MyAnalysisViewPlugin.class.getName(), "param:myAnalysisId=600", "DATA_PREVIEW_RESULT"},
                {"far_themeanalysisview", ThemeAnalysisViewPlugin.class.getName(), "param:themeAnalysisId=400", "DATA_THEME_INIT"}};
        for (String[] viewer : viewers) {
            String out = Launcher.run("form", viewer[0], viewer[1], "data:" + data(), viewer[2], "param:dmmodelid=11",
                    "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "item:btn_preview", "item:btn_allscreen", "item:btn_refresh");
            String[] sent = out.replaceAll("\"t\":\\d+,", "").split("\n");
            int n = sent.length;
            // For the viewers the three clicks produce the last three lines directly, one line
            // each.
            assertEquals("client.invokeControlMethod: customcontrolap.setData[{\"dataType\":\"DATA_PREVIEW\"}]", sent[n - 3]);
            assertEquals("client.invokeControlMethod: customcontrolap.setData[{\"dataType\":\"DATA_FULLSCREEN\"}]", sent[n - 2]);
            // The refresh result carries the stored page config number, which shows it was read
            // from the store.
            assertTrue(sent[n - 1].contains("\"dataType\":\"" + viewer[3] + "\"") && sent[n - 1].contains("\"number\":\"PageConfig\""), out);
        }
    }

    /** A preview result that is not JSON opens the preview page and the component preview (far_module_preview) with the page's error. */
    @Test
    void aPreviewThatCannotBeReadIsShownAsAnError() throws Exception {
        for (String[] page : new String[][] {{"far_analysispreviewresult", AnalysisPreviewPlugin.class.getName()},
                {"far_module_preview", ModulePreviewPlugin.class.getName()}}) {
            // The escaped quotes make the parameter a JSON string whose content, {bad, cannot be
            // read as JSON.
            String out = Launcher.run(preview(page[0], page[1], "\"{bad\""));
            // The output is trimmed first, so lastIndexOf finds the break before the real last
            // line and not the trailing newline.
            String last = out.trim().substring(out.trim().lastIndexOf('\n') + 1);
            assertTrue(last.startsWith("client.invokeControlMethod: customcontrolap.setData[{\"data\":{\"error\":{\"msg\":\"初始化失败")
                    && last.contains("\"dataType\":\"DATA_ERROR\""), out);
        }
    }

    /** A component saved to the library (far_module_reportity_bak closing with its id) refreshes the design page's library under the save event's key. */
    @Test
    void aComponentSavedToTheLibraryRefreshesTheDesignPagesLibrary() throws Exception {
        // The custom event starts the save under key p7. The closed: step returns 920 as the saved
        // component's id.
        String out = Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + J08Data.join("../j22/far_analysis_store.json",
                "../j22/far_variables_module.json"), "param:templateID=101", "param:number=\"T01\"", "param:dmmodelid=11",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "custom:customcontrolap=EVENT_MODULE_SAVE,{\"item\":{\"id\":\"1\",\"name\":\"Bar\"},\"primaryKey\":\"p7\"}", "closed:far_module_reportity_bak=920");
        // After the save the library refresh lists catalog 910 under key p7, and the success tip
        // follows it.
        assertTrue(out.replaceAll("\"t\":\\d+,", "").endsWith("client.invokeControlMethod: customcontrolap.setData[{\"data\":[{\"name\":\"Modules\",\"number\":\"MC01\","
                + "\"id\":\"910\",\"isCatalog\":true}],\"dataType\":\"DATA_MODULE_REFRESH\",\"primaryKey\":\"p7\"}]\nshowSuccessNotification: 保存成功。\n"), out);
    }

    /**
     * A home card (far_cardapphome, card 900) configures a component's own parameters in the preview configuration (EVENT_INDIVIDUALIZED_SETTING), whose
     * result comes back to the component; a data preview configured there comes back as a preview.
     */
    @Test
    void aHomeCardTakesBackWhatThePreviewConfigurationReturns() throws Exception {
        String args = "{\"item\":{\"id\":\"1\",\"type\":\"bar\"},\"primaryKey\":\"k5\",\"queryConfig\":{\"dimList\":[{\"id\":\"31\",\"number\":\"Entity\",\"shortNumber\":\"E\"}]}}";
        // The map is serialized with ObjectSerialUtil and then JSON, and returned as what
        // far_preview_config closes with. The source iconparameters selects the individual-setting
        // path.
        java.util.Map<String, String> icon = new java.util.HashMap<>();
        icon.put("previewsource", "iconparameters");
        icon.put("previewresult", args);
        String[] card = {"form", "far_cardapphome", FarCardApphomePlugin.class.getName(), "data:" + data(), "app:far", "openparam:cardId=900", "cache:dmmodelid=11",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl"};
        // This run sends the individual-setting event first and then the dialog's close. The
        // second run below sends only the close.
        String out = Launcher.run(card[0], card[1], card[2], card[3], card[4], card[5], card[6], card[7], "custom:customcontrolap=EVENT_INDIVIDUALIZED_SETTING," + args,
                "closed:far_preview_config=" + JSON.toJSONString(ObjectSerialUtil.toByteSerialized(icon))).replaceAll("\"t\":\\d+,", "");
        // The configuration form must open with the event's item as previewData. The run must end
        // with the result type EVENT_INDIVIDUALIZED_SETTING_RWSULT, designMode false and key k5.
        assertTrue(out.contains("\nshowForm: far_preview_config {previewData={\"item\":{\"id\":\"1\",\"type\":\"bar\"},") && out.endsWith(
                "setData[{\"data\":{\"item\":{\"id\":\"1\",\"type\":\"bar\"}},\"queryConfig\":{\"dimList\":[{\"number\":\"Entity\",\"shortNumber\":\"E\",\"id\":\"31\"}]},"
                + "\"dataType\":\"EVENT_INDIVIDUALIZED_SETTING_RWSULT\",\"designMode\":false,\"primaryKey\":\"k5\"}]\n"), out);
        java.util.Map<String, String> preview = new java.util.HashMap<>();
        // The source myanalysis makes the same close come back as a preview result instead of a
        // setting.
        preview.put("previewsource", "myanalysis");
        preview.put("previewresult", "{\"itemList\":[{\"id\":\"1\",\"type\":\"bar\"}],\"pageConfig\":{\"number\":\"PageConfig\"},\"queryConfig\":{\"dimList\":[]},\"chapterId\":1}");
        String shown = Launcher.run(card[0], card[1], card[2], card[3], card[4], card[5], card[6], card[7],
                "closed:far_preview_config=" + JSON.toJSONString(ObjectSerialUtil.toByteSerialized(preview)));
        assertTrue(shown.contains("\"dataType\":\"DATA_PREVIEW_RESULT\"") && shown.contains("\"itemList\":[{\"id\":\"1\",\"type\":\"bar\"}]"), shown);
    }

    /** The theme layout (far_themeanalysislayout, theme 400): save asks its page for the data (DATA_THEME_SAVE), refresh shows the stored theme again, a saved base info is told. */
    @Test
    void theThemeLayoutAsksForItsDataRefreshesAndTellsASavedBaseInfo() throws Exception {
        // Save, then refresh, then the base-info dialog closing with theme 400, so the last three
        // lines follow that order.
        String out = Launcher.run("form", "far_themeanalysislayout", ThemeAnalysisLayoutPlugin.class.getName(), "data:" + data(), "param:themeAnalysisId=400",
                "param:dmmodelid=11", "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "item:btn_save", "item:btn_refresh", "closed:far_themeanalysis=400");
        String[] sent = out.replaceAll("\"t\":\\d+,", "").split("\n");
        int n = sent.length;
        assertEquals("client.invokeControlMethod: customcontrolap.setData[{\"dataType\":\"DATA_THEME_SAVE\"}]", sent[n - 3]);
        // The refresh sends the stored theme TA01 in design mode.
        assertTrue(sent[n - 2].contains("\"dataType\":\"DATA_THEME_INIT\",\"designMode\":true,\"theme\":{\"number\":\"TA01\""), out);
        assertEquals("showSuccessNotification: 保存成功。", sent[n - 1]);
    }

    /** The theme list (far_themeanalysislist) tells a theme saved in its dialog (far_themeanalysis closing with the theme) and lists the model's themes again. */
    @Test
    void theThemeListTellsAThemeSavedInItsDialog() throws Exception {
        // The closed dialog tells the save. The list step then prints the selected list's number
        // column.
        String out = Launcher.run("form", "far_themeanalysislist", ThemeAnalysisListPlugin.class.getName(), "data:" + data(), "app:far", "cache:dmmodelid=11",
                "closed:far_themeanalysis=400", "select:billlistap=far_themeanalysis:400", "list@billlistap:number");
        // The whole trimmed output is just the tip and one row, so no other call may appear.
        assertEquals("showSuccessNotification: 保存成功。\nrow: {id=400, number=TA01}", out.trim());
    }

    /** A board published to a theme (far_themeanalysisboard) under a number starting with a dot is refused and not stored. */
    @Test
    void aBoardNumberAgainstTheRuleIsRefused() throws Exception {
        Path data = data();
        // The number .B1 starts with a dot, which the numbering rule forbids.
        String out = Launcher.run("form", "far_themeanalysisboard", ThemeAnalysisBoardPlugin.class.getName(), "data:" + data, "app:far", "param:dmmodelid=11",
                "param:templateID=101", "param:viewdata=" + JSON.toJSONString("{\"itemList\":[],\"queryConfig\":{\"dimList\":[]},\"chapterId\":\"1\"}"),
                "field:model=fidm_model", "field:themeanalysis=far_themeanalysis", "set:number=.B1", "set:name=Board1", "set:themeanalysis=400", "click:btn_save");
        assertTrue(out.endsWith("\nshowErrorNotification: .B1: “编码” 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，"
                + "小数点之间必须有其他字符，请修改后重试。\n"), out);
        // Only the stored board is left in far_themeanalysisboard; the refused board was never
        // written.
        assertEquals(1, J08Data.read(data).getJSONArray("far_themeanalysisboard").size());
    }

    /** The defaults list (far_default_dim_list) lists the dimensions of the model chosen; a budget (EB) model lists none. */
    @Test
    void theDefaultsListFollowsTheChosenModel() throws Exception {
        // The first six entries are shared. Each run appends its own model steps.
        String[] list = {"form", "far_default_dim_list", DimDefaultValueListPlugin.class.getName(), "data:" + data(), "app:far", "field:model=fidm_model"};
        // Choosing model 11 lists its one Entity dimension with default E01. The output begins
        // with the error tip.
        String chosen = Launcher.run(list[0], list[1], list[2], list[3], list[4], list[5], "set:model=11", "show:entryentity");
        assertTrue(chosen.startsWith("showErrorNotification: 请选择体系。\n") && chosen.endsWith("show: entryentity = [{dimid=31, number=E, name=Entity, "
                + "defaultvalue=E01, modifior=null, membermodel=bcm_entitymembertree, memberid=101}]\n"), chosen);
        // The run starts on model 11 and then switches to 12, the budget model.
        String budget = Launcher.run(list[0], list[1], list[2], list[3], list[4], list[5], "init:model=11", "set:model=12", "show:entryentity");
        // Member 101 is set on the first row before the change, and afterwards the entry list is
        // empty.
        assertTrue(budget.endsWith("setValue: memberid[0] = 101\nshow: entryentity = []\n"), budget);
    }

    /** A template's publish log (far_analysislog_list) lists its publishes newest first. */
    @Test
    void thePublishLogListsTheNewestFirst() throws Exception {
        // Log 981 is selected, and the list prints the publishname column of its rows.
        String out = Launcher.run("form", "far_analysislog_list", AnalysisPublishLogListPlugin.class.getName(), "data:" + data(),
                "param:analysistemplateid=101", "select:billlistap=far_analysispublish_log:981", "list@billlistap:publishname");
        // 982 comes before 981, even though the file holds the older log first.
        assertEquals("row: {id=982, publishname=Newer}\nrow: {id=981, publishname=Older}", out.trim());
    }
}
