/*
 * Edits a copied intelschedule store so that its scenario and two periods look quarterly, then
 * runs the intelligent-schedule task on plan 8001. It checks the first line of the
 * investment-relation log, which names the scenario, year and period the copy took its data from.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J16: the copy-investments operation of a plan under a quarterly scenario copies from the previous quarter (PeriodUtils offset), as its log says. */
class J16PeriodOffsetTest {

    @Test
    void quarterlyPlanCopiesFromThePreviousQuarter() throws Exception {
        Path data = J13Data.copy("intelschedule.json");
        JSONObject store = J13Data.read(data);
        // The first scenario member becomes QRpt, the scenario number the log line is expected to
        // name.
        store.getJSONArray("bcm_scenemembertree").getJSONObject(0).put("number", "QRpt");
        JSONArray periods = store.getJSONArray("bcm_periodmembertree");
        // Periods 1 and 2 become Q_Q1, effective month 3 day 31, and Q_Q2, month 6 day 30; the
        // expected source, Q_Q1, is the quarter before Q_Q2.
        periods.getJSONObject(1).fluentPut("number", "Q_Q1").fluentPut("effmonth", 3).put("effday", 31);
        periods.getJSONObject(2).fluentPut("number", "Q_Q2").fluentPut("effmonth", 6).put("effday", 30);
        // The edits take effect only once they are written back, as UTF-8 JSON, to the file the
        // launcher reads.
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("task", "kd.fi.bcm.task.IntelligentScheduleTask", "data:" + data, "intelligentSchedulePlanId=8001");
        assertTrue(out.contains("task: done"), out);
        String logged = J13Data.read(data).getJSONArray("bcm_invrelationlog").getJSONObject(0).getString("opcontent");
        // Only the first line of opcontent is compared; whatever follows the first newline is
        // ignored.
        assertEquals("数据来源：QRpt情景 FY2026财年 Q_Q1期间", logged.split("\n")[0], out);
    }
}
