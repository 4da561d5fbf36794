/*
 * Exercises the activity page of task template 5001 under model 1001. config runs one Launcher
 * session that adds and saves two activities and returns the argument prefix: Collect, with a
 * notice on channel 1 and content Hurry, and Check, with no notice. Each test then runs a second
 * session from that prefix on the same store. activities turns the saved activities into sorted
 * name:notice strings, so the checks don't depend on store order.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.taskmanage.TaskTemplateConfigPlugin;

/** J16: the activities of a task template (bcm_tasktemplateconfig). */
class J16TaskTemplateTest {

    /** The page of template 5001 after two activities were saved: Collect (noticed by channel 1 with "Hurry") and Check (no notice). */
    private static String config(Path data) {
        // Kept space-separated because callers append steps and split on spaces. No argument here
        // or in the steps may contain a space.
        String config = "form bcm_tasktemplateconfig " + TaskTemplateConfigPlugin.class.getName() + " data:" + data + " param:KEY_MODEL_ID=1001 param:taskTemplateId=5001 ";
        // The field steps declare actname and noticecontent as locale and isnotice as boolean
        // before values are set. The second btn_addnew starts Check, which the save stores with no
        // notice.
        Launcher.run((config + "field:actname=locale field:isnotice=boolean field:noticecontent=locale click:btn_addnew set:actname=Collect set:isnotice=true"
                + " set:messagechannel=,1, set:noticecontent=Hurry click:btn_addnew set:actname=Check item:btn_save").split(" "));
        // Returns only the prefix, not the trace, so the caller's run starts from the saved
        // template.
        return config;
    }

    private static String activities(Path data) throws Exception {
        // For each activity, builds the _locale name, then isnotice and messagechannel joined with
        // no separator, then the content's _locale or nothing when it is absent. Collect as saved
        // by config gives Collect:1,1,Hurry: 1 from isnotice, ,1, from the channel, then Hurry.
        // Sorting puts Check before Collect.
        return J08Data.read(data).getJSONArray("bcm_tasktplactivity").stream().map(JSONObject.class::cast)
                .map(a -> a.getJSONObject("name").getString("_locale") + ":" + a.getString("isnotice") + a.getString("messagechannel")
                        + (a.getJSONObject("noticecontent") == null ? "" : a.getJSONObject("noticecontent").getString("_locale")))
                .sorted().collect(Collectors.joining(","));
    }

    /** btn_usetoallact: the focused activity's notice settings are copied to the others, which the save keeps. */
    @Test
    void noticeOfTheFocusedActivityIsAppliedToAllAndSaved() throws Exception {
        Path data = J08Data.join("tasktemplate.json");
        // The apply and the save each report success, in that order.
        String out = Launcher.run((config(data) + "click:btn_usetoallact item:btn_save").split(" "));
        assertTrue(out.contains("showSuccessNotification: 已应用至所有活动。\nshowSuccessNotification: 保存成功。\n"), out);
        // Both activities now carry Collect's notice fields, so the page opened with Collect
        // focused.
        assertEquals("Check:1,1,Hurry,Collect:1,1,Hurry", activities(data));
    }

    /** btn_delete: the focused activity leaves the grid and the template; the next one is focused and the save keeps only it. */
    @Test
    void deletedActivityIsDroppedFromTheSavedTemplate() throws Exception {
        Path data = J08Data.join("tasktemplate.json");
        // Deletes the focused activity, then saves.
        String out = Launcher.run((config(data) + "click:btn_delete item:btn_save").split(" "));
        // After the delete, the id of the one activity left in the store is cached as the focused
        // one, and its name is shown.
        assertTrue(out.contains("pageCache.put: KEY_ACTIVITY_ID = " + J08Data.read(data).getJSONArray("bcm_tasktplactivity").getJSONObject(0).getString("id")
                + "\nsetValue: actname = Check\n"), out);
        // Only Check is left, still without a notice.
        assertTrue(activities(data).startsWith("Check:0") && !activities(data).contains("Collect"), activities(data));
        // The template's own activity entry grid holds one row as well.
        JSONArray rows = J08Data.read(data).getJSONArray("bcm_tasktemplate").getJSONObject(0).getJSONArray("entryentity_act");
        assertEquals(1, rows.size());
    }

    /** A click on the second activity's row shows its settings (Check, no notice) and makes it the focused one: applied to all, Collect loses its notice. */
    @Test
    void clickedActivityIsShownAndBecomesTheOneAppliedToAll() throws Exception {
        Path data = J08Data.join("tasktemplate.json");
        // cellclick names the grid, the column and row index 1, which is the second activity.
        String out = Launcher.run((config(data) + "cellclick:entryentity_act=entryentity_actname,1 click:btn_usetoallact item:btn_save").split(" "));
        // Looks Check's stored id up by name, because the steps don't fix it.
        String checkId = J08Data.read(data).getJSONArray("bcm_tasktplactivity").stream().map(JSONObject.class::cast)
                .filter(a -> "Check".equals(a.getJSONObject("name").getString("_locale"))).findFirst().get().getString("id");
        assertTrue(out.contains("pageCache.put: KEY_ACTIVITY_ID = " + checkId + "\nsetValue: actname = Check\n"), out);
        // Applied from Check, both activities end without a notice: Collect:0 as well as Check:0.
        assertTrue(activities(data).startsWith("Check:0") && activities(data).contains("Collect:0"), activities(data));
    }

    /** btn_refresh after an unsaved new activity asks first; confirmed, the template is read again and the unsaved activity is gone. */
    @Test
    void refreshAfterAnUnsavedActivityAsksAndDropsIt() throws Exception {
        Path data = J08Data.join("tasktemplate.json");
        // Adds an unsaved Draft, refreshes, confirms with Yes, and prints the grid's rows with
        // show.
        String out = Launcher.run(("form bcm_tasktemplateconfig " + TaskTemplateConfigPlugin.class.getName() + " data:" + data + " param:KEY_MODEL_ID=1001"
                + " param:taskTemplateId=5001 field:actname=locale click:btn_addnew set:actname=Draft item:btn_refresh confirm:btn_refresh=Yes show:entryentity_act").split(" "));
        // From the confirm onward, the is_modify cache flag is set to false and the grid ends
        // empty, so the unsaved Draft is not kept.
        String refreshed = out.substring(out.indexOf("showConfirm: 数据已修改，刷新会丢失修改的内容，是否确认刷新？ [btn_refresh]\n"));
        assertTrue(refreshed.contains("pageCache.put: is_modify = false\n") && refreshed.endsWith("show: entryentity_act = []\n"), out);
    }
}
