/*
 * Runs the intelligent-schedule task through the launcher on a private copy of the intelschedule
 * data, then reads that copy back to check the first log row the run wrote: the plan it names, its
 * status and its description.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J16: the scheduler starts a stored intelligent-schedule plan; its one operation copies the investments and is logged. */
class J16IntelligentScheduleTaskTest {

    @Test
    void thePlanRunsItsOperationAndLogsTheResult() throws Exception {
        Path data = J13Data.copy("intelschedule.json");
        // The plan id argument picks plan 8001 from the copied file; the launcher returns
        // everything the run printed, which each assertion also shows when it fails.
        String out = Launcher.run("task", "kd.fi.bcm.task.IntelligentScheduleTask", "data:" + data, "intelligentSchedulePlanId=8001");
        assertTrue(out.contains("task: done"), out);
        // Only the first log row is read, so a run that logged nothing fails here rather than in
        // the asserts below.
        JSONObject log = J13Data.read(data).getJSONArray("bcm_intelschedule_log").getJSONObject(0);
        assertEquals(8001L, log.getLongValue("plan"));
        assertEquals(1, log.getIntValue("execstatus"));
        assertEquals("复制成功。", log.getString("desc"));
    }
}
