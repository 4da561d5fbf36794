/*
 * Opens bcm_configsetting with MyTemplateConfigEditPlugin on the stored isSupportNewMytemplate
 * record, with self declared as a boolean field and json as a text field, and checks the values
 * both fields show after opening.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.config.MyTemplateConfigEditPlugin;

/** J6: the personal-template parameter opens with the switch its stored json holds. */
class J06MyTemplateTest {
    @Test
    void theStoredJsonSetsTheSwitchOnOpening() throws Exception {
        long id = J01Data.id("bcm_configsetting", "isSupportNewMytemplate");
        String out = Launcher.run(J01Data.copyWithExtra("/j01/mytemplate.json"), "form", "bcm_configsetting",
                MyTemplateConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:self=boolean", "field:json=text",
                "pk:" + id, "show:self", "show:json");
        assertTrue(out.contains("show: self = true\n"), out);
        // json is shown last, so its value has to end the output.
        assertTrue(out.endsWith("show: json = {\"self\":true,\"scope\":\"org\"}\n"), out);
    }
}
