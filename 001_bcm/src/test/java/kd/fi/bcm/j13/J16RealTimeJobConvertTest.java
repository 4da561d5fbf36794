/*
 * Runs the real-time conversion handler for E01 on a copied realtimeconvert file and checks two
 * results. The printed custom data must report E01 as the only success, and the first
 * merge-progress row must point to that organisation with task type 4.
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

/** J16: the real-time conversion job, run per organisation with the serialized FixedItem and ExecuteContext RealTimeJobHelper hands it. */
class J16RealTimeJobConvertTest {

    @Test
    void eachOrganisationIsConverted() throws Exception {
        Path data = J13Data.copy("realtimeconvert.json");
        SimpleItem model = new SimpleItem(11001L, "M16C");
        SimpleItem scenario = new SimpleItem(11201L, "FY");
        SimpleItem year = new SimpleItem(11301L, "FY2026");
        SimpleItem period = new SimpleItem(11401L, "M12");
        FixedItem item = FixedItem.newOne(model, scenario, year, period);
        // Org id 11501 is base 10000 plus 1501, the same id the progress row must carry.
        item.setOrgList(Collections.singletonList(new SimpleItem(11501L, "E01")));
        ExecuteContext ctx = new ExecuteContext(model, null, year, period, scenario, false);
        String out = Launcher.run("task", "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobConvertHandler", "data:" + data,
                "fixedItem=\"" + ObjectSerialUtil.toByteSerialized(item) + "\"", "executeContext=\"" + ObjectSerialUtil.toByteSerialized(ctx) + "\"");
        assertTrue(out.contains("customdata: {failOrgList=[], error={}, successOrgList=[E01], success=true}"), out);
        // Only the first progress row is read; if the run wrote none, the lookup fails before any
        // assertion.
        JSONObject progress = J13Data.read(data).getJSONArray("bcm_mergeprogressentity").getJSONObject(0);
        assertEquals(11501L, progress.getLongValue("orgid"));
        // Read with getString, so a stored 4, whether text or number, compares equal to "4".
        assertEquals("4", progress.getString("tasktype"));
    }
}
