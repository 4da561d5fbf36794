/*
 * Tries to save DI scheme 32 with one bad field at a time and checks that each save ends with a
 * tip and leaves the stored scheme as it was. refused opens the edit page, applies the single
 * change, presses btn_save, and requires the given tip as the last output.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DISchemeEditPlugin;

/** J26: a DI scheme's save refused (j26/dischemes.json: DI02; j26/dischemes-budget.json: DI03 "Budget"). */
class J26DISchemeRefusalsTest {

    private static void refused(String data, String change, String tip) {
        String out = J26Data.form("bcm_discheme", DISchemeEditPlugin.class, data, "param:scheme=32", "param:KEY_MODEL_ID=1", change, "item:btn_save");
        assertTrue(out.endsWith("showTipNotification: " + tip + "\n"), out);
    }

    @Test
    void aSchemeIsRefusedForANumberOfOtherCharactersAndAnotherSchemesName() throws Exception {
        String data = J26Data.copy("j26/dischemes.json", "j26/dischemes-budget.json");
        // The hyphen falls outside letters, digits and underscore, so DI-2 is refused.
        refused(data, "set:number=DI-2", "编码不可包含数字，字母和下划线以外的字符，请修改后重试。");
        refused(data, "set:name=Budget", "存在相同名称的方案, 修改名称后重试。");
        // Both saves ran on the same store and the number is still DI02, so the refused DI-2 was
        // never written.
        assertEquals("DI02", J26Data.read(data).getJSONArray("bcm_isscheme").getJSONObject(0).getString("number"));
    }
}
