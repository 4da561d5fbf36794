/*
 * Drives the merge-check parameter page for CM004 of model 7101. Turning isuse off must untick and
 * disable every org in the tree and save with no exclusion entries. The export item must open a
 * bos_list of bcm_mergechkconfig for the model.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.config.MergeCHKConfigPlugin;

/**
 * J6 merge-check parameter action: switched off, every org is unticked and locked, and the save keeps no exclusion.
 * <p>
 * J6 merge-check parameter: the export button opens the model's merge-check settings as a list.
 */
class J06MergeCheckTest {
    @Test
    void j06SwitchingTheMergeCheckOffUnticksAndLocksEveryOrgAndDropsTheExclusions() throws Exception {
        long id = J01Data.id("bcm_configsetting", "CM004");
        // The copy holds the switch on, so setting isuse false below is an actual change.
        String data = J01Data.copyWithExtra();
        // as J06ConfigPagesTest, the org left out first, then the switch (on, as stored) turned off
        String out = Launcher.run(data, "form", "bcm_mergechkconfig", MergeCHKConfigPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:bcmconfigid=" + id, "param:id=" + id, "field:configway=text", "field:isuse=boolean",
                "field:entryentity.org=bcm_entitymembertree", "field:entryentity.usestatus=long", "field:entryentity.entrymodifier=long",
                "field:entryentity.entrymodifydate=date", "set:configway=1", "set:treeentryentity.ischkuse[0]=false", 
                "set:isuse=false", "show:treeentryentity", "op:save");
        // Row 0's ischkuse is disabled just before the tree is printed, and the tree shows Entity
        // unticked.
        assertTrue(out.contains("setEnable: [ischkuse][0] = false\nshow: treeentryentity = [{orgtree=组织, orgnumber=Entity, ischkuse=false,"), out);
        // The stored switch is now off.
        assertEquals("0", QueryServiceHelper.queryOne("bcm_configsetting", "config", new QFilter("id", "=", id).toArray()).getString("config"));
        // No entry is kept, although Entity was unticked first; with the switch left on,
        // J06ConfigPagesTest saves that org as an entry.
        assertEquals(0, J01Data.store(data).getJSONArray("bcm_mergechkconfig").getJSONObject(0).getJSONArray("entryentity").size(), out);
    }

    @Test
    void j06ExportOpensTheMergeCheckListOfTheModel() throws Exception {
        long id = J01Data.id("bcm_configsetting", "CM004");
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_mergechkconfig", MergeCHKConfigPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:bcmconfigid=" + id, "param:id=" + id, "item:bar_export");
        // The export opens the list with KEY_MODEL_ID 7101, and this must be the last line
        // printed.
        assertTrue(out.endsWith("showForm: bos_list bcm_mergechkconfig {KEY_MODEL_ID=7101}\n"), out);
    }
}
