/*
 * Drives enable and disable clicks on model 22 in the disclosure model list, then opens the model
 * form to read the stored status. Every J17Data.run call starts the list anew on the same copied
 * file, so a status set by one call is met by the next.
 */
package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.model.DiscModelListPlugin;

/** J17 on disclosure model 22 (j17/disclosure.json): the model list's status buttons refuse a status already held. */
class J17ModelListTest {

    @Test
    void aModelIsNeitherEnabledNorDisabledTwice() throws Exception {
        String data = J17Data.copy();
        String[] list = {"form", "fidm_modellist", DiscModelListPlugin.class.getName(), data, "app:fidm", "select:billlistap=22"};
        assertTrue(J17Data.run(list, "item:btn_enable").endsWith("showTipNotification: 体系已启用。\n"));
        // The second disable, after the row is selected again, meets the status the first one set
        // and is refused with a tip.
        String out = J17Data.run(list, "item:btn_disable", "select:billlistap=22", "item:btn_disable");
        assertTrue(out.contains("showSuccessNotification: 已禁用。\n") && out.endsWith("showTipNotification: 体系已禁用。\n"), out);
        out = J17Data.run(list, "item:btn_enable");
        assertTrue(out.contains("showSuccessNotification: 已启用。\n"), out);
        // status 1 after the final enable shows that the list wrote the enabled state back to the
        // file.
        String model = Launcher.run("form", "fidm_model", kd.fi.bcm.formplugin.disclosure.model.DmModelFormPlugin.class.getName(), data, "pk:22", "show:status");
        assertTrue(model.endsWith("show: status = 1\n"), model);
    }
}
