/*
 * Runs the adjustment-setting list page on a copied records file and removes setting 6101 from the
 * store once the list has opened. It then checks how copy and delete treat a focused setting that
 * no longer exists. The helper list supplies the same page, model, template and removal step to
 * every test, and each test adds only its own toolbar steps.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J13 AdjSettingListPlugin: the focused setting (6101 of j13/adjsetting.json) removed from the store after the list opened. */
class J13AdjSettingGoneTest {

    /**
     * The fixed head comes first and the test's steps follow it. The unstore step closes the head,
     * so the record is already gone before any toolbar item is pressed.
     */
    private static String list(Path data, String... steps) throws Exception {
        String[] head = {"form", "bcm_adjsettinglist", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingListPlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=\"1001\"", "param:templateid=\"6001\"", "param:templatenumber=\"AT01\"", "unstore:bcm_adjsetting:6101"};
        // This is a plain concatenation: nine head entries plus one step give a ten-entry array.
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Launcher.run(args);
    }

    /** btn_copy reloads the focused setting: gone, it is refused and no copy is stored. */
    @Test
    void copyOfASettingDeletedMeanwhileRefused() throws Exception {
        Path data = J13Data.copy("adjsetting.json");
        String out = list(data, "item:btn_copy");
        // The page cache still focuses 6101, yet the run ends with the deleted-data error, so the
        // stale focus alone causes the refusal.
        assertTrue(out.contains("pageCache.put: focusnodeid = 6101\n") && out.endsWith("showErrorNotification: 当前选中的数据已经被删除，请刷新后再操作。\n"), out);
        assertFalse(out.contains("AT01_0002"), out);
        // Either there is no bcm_adjsetting array or it is empty: 6101 stays gone and no copy was
        // stored.
        assertTrue(J13Data.read(data).getJSONArray("bcm_adjsetting") == null || J13Data.read(data).getJSONArray("bcm_adjsetting").isEmpty(), out);
    }

    /** btn_del confirmed on a setting deleted meanwhile: skipped silently, no success tip and the tree is not rebuilt. */
    @Test
    void deleteOfASettingDeletedMeanwhileSkipped() throws Exception {
        Path data = J13Data.copy("adjsetting.json");
        String out = list(data, "item:btn_del", "confirm:callbackid_del_confirm=Yes");
        // The run ends at the confirm prompt, so answering Yes writes neither a success tip nor a
        // tree rebuild.
        assertTrue(out.endsWith("showConfirm: 确认是否删除？ [callbackid_del_confirm]\n"), out);
    }
}
