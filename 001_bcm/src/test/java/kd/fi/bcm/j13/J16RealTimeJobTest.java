/*
 * Drives the real-time calculation handler through one helper that builds the serialized FixedItem
 * and ExecuteContext from a data file's id base and model number. One test runs it on
 * realtime.json and checks the success report and the progress row. The other runs it on
 * realtime-nocurrency.json and checks that E01 is reported failed.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J16: the real-time calculation job, run per organisation as the merge control page hands it. */
class J16RealTimeJobTest {

    /** Ids of a data file are its base plus 1001 (model), 1201 (scenario), 1301 (year), 1401 (period), 1501 (org). */
    private static String run(Path data, String modelNumber, long base) throws Exception {
        // For base 10000 the model id is 11001 and the org id 11501; for base 20000 they are 21001
        // and 21501.
        SimpleItem model = new SimpleItem(base + 1001L, modelNumber);
        SimpleItem scenario = new SimpleItem(base + 1201L, "FY");
        SimpleItem year = new SimpleItem(base + 1301L, "FY2026");
        SimpleItem period = new SimpleItem(base + 1401L, "M12");
        FixedItem item = FixedItem.newOne(model, scenario, year, period);
        item.setOrgList(Collections.singletonList(new SimpleItem(base + 1501L, "E01")));
        ExecuteContext ctx = new ExecuteContext(model, null, year, period, scenario, false);
        // The arguments are the same as in the conversion tests; only the handler class differs.
        return Launcher.run("task", "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobCalculateHandler", "data:" + data,
                "fixedItem=\"" + ObjectSerialUtil.toByteSerialized(item) + "\"", "executeContext=\"" + ObjectSerialUtil.toByteSerialized(ctx) + "\"");
    }

    @Test
    void eachOrganisationIsCalculated() throws Exception {
        Path data = J13Data.copy("realtime.json");
        String out = run(data, "M16", 10000L);
        assertTrue(out.contains("customdata: {failOrgList=[], error={}, successOrgList=[E01], success=true}"), out);
        JSONObject progress = J13Data.read(data).getJSONArray("bcm_mergeprogressentity").getJSONObject(0);
        assertEquals(11501L, progress.getLongValue("orgid"));
        // The issue id equals the model id, 11001, in this run.
        assertEquals(11001L, progress.getLongValue("issueid"));
    }

    @Test
    void anOrganisationThatCannotBeSetUpIsReportedWithItsFailure() throws Exception {
        // Base 20000 with model M17 gives the ids that J16RealTimeConvertTest writes out by hand
        // for the same file.
        String out = run(J13Data.copy("realtime-nocurrency.json"), "M17", 20000L);
        // This is the same failure text the conversion handler reports for this file, so both jobs
        // report a setup failure alike.
        assertTrue(out.contains("customdata: {failOrgList=[E01], error={E01=组织[E01]执行时出现异常。 }, successOrgList=[], success=false}"), out);
    }
}
