/*
 * Drives the disclosure model list plugin through the launcher on a copied data file and checks
 * the printed trace. One test disables selected model 22 and then opens that model's own form on
 * the same copy to read the stored status. The other test checks which form the distribute button
 * opens.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J17: disclosure models are disabled from their list, and the list hands a model's administrator record to the distribute form. */
class J17DiscModelListTest {
    private static final String LIST = DiscModelListPlugin.class.getName();

    @Test
    void aSelectedModelIsDisabled() throws Exception {
        String data = J17Data.copy();
        String out = Launcher.run("form", "fidm_modellist", LIST, data, "app:fidm", "select:billlistap=22", "item:btn_disable");
        assertEquals("showSuccessNotification: 已禁用。\n", out);
        // This run passes the same data path as the disable run, which is how it sees the status
        // that run stored. A status of 0 is what disabling must leave on model 22.
        String model = Launcher.run("form", "fidm_model", DmModelFormPlugin.class.getName(), data, "pk:22", "show:status");
        assertTrue(model.endsWith("show: status = 0\n"), model);
    }

    @Test
    void distributeOpensTheModelsAdministratorRecord() throws Exception {
        String out = Launcher.run("form", "fidm_modellist", LIST, J17Data.copy(), "app:fidm", "select:billlistap=22", "item:btn_distribute");
        assertEquals("showForm: bcm_modelperm {formId=bcm_modelperm, parentFormId=fidm_modellist, pkId=900}\n", out);
    }
}
