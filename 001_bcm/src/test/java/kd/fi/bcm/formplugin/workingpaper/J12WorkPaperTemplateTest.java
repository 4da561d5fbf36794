/*
 * Opens the working-paper template designer on a new template of model 1 and presses save at once.
 * It checks what the form fills in when it opens, and that saving is refused until a layout
 * exists. The model store is copied under target/ because the launcher writes the data file back.
 */
package kd.fi.bcm.formplugin.workingpaper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J12: the working-paper template designer, opened on a new template of a model (template handed in as "template_model"). */
class J12WorkPaperTemplateTest {

    @Test
    void newTemplateOpensOnAnEmptySheetAndWantsALayoutBeforeSaving() throws Exception {
        Path data = Paths.get("target", "j08", "wp-model.json");
        Files.createDirectories(data.getParent());
        // The copy replaces any earlier one, so each run starts from the resource as it stands.
        Files.copy(Paths.get("src/test/resources/j08/model.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // The template reaches the form as a byte-serialized param, and its number, name and data
        // unit come back as header field values.
        TemplateModel template = new TemplateModel();
        template.setModelId(1L);
        template.setIsOldTemplate(false);
        template.setNumber("WP01");
        template.setName("Paper");
        template.setDataUnit("1");
        String out = Launcher.run("form", "bcm_wptemplate", WorkPaperTemplatePlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:template_model=" + ObjectSerialUtil.toByteSerialized(template), "item:btn_save");
        // page dimensions default to their "None" members; the sheet is sent to the client, the header fields filled
        assertTrue(out.contains("pageCache.put: defaultview_internalcompany = 291,10"), out);
        assertTrue(out.contains("client.invokeControlMethod: template_spread.setSpreadJson[{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"Paper\":"), out);
        assertTrue(out.contains("setValue: number = WP01\n") && out.contains("setValue: name = Paper\n") && out.contains("setValue: dataunit = 1\n"), out);
        // btn_save is the only step, so the layout tip must be the last line of output.
        assertTrue(out.endsWith("showTipNotification: 请先进行页面布局。\n"), out);
    }
}
