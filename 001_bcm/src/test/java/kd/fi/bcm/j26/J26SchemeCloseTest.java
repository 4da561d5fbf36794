/*
 * Changes the expiry date of DI scheme 32, closes the page and answers Yes to the save prompt,
 * then checks the prompt, the save notice and the stored date.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DISchemeEditPlugin;

/** J26: a DI scheme page closed with unsaved changes (j26/dischemes.json: DI02, not enabled, its stored expiry before its start). */
class J26SchemeCloseTest {

    @Test
    void closingAChangedSchemeAsksToSaveAndYesSavesTheChange() throws Exception {
        String data = J26Data.copy("j26/dischemes.json");
        String out = J26Data.form("bcm_discheme", DISchemeEditPlugin.class, data, "param:scheme=32", "param:KEY_MODEL_ID=1",
                "set:expiringdate=2027-01-01 00:00:00", "close", "confirm:save_comfirm=Yes");
        assertTrue(out.contains("showConfirm: 方案发生了变化，是否进行保存？ [save_comfirm]\n"), out);
        assertTrue(out.contains("[save_comfirm]\nsetEnable: [targtype, sourceobj, datasrctype, extendstable] = false\nshowSuccessNotification: 保存成功。\n"), out);
        // The data is read back after the form has run, so the first stored scheme row must hold
        // the new expiry date.
        assertEquals("2027-01-01 00:00:00", J26Data.read(data).getJSONArray("bcm_isscheme").getJSONObject(0).getString("expiringdate"));
    }
}
