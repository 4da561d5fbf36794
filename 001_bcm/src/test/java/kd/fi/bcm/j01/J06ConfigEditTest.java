/*
 * Opens parameter CM001 of model 7101 by pk in ConfigEditPlugin, sets config to 1 and saves it. It
 * then checks both the save line in the transcript and the stored value.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.config.ConfigEditPlugin;

/** J6: a model parameter opened from the parameter list, switched on and saved. */
class J06ConfigEditTest {
    @Test
    void switchingOnAParameterSavesIt() throws Exception {
        long id = J01Data.id("bcm_configsetting", "CM001");
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "pk:" + id, "set:config=1", "op:save");
        assertTrue(out.contains("operation: save bcm_configsetting " + id), out);
        // config is read back as a string, so the switched-on value compares as "1".
        assertEquals("1", QueryServiceHelper.queryOne("bcm_configsetting", "config", new QFilter("id", "=", id).toArray()).getString("config"));
    }
}
