package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J13: the elimination settings list of template AT01 closed with its setting page changed, round 11 (second wave). */
class J13AdjSettingListR11bTest {

    /**
     * close: the setting page shown by pk (AT01_0001, j13/adjsetlines.json) holds changes, so the close is held and asks first; Yes has
     * the page save itself (both lines stored, the page reloaded) instead of closing.
     */
    @Test
    void closingWithTheSettingPageChangedAsksAndYesSavesIt() throws Exception {
        Path data = J08Data.join("../stubsr4/adjust.json", "offset.json", "../j13/checkrecord.json", "checkdetail.json",
                "../j13/adjsetting.json", "adjsetting-m13.json", "../j13/adjsetlines.json");
        String out = Launcher.run("form", "bcm_adjsettinglist", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingListPlugin", "data:" + data,
                "app:bcm", "param:KEY_MODEL_ID=\"1001\"", "param:templateid=\"6001\"", "param:templatenumber=\"AT01\"",
                "child:bcm_adjsetting=kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingEditPlugin", "close", "confirm:callback_btn_close=Yes");
        assertTrue(out.contains("showConfirm: 检测到有更改内容，是否保存？ [callback_btn_close]\n") && out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        assertEquals(2, J08Data.read(data).getJSONArray("bcm_adjsetting").getJSONObject(0).getJSONArray("entryentity").size());
    }
}
