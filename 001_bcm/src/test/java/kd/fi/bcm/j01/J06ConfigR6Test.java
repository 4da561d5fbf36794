package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.config.ConfigEditPlugin;

/** J6 first driven in round 6: a back-end parameter (its list page opened with isBackParam) is typed as text, 是 saved as 1. */
class J06ConfigR6Test {
    @Test
    void j06ABackEndParameterTypedAsYesIsSavedSwitchedOn() throws Exception {
        long id = J01Data.id("bcm_configsetting", "CM001");
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_configsetting", ConfigEditPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "parentparam:isBackParam=\"true\"", "pk:" + id, "field:configtext=text", "set:configtext=是", "op:save");
        assertTrue(out.contains("setValue: configtext = 否\nsetVisible: [config] = false\n"), out);
        assertTrue(out.contains("operation: save bcm_configsetting " + id), out);
        assertEquals("1", QueryServiceHelper.queryOne("bcm_configsetting", "config", new QFilter("id", "=", id).toArray()).getString("config"));
    }
}
