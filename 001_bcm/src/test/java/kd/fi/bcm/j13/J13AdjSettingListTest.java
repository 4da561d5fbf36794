/*
 * Drives the adjustment-setting list of template AT01 of model 1001 through its toolbar and its
 * close, each time on a fresh copy of the records. Each test reads both the page output and the
 * rewritten store. The list focuses the template's first setting, 6101, and shows it in the
 * bcm_adjsetting form by pk. Copy, add, disable, save and close act on that focus or on the form
 * in the child view. The save and close tests join j08 records so the shown setting can load and
 * store its lines, and they register AdjSettingEditPlugin as the plugin of that child form.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J13: the elimination settings of an adjustment template: the first is shown in its form, then disabled. */
class J13AdjSettingListTest {

    @Test
    void focusedSettingIsShownAndDisabled() throws Exception {
        Path data = J13Data.copy("adjsetting.json");
        String out = Launcher.run("form", "bcm_adjsettinglist", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingListPlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=\"1001\"", "param:templateid=\"6001\"", "param:templatenumber=\"AT01\"", "item:btn_disable");
        // Opening the list already shows the focused setting. The form parameters carry the list's
        // model, template id and number, plus pkId 6101.
        assertTrue(out.contains("showForm: bcm_adjsetting {formId=bcm_adjsetting, templatenumber=AT01, pkId=6101, KEY_MODEL_ID=1001, templateid=6001}"), out);
        assertTrue(out.contains("showSuccessNotification: 禁用成功。"), out);
        // Disabling writes status "0" into the first and only stored setting.
        assertEquals("0", J13Data.read(data).getJSONArray("bcm_adjsetting").getJSONObject(0).getString("status"));
    }

    // J13: the elimination settings of adjustment template AT01 (j13/adjsetting.json).
    /** btn_copy stores a copy of the focused setting, numbered after the template's highest (AT01_0002), and shows it. */
    @Test
    void focusedSettingCopiedUnderTheNextNumber() throws Exception {
        Path data = J13Data.copy("adjsetting.json");
        String out = Launcher.run("form", "bcm_adjsettinglist", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingListPlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=\"1001\"", "param:templateid=\"6001\"", "param:templatenumber=\"AT01\"", "item:btn_copy");
        // The copy is appended after the original, so index 1 holds it.
        JSONArray settings = J13Data.read(data).getJSONArray("bcm_adjsetting");
        assertEquals(2, settings.size());
        JSONObject copy = settings.getJSONObject(1);
        // The number follows the template's highest, AT01_0001, to give AT01_0002. The name gains
        // a "-copy" suffix, and the business type and template id are carried over.
        assertEquals("AT01_0002 Receivables and payables-copy ARAP 6001", copy.getString("number") + " " + copy.getString("name") + " "
                + copy.getString("businesstype") + " " + copy.getString("templateid"));
        // The shown form's pkId must be the new record's id, which proves the page switched to the
        // copy rather than reopening the original.
        assertTrue(out.endsWith("showForm: bcm_adjsetting {formId=bcm_adjsetting, templatenumber=AT01, pkId=" + copy.getString("id") + ", KEY_MODEL_ID=1001, templateid=6001}\n"), out);
    }

    /** btn_addnew focuses the root and shows a blank setting page for the template (no record id). */
    @Test
    void newSettingOpensABlankPageForTheTemplate() throws Exception {
        String out = Launcher.run("form", "bcm_adjsettinglist", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingListPlugin", "data:" + J13Data.copy("adjsetting.json"),
                "app:bcm", "param:KEY_MODEL_ID=\"1001\"", "param:templateid=\"6001\"", "param:templatenumber=\"AT01\"", "item:btn_addnew");
        // Removing focusnodeid from the page cache is what focuses the root.
        assertTrue(out.contains("pageCache.remove: focusnodeid\n"), out);
        // Compared with the form of a focused setting, this form has neither pkId nor formId.
        assertTrue(out.endsWith("showForm: bcm_adjsetting {templatenumber=AT01, KEY_MODEL_ID=1001, templateid=6001}\n"), out);
    }

    /**
     * btn_save has the setting page shown by pk (AT01_0001 with a balancing line and a formula line, j13/adjsetlines.json on the model
     * of j08/offset.json; loaded in its child view) save itself: saved with both lines.
     */
    @Test
    void saveHasTheShownSettingSaveItself() throws Exception {
        // The store joins j08 model and offset records with j13 check records, settings and lines,
        // so setting AT01_0001 loads with its two lines.
        Path data = J08Data.join("../stubs/adjust.json", "offset.json", "../j13/checkrecord.json", "checkdetail.json",
                "../j13/adjsetting.json", "adjsetting-m13.json", "../j13/adjsetlines.json");
        String out = Launcher.run("form", "bcm_adjsettinglist", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingListPlugin", "data:" + data,
                "app:bcm", "param:KEY_MODEL_ID=\"1001\"", "param:templateid=\"6001\"", "param:templatenumber=\"AT01\"",
                "child:bcm_adjsetting=kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingEditPlugin", "item:btn_save");
        // The child page cache receives templatenumber just before the success tip, which shows
        // the save ran inside the child's plugin.
        assertTrue(out.endsWith("child.pageCache.put: templatenumber = AT01\nshowSuccessNotification: 保存成功。\n"), out);
        JSONArray lines = J08Data.read(data).getJSONArray("bcm_adjsetting").getJSONObject(0).getJSONArray("entryentity");
        // Line order is kept: the balancing line's formula Bn() comes first, then the formula line
        // V("A.1001").
        assertEquals("Bn() V(\"A.1001\")", lines.getJSONObject(0).getString("dcformula") + " " + lines.getJSONObject(1).getString("dcformula"));
    }

    // J13: the elimination settings list of template AT01 closed with its setting page changed.
    /**
     * close: the setting page shown by pk (AT01_0001, j13/adjsetlines.json) holds changes, so the close is held and asks first; Yes has
     * the page save itself (both lines stored, the page reloaded) instead of closing.
     */
    @Test
    void closingWithTheSettingPageChangedAsksAndYesSavesIt() throws Exception {
        Path data = J08Data.join("../stubs/adjust.json", "offset.json", "../j13/checkrecord.json", "checkdetail.json",
                "../j13/adjsetting.json", "adjsetting-m13.json", "../j13/adjsetlines.json");
        String out = Launcher.run("form", "bcm_adjsettinglist", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingListPlugin", "data:" + data,
                "app:bcm", "param:KEY_MODEL_ID=\"1001\"", "param:templateid=\"6001\"", "param:templatenumber=\"AT01\"",
                "child:bcm_adjsetting=kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingEditPlugin", "close", "confirm:callback_btn_close=Yes");
        // The change prompt comes first and the run ends with the save tip, so Yes saved the page
        // instead of closing it.
        assertTrue(out.contains("showConfirm: 检测到有更改内容，是否保存？ [callback_btn_close]\n") && out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // Both lines of the shown setting reach the store.
        assertEquals(2, J08Data.read(data).getJSONArray("bcm_adjsetting").getJSONObject(0).getJSONArray("entryentity").size());
    }

    // J13 AdjSettingListPlugin: the toolbar on a template with no setting (j13/adjsetting.json holds settings of AT01 only).
    /** The root is focused: copy, delete, enable and disable are each refused as nothing is selected; the store keeps its one setting. */
    @Test
    void toolbarRefusedWithNothingSelected() throws Exception {
        Path data = J13Data.copy("adjsetting.json");
        // Template 6099 / AT99 has no setting in the file, so the root stays focused for all four
        // items.
        String out = Launcher.run("form", "bcm_adjsettinglist", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingListPlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=\"1001\"", "param:templateid=\"6099\"", "param:templatenumber=\"AT99\"", "item:btn_copy", "item:btn_del",
                "item:btn_enable", "item:btn_disable");
        // The four refusals appear in press order, and enable and disable share one message.
        assertTrue(out.endsWith("showErrorNotification: 请先选择要复制的数据。\nshowErrorNotification: 请先选择要删除的数据。\n"
                + "showErrorNotification: 请先选择要操作的数据。\nshowErrorNotification: 请先选择要操作的数据。\n"), out);
        // The single AT01 setting survives the refused delete.
        assertEquals(1, J13Data.read(data).getJSONArray("bcm_adjsetting").size());
    }
}
