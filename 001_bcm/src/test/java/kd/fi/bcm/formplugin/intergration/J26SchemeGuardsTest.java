/*
 * Runs two guard checks on copied data. The first is a modify on the source model list, cancelled
 * for a model that schemes reference. The second is the DI scheme save, refused for an enabled
 * scheme or a malformed extension table name.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.di.DISchemeEditPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISNgModelListPlugin;

/** J26: what integration setup refuses: modifying a source model that schemes use, saving an enabled DI scheme or a bad table name. */
class J26SchemeGuardsTest {

    @Test
    void aSourceModelUsedBySchemesCannotBeModifiedOneMaintainedByUsersCan() throws Exception {
        String data = J26Data.copy("j26-ngmodels.json");
        String used = J26Data.form("bcm_isngmodel", ISNgModelListPlugin.class, data, "param:modelId=1",
                "select:billlistap=bcm_isngmodel:5", "op:modify");
        // Model 5 is referenced by two schemes, and the message lists each scheme name followed by
        // a semicolon before the operation is cancelled.
        assertTrue(used.endsWith("showMessage: 当前源体系已经被以下集成方案引用，不可修改:Ledger scheme;Ledger scheme 2;\noperation: modify cancelled\n"), used);
        // model 6 is kept by business users (usertype 2): not checked
        String free = J26Data.form("bcm_isngmodel", ISNgModelListPlugin.class, data, "param:modelId=1",
                "select:billlistap=bcm_isngmodel:6", "op:modify");
        // Model 6 passes, so only the model id is cached and the modify goes through, showing id 0
        // in the transcript.
        assertEquals("pageCache.put: modelId = 1\noperation: modify bcm_isngmodel 0\n", free);
    }

    @Test
    void anEnabledDiSchemeIsNotSavedNorOneWhoseTableNameStartsWithADigit() throws Exception {
        String data = J26Data.copy("j26-dischemes.json");
        // Scheme 32 is stored as enabled, so btn_save ends with the enabled tip.
        String enabled = J26Data.form("bcm_discheme", DISchemeEditPlugin.class, data,
                "param:scheme=31", "param:KEY_MODEL_ID=1", "field:entryentity.flowparam=int", "field:entryentity.seq=int", "item:btn_save");
        assertTrue(enabled.endsWith("showTipNotification: 方案已启用不能保存。\n"), enabled);
        // Scheme 32 gets past that guard, but the table name 9T starts with a digit, which the
        // save refuses.
        String badTable = J26Data.form("bcm_discheme", DISchemeEditPlugin.class, data,
                "param:scheme=32", "param:KEY_MODEL_ID=1", "field:entryentity.flowparam=int", "field:entryentity.seq=int", "set:extendstable=9T", "item:btn_save");
        assertTrue(badTable.endsWith("showTipNotification: 数据表不可包含数字，字母和下划线以外的字符，不能以数字开头，请修改后重试。\n"), badTable);
    }
}
