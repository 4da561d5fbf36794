/*
 * Opens three disclosure pages on a copied eb-model file: the parameter edit form FIDM02 with
 * model 0, the disclosure model form on record 26, and the model list with record 26 selected.
 * Each test judges the printed calls; the first also checks the stored data through
 * J17Data.stored.
 */
package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.config.DMConfigEditFIDM02Plugin;
import kd.fi.bcm.formplugin.disclosure.model.DiscModelListPlugin;
import kd.fi.bcm.formplugin.disclosure.model.DmModelFormPlugin;

/** J17: the WPS parameter never saved before, a budget disclosure model's form, and distribution refused to a non-administrator. */
class J17ConfigModelTest {

    @Test
    void anUnsavedWpsParameterOpensWithThePresetDomainAndIsSavedAsANewRow() throws Exception {
        // J17Data.copy returns the data argument ready for the launcher, so it is passed on
        // unchanged.
        String data = J17Data.copy("/j19/eb-model.json");
        // modelId 0 with paramNumber FIDM02 addresses a parameter that has no saved row yet.
        String[] open = {"form", "fidm_configsetting_fidm02", DMConfigEditFIDM02Plugin.class.getName(), data, "param:modelId=0", "param:paramNumber=FIDM02"};
        // appid is entered with spaces around it, so the stored value shows whether the save trims
        // it.
        String out = J17Data.run(open, "set:appid= app-9 ", "set:appsecrect=s9", "click:btnsave");
        // On opening, the domain gets its preset value and both key fields start empty.
        assertTrue(out.contains("setValue: domain = https://wwo.wps.cn/office/\nsetValue: appid = \nsetValue: appsecrect = \n"), out);
        // A successful save ends by returning true to the parent page.
        assertTrue(out.endsWith("returnDataToParent: true\n"), out);
        // the row is new, its settings trimmed, the preset domain kept
        assertTrue(J17Data.stored(data).contains("\"number\":\"FIDM02\",\"isenable\":\"1\",\"creator\":1,"), J17Data.stored(data));
        // The settings are stored as a JSON string inside the row, hence the escaped quotes; appid
        // is saved as app-9 without its spaces.
        assertTrue(J17Data.stored(data).contains("\"configtext\":\"{\\\"appsecrect\\\":\\\"s9\\\",\\\"domain\\\":\\\"https://wwo.wps.cn/office/\\\",\\\"appid\\\":\\\"app-9\\\"}\""), J17Data.stored(data));
    }

    @Test
    void aBudgetModelTakesTheBudgetSourceAndLocksItsIdentity() throws Exception {
        // pk:26 opens record 26; the show step prints the source type after the form has set it.
        String out = Launcher.run("form", "fidm_model", DmModelFormPlugin.class.getName(), J17Data.copy("/j19/eb-model.json"), "pk:26", "show:modelsourcetype");
        // The source type is set to epm_model first, then model type, number, name and model are
        // disabled together, before show prints it.
        assertTrue(out.endsWith("setValue: modelsourcetype = epm_model\nsetEnable: [modeltype, number, name, model] = false\nshow: modelsourcetype = epm_model\n"), out);
    }

    @Test
    void onlyAnAdministratorOfTheModelMayDistributeIt() throws Exception {
        // Record 26 is selected, then the distribute item is clicked.
        String out = Launcher.run("form", "fidm_modellist", DiscModelListPlugin.class.getName(), J17Data.copy("/j19/eb-model.json"), "app:fidm",
                "select:billlistap=26", "item:btn_distribute");
        // user 1 is named in no bcm_modelperm row of model 26
        assertEquals("showErrorNotification: 您不是该体系管理员,无法操作。\n", out);
    }
}
