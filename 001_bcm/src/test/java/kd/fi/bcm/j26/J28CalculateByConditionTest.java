/*
 * Requests a condition-driven calculation of E1 twice and checks that the second is accepted but
 * leaves the control status, including its begin time, as the first run left it. The calculated
 * helper sends the request and waits for the background run's progress records.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J28: a calculation requested from the add-in with its conditions (fixture as J28AddInMergeTest, E1 of M02 not yet calculated). */
class J28CalculateByConditionTest {

    @Test
    void calculationThatSkipsTheRulesRunsOnceAndIsSkippedWhenAlreadyCalculated() throws Exception {
        Map<String, Object> report = J28AddInMergeTest.e1Report();
        // not forced (1); skip the EC and PC rules, the inter check and the investment elimination (1)
        for (String condition : new String[] {"mergeCondition", "mergeRuleOnEC", "mergeRuleOnPC", "mergeInterCheck", "geninvelim"}) {
            // Sets each of the five condition keys to 1 in the report map that e1Report built.
            report.put(condition, 1);
        }
        assertEquals("{\"success\":true}", calculated(report, 1));
        // queryOne with no filter reads the single control row; its begin time is kept to compare
        // after the second request.
        Object begun = QueryServiceHelper.queryOne("bcm_mergecontrolstatus", "begintime", null).get("begintime");
        assertNotNull(begun);
        // Sleeps past one second, so a real rerun would write a different begin time.
        Thread.sleep(1100);
        // (begintime is kept to the second) E1 calculated now: the same request is accepted, but the calculation is skipped and its status left as it was
        assertEquals("{\"success\":true}", calculated(report, 2));
        assertEquals("[bcm_mergecontrolstatus{calculatestatus=C, begintime=" + begun + "}]",
                QueryServiceHelper.query("bcm_mergecontrolstatus", "calculatestatus,begintime", null).toString());
    }

    /** The request's answer, once the background calculation's progress records number runs. */
    private static String calculated(Map<String, Object> report, int runs) throws Exception {
        String answer = request("calculateReportByCondition", report);
        QFilter done = new QFilter("fstatus", "=", "5");
        for (int i = 0; i < 100 && QueryServiceHelper.query("bcm_mergeprogressentity", "id", done.toArray()).size() < runs; i++) {
            Thread.sleep(100);
        }
        return answer;
    }
}
