/*
 * Opens the Dvb formula dialog with seller 5 and purchaser 6 and clicks both model fields and
 * confirm: each click opens the extended-structure picker filtered to its model, and confirm
 * without members set is refused.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J11: the Dvb formula dialog of inner-trade templates. */
class J11DvbFunctionSettingTest {

    @Test
    void pickerOpensOnTheSellerModelAndConfirmWantsBothMembers() {
        String out = Launcher.run("form", "bcm_dvbfunctionsetting", DvbFunctionSettingPlugin.class.getName(), "param:KEY_MODEL_ID=1",
                "param:seller=5", "param:purchaser=6", "click:modeltext", "click:bymodeltext", "click:confirm");
        assertTrue(out.contains("showForm: bcm_structofextend_f7 {filterModelId=5}\nshowForm: bcm_structofextend_f7 {filterModelId=6}\n"), out);
        assertTrue(out.endsWith("showTipNotification: 请设置“需分配的拓展维成员”。\n"), out);
    }
}
