package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J13 AdjSettingListPlugin: the toolbar on a template with no setting (j13/adjsetting.json holds settings of AT01 only), round 12 third wave. */
class J13AdjSettingListR12cTest {

    /** The root is focused: copy, delete, enable and disable are each refused as nothing is selected; the store keeps its one setting. */
    @Test
    void toolbarRefusedWithNothingSelected() throws Exception {
        Path data = J13Data.copy("adjsetting.json");
        String out = Launcher.run("form", "bcm_adjsettinglist", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingListPlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=\"1001\"", "param:templateid=\"6099\"", "param:templatenumber=\"AT99\"", "item:btn_copy", "item:btn_del",
                "item:btn_enable", "item:btn_disable");
        assertTrue(out.endsWith("showErrorNotification: 请先选择要复制的数据。\nshowErrorNotification: 请先选择要删除的数据。\n"
                + "showErrorNotification: 请先选择要操作的数据。\nshowErrorNotification: 请先选择要操作的数据。\n"), out);
        assertEquals(1, J13Data.read(data).getJSONArray("bcm_adjsetting").size());
    }
}
