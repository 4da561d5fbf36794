/*
 * Closes the automatic mapping form's task progress dialog twice, once with a finished task whose
 * data reports success and once with a task still running, and checks that only the first shows
 * the success notification.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeAutoPlugn;

/** J26: the automatic mapping form hears its task's progress form close (data j26/hwparam.json, model 1, as J26SchemeAutoF7Test). */
class J26SchemeAutoDoneTest {

    @Test
    void aTaskEndedWithSuccessIsAnnouncedOneStillRunningIsNot() throws Exception {
        String data = J26Data.copy("j26/hwparam.json");
        // SchemeAutoTask ends by handing back {"success": "true"}
        String done = J26Data.form("bcm_isschemeauto", ISSchemeAutoPlugn.class, data, "param:KEY_MODEL_ID=\"1\"",
                "closed:taskcloseback={\"taskinfo\": \"{\\\"taskEnd\\\": true, \\\"data\\\": \\\"{\\\\\\\"success\\\\\\\": \\\\\\\"true\\\\\\\"}\\\"}\"}");
        assertTrue(done.endsWith("showSuccessNotification: 执行完成。可点击“更多-集成方案日志”查看执行详情。\n"), done);
        // The same data is reused; taskEnd false with no data must leave the form without that
        // notification.
        String running = J26Data.form("bcm_isschemeauto", ISSchemeAutoPlugn.class, data, "param:KEY_MODEL_ID=\"1\"",
                "closed:taskcloseback={\"taskinfo\": \"{\\\"taskEnd\\\": false}\"}");
        assertTrue(!running.contains("showSuccessNotification"), running);
    }
}
