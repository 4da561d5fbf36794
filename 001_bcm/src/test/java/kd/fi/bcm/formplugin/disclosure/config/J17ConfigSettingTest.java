/*
 * Drives the system-parameter forms of model 0. The FIDM02 editor saves its app id and secret into
 * a data file, and later runs of the editor or of the parameter list read that same file back.
 * Each save and its read are separate runs sharing one copied file, so a test copies the data once
 * and keeps the save first. The list shows each parameter's caption with its setting, and the
 * generic editor refuses to open without a parameter number.
 */
package kd.fi.bcm.formplugin.disclosure.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J17: the system parameter FIDM02 (online WPS settings) is saved from its edit form and shown again when reopened. */
class J17ConfigSettingTest {
    private static final String FORM = DMConfigEditFIDM02Plugin.class.getName();

    @Test
    void savedWpsSettingsAreShownWhenReopened() throws Exception {
        // One copy shared by both runs; a fresh copy for the second run would not hold the save.
        String data = J17Data.copy();
        String saved = Launcher.run("form", "fidm_configsetting_fidm02", FORM, data, "param:modelId=0", "param:paramNumber=FIDM02",
                "set:appid=app-1", "set:appsecrect=secret-1", "click:btnsave");
        // A successful save ends its output with returnDataToParent true.
        assertTrue(saved.endsWith("returnDataToParent: true\n"), saved);

        String reopened = Launcher.run("form", "fidm_configsetting_fidm02", FORM, data, "param:modelId=0", "param:paramNumber=FIDM02");
        assertTrue(reopened.contains("setValue: appid = app-1\nsetValue: appsecrect = secret-1\n"), reopened);
    }

    @Test
    void theModifierSetByIdOnSavingIsReadAsTheUserByTheNextRunsList() throws Exception {
        // a store holding the user alone: no stored setting types the creator and modifier fields
        String data = J17Data.copy("/j17/user.json");
        // The output is not checked here; the file read and the list run below prove the save.
        Launcher.run("form", "fidm_configsetting_fidm02", FORM, data, "param:modelId=0", "param:paramNumber=FIDM02", "set:appid=app-1",
                "set:appsecrect=secret-1", "click:btnsave");
        // the file keeps the modifier's bare id and declares the field, so a run of another process reads it as the user
        assertEquals("bos_user", kd.fi.bcm.j08.J08Data.read(java.nio.file.Paths.get(data.substring("data:".length())))
                .getJSONObject("_fields").getJSONObject("fidm_configsetting").getString("modifier"));
        // A separate list run on the same file, which must show the modifier by the user's name.
        String out = Launcher.run("form", "fidm_config", DMConfigListPlugin.class.getName(), data, "app:fidm", "show:entryentity");
        assertTrue(out.contains("{number=FIDM02, name=在线wps文档对接配置, configname=已设置,") && out.contains("modifier=User1"), out);
    }

    @Test
    void theListShowsEachParameterWithItsDefaultOrStoredSetting() throws Exception {
        // An untouched copy, so FIDM01 shows its default WEBOFFICE caption and FIDM02 shows the
        // caption of the setting already stored in the J17 data.
        String out = Launcher.run("form", "fidm_config", DMConfigListPlugin.class.getName(), J17Data.copy(), "app:fidm", "show:entryentity");
        assertTrue(out.contains("{number=FIDM01, name=文件编辑方式, configname=WEBOFFICE,"), out);
        assertTrue(out.contains("{number=FIDM02, name=在线wps文档对接配置, configname=已设置,"), out);
    }

    @Test
    void aParameterNumberIsRequired() {
        // No data file and no paramNumber, so the editor's last output is a KDBizException.
        String out = Launcher.run("form", "fidm_configsetting", DMConfigEditPlugin.class.getName(), "param:modelId=0");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 参数编码不能为空\n"), out);
    }
}
