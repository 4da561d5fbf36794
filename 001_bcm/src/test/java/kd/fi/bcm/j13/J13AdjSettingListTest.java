package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J13: the elimination settings of an adjustment template: the first is shown in its form, then disabled. */
class J13AdjSettingListTest {

    @Test
    void focusedSettingIsShownAndDisabled() throws Exception {
        Path data = J13Data.copy("adjsetting.json");
        String out = Launcher.run("form", "bcm_adjsettinglist", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingListPlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=\"1001\"", "param:templateid=\"6001\"", "param:templatenumber=\"AT01\"", "item:btn_disable");
        assertTrue(out.contains("showForm: bcm_adjsetting {formId=bcm_adjsetting, templatenumber=AT01, pkId=6101, KEY_MODEL_ID=1001, templateid=6001}"), out);
        assertTrue(out.contains("showSuccessNotification: 禁用成功。"), out);
        assertEquals("0", J13Data.read(data).getJSONArray("bcm_adjsetting").getJSONObject(0).getString("status"));
    }
}
