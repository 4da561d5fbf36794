/*
 * Starts a merge with explicit choices through mergeReportByCondition and waits on
 * getMergeProgress with the same bounded polling. It then reads the run's business-rule log from
 * bcm_mergeprogressentity to see which flags the run used. The request is E1's report parameter
 * from J28AddInMergeTest with five choice fields added.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.QueryServiceHelper;

/** J28: a merge requested from the add-in with its conditions (fixture as J28AddInMergeTest: j26/excel-m02.json + j26/csl.json, E1 of M02). */
class J28MergeConditionTest {

    @Test
    void mergeByConditionRunsWithTheForceAndSkipChoicesTheAddInSends() throws Exception {
        // e1Report hands back a map that accepts puts, so the choices are added to it before
        // sending.
        Map<String, Object> report = J28AddInMergeTest.e1Report();
        // force the merge (2), run the EC rules (2) and the investment elimination (2) again, skip the PC rules and the inter check (1)
        report.put("mergeCondition", 2);
        report.put("mergeRuleOnEC", 2);
        report.put("mergeRuleOnPC", 1);
        report.put("mergeInterCheck", 1);
        report.put("geninvelim", 2);
        JSONObject started = JSON.parseObject(request("mergeReportByCondition", report));
        String progress = "{\"traceId\":" + started.getString("message") + "}";
        // Here the progress parameter is parsed into a JSON object before sending, while
        // J28GroupMergeTest sends it as a string.
        for (int i = 0; i < 100 && "1".equals(request("getMergeProgress", JSON.parse(progress))); i++) {
            Thread.sleep(100);
        }
        assertEquals("5", request("getMergeProgress", JSON.parse(progress)));
        // queryOne with a null filter reads a single progress row, and the assertion relies on it
        // being this run's.
        String log = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "bizrulelog", null).getString("bizrulelog");
        // the run's record names the choices it ran with
        assertTrue(log.contains("isForceExec[true], isSkipEcRule[false], isSkipPcRule[true]") && log.contains("isSkipInvElim[false]"), log);
    }
}
