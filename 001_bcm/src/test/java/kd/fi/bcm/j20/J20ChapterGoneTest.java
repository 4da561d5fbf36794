/*
 * Opens the report editors on report 33, with its chapter either missing or given a blank name,
 * and checks what each one sends or refuses. data edits a copy of the J19 records on disk before
 * the page opens it. open starts the WPS report edit page with a given plugin, and the WebOffice
 * editor is run from its own argument array. Both WPS plugins must behave the same way.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.weboffice.WebOfficeReportEditPlugin;
import kd.fi.bcm.formplugin.disclosure.wps.WpsReportEditPlugin;
import kd.fi.bcm.formplugin.disclosure.wpsplugin.WpsPluginReportEditPlugin;

/** J20: the WPS report editors tell their client when the report's chapter is no longer stored, and they and the WebOffice editor refuse to save (or reset) a chapter without a name. */
class J20ChapterGoneTest {
    /**
     * Maps customcontrolap to the platform's CustomControl class, so the client calls made on that
     * control show up in the output.
     */
    private static final String VUE = "control:customcontrolap=kd.bos.ext.form.control.CustomControl";

    /** A copy of the J19 records with one change made to the report's chapter. */
    private static String data(boolean chapterGone) throws Exception {
        // J17Data.copy returns a step that starts with "data:", so that prefix is stripped to get
        // the file path.
        String data = J17Data.copy("/j19/disclosure.json");
        java.nio.file.Path file = Paths.get(data.substring("data:".length()));
        JSONObject records = JSON.parseObject(new String(Files.readAllBytes(file), "UTF-8"));
        // With chapterGone, the report's first entry points to chapter 509; otherwise the first
        // stored chapter's name becomes a single space, a blank name.
        if (chapterGone) {
            records.getJSONArray("fidm_report").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).getJSONObject("chapter").put("id", 509);
        } else {
            records.getJSONArray("fidm_chapter").getJSONObject(0).put("name", " ");
        }
        // The change is written back to the same file, so the returned data step opens the changed
        // records.
        Files.write(file, records.toJSONString().getBytes("UTF-8"));
        return data;
    }

    private static String open(String plugin, String data, String... steps) {
        // Every editor run opens report 33 of model 100 on the tab of all chapters.
        return J17Data.run(new String[] {"form", "fidm_wpsreport_edit", plugin, data, "app:fidm", VUE, "tab:tabap=chapter_all",
            "param:report_id=33", "param:KEY_MODEL_ID=100", "param:dmmodelid=100"}, steps);
    }

    @Test
    void bothEditorsSendTheirClientTheMissingChapterErrorAndASaveNeedsAChapterName() throws Exception {
        // Only the start of the message sent to the client is compared, because the message goes
        // on after the exception text.
        String sent = "client.invokeControlMethod: customcontrolap.setData[{\"data\":{\"error\":{\"msg\":\"初始化失败: kd.bos.exception.KDBizException: 章节数据不存在";
        for (String plugin : new String[] {WpsReportEditPlugin.class.getName(), WpsPluginReportEditPlugin.class.getName()}) {
            String out = open(plugin, data(true));
            // the report names chapter 509, which is not stored: the tree has only the report node, and no chapter is shown
            assertTrue(out.contains("pageCache.put: Report_Chapters_StatusMap = {\"509\":false}\n") && out.contains(sent), out);
            assertTrue(out.contains("pageCache.put: KEY_CHAPTER_VUE = null\n") && !out.contains("curlockedchapter"), out);
        }
        // The blank-name case on the WPS editor, saved from the toolbar.
        String blank = open(WpsReportEditPlugin.class.getName(), data(false), "item:btn_save");
        assertTrue(blank.endsWith("showErrorNotification: 文件名不能为空。\n"), blank);
        // The action step is kept last, so the same array can be run again with reset in place of
        // save.
        String[] web = {"form", "fidm_webofficereport_edit", WebOfficeReportEditPlugin.class.getName(), data(false), "app:fidm", "tab:tabap=chapter_all",
            "param:report_id=33", "param:KEY_MODEL_ID=100", "param:dmmodelid=100", "item:btn_save"};
        String webSave = J17Data.run(web);
        // The blank name stops the save before any save call reaches the WebOffice control.
        assertTrue(webSave.endsWith("showErrorNotification: 文件名不能为空。\n") && !webSave.contains("webofficeap.save"), webSave);
        web[web.length - 1] = "item:btn_reset";
        // The reset asks first, so its confirmation is answered Yes before the name check can be
        // reached.
        String webReset = J17Data.run(web, "confirm:REPORT_RESET_CLOSEDCALLBACK=Yes");
        assertTrue(webReset.endsWith("showErrorNotification: 文件名不能为空。\n"), webReset);
    }
}
