/*
 * Checks that generating a report from a tree node of a template whose record was deleted after
 * the tree was built is refused with a tip.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.report.DmMyReportListPlugin;

/** J20: My reports refuses to generate from a template node whose record was removed after the tree was built. */
class J20TemplateGoneTest {

    @Test
    void generatingOnTheNodeOfATemplateRemovedSinceTheTreeWasBuiltSaysItIsGone() throws Exception {
        String data = J17Data.copy();
        // Node 11 is clicked while template 11 still exists; only after that does the unstore step
        // delete the record and the generate item run.
        String out = Launcher.run("form", "fidm_myreport", DmMyReportListPlugin.class.getName(), data, "app:fidm", "field:model=fidm_model",
                "param:model=22", "nodeclick:treeview=11", "unstore:fidm_template:11", "item:generatereport");
        // The cached tree list still holds id 11, which shows the tree was built before the record
        // went away.
        assertTrue(out.contains("pageCache.put: treelist = ") && out.contains("\"id\":\"11\""), out);
        assertTrue(out.endsWith("showTipNotification: 该模板已不存在。\n") && !out.contains("showForm"), out);
        // The stored records hold no fidm_template list, so the template really is gone when
        // generate runs.
        assertTrue(!J17Data.stored(data).contains("\"fidm_template\":["), J17Data.stored(data));
    }
}
