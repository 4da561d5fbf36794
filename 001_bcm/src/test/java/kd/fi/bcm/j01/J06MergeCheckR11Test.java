package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.config.MergeCHKConfigPlugin;

/** J6 merge-check parameter: the export button opens the model's merge-check settings as a list. */
class J06MergeCheckR11Test {
    @Test
    void j06ExportOpensTheMergeCheckListOfTheModel() throws Exception {
        long id = J01Data.id("bcm_configsetting", "CM004");
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_mergechkconfig", MergeCHKConfigPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:bcmconfigid=" + id, "param:id=" + id, "item:bar_export");
        assertTrue(out.endsWith("showForm: bos_list bcm_mergechkconfig {KEY_MODEL_ID=7101}\n"), out);
    }
}
