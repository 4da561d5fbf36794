/*
 * Runs the real-time conversion handler twice on the same copied realtime-ext data for
 * organisation E02, and checks after each run that the extended-model step ran and E02 succeeded.
 * Afterwards the extended data table is read back and filtered to USD rows: exactly one must
 * remain, holding the converted amount and the members of the run.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J16: the real-time conversion job (RealTimeJobConvertHandler) converting an extended data model too. */
class J16RealTimeExtConvertTest {

    /**
     * E02 (CNY) under G01 (USD), extended model EXT1 (group G1, field amount) converting, rate 0.15 at period end, a base formula with no
     * convert audit trail (flat transfer): run twice, the IRpt row of 100 CNY is converted to one row of 15 USD with the period's year,
     * period and scenario (ExtConvertServiceHelper.generateExtConvertData set their arrays, so a rerun's delete missed the first rows; mended).
     */
    @Test
    void extendedModelRowConvertedAndReplacedOnRerun() throws Exception {
        Path data = J13Data.copy("realtime-ext.json");
        SimpleItem model = new SimpleItem(11001L, "M16C");
        SimpleItem scenario = new SimpleItem(11201L, "FY");
        SimpleItem year = new SimpleItem(11301L, "FY2026");
        SimpleItem period = new SimpleItem(11401L, "M12");
        FixedItem item = FixedItem.newOne(model, scenario, year, period);
        item.setOrgList(Collections.singletonList(new SimpleItem(11503L, "E02")));
        ExecuteContext ctx = new ExecuteContext(model, null, year, period, scenario, false);
        // The second run is the point of the loop: if the first run's converted row were left in
        // place, two USD rows would remain and the size check would fail.
        for (int i = 0; i < 2; i++) {
            String out = Launcher.run("task", "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobConvertHandler", "data:" + data,
                    "fixedItem=\"" + ObjectSerialUtil.toByteSerialized(item) + "\"", "executeContext=\"" + ObjectSerialUtil.toByteSerialized(ctx) + "\"");
            // The extended-model progress message for E02 must appear on every run, so the step
            // was not skipped.
            assertTrue(out.contains("progress: 0 组织 E02 正在执行拓展维数据模型折算\n"), out);
            assertTrue(out.contains("customdata: {failOrgList=[], error={}, successOrgList=[E02], success=true}"), out);
        }
        // The source row stays in CNY, so filtering on currency USD keeps only rows the conversion
        // wrote.
        List<JSONObject> usd = J13Data.read(data).getJSONArray("bcm_extenddata").stream().map(JSONObject.class::cast)
                .filter(r -> "USD".equals(r.getString("currency"))).collect(Collectors.toList());
        // The whole list is the failure message, so duplicate rows can be compared directly.
        assertEquals(1, usd.size(), usd.toString());
        JSONObject row = usd.get(0);
        // compareTo instead of equals, so a scale difference such as 15.00 against 15 still
        // passes; 100 CNY at 0.15 gives 15.
        assertEquals(0, row.getBigDecimal("numext1").compareTo(new java.math.BigDecimal("15")), row.toString());
        // The six members are joined with bars: year FY2026, period M12, scenario FY, process
        // IRpt, audit trail EntityInput, org E02; a missing member would show as the text null.
        assertEquals("FY2026|M12|FY|IRpt|EntityInput|E02", String.join("|", row.getString("year"), row.getString("period"), row.getString("scenario"),
                row.getString("process"), row.getString("audittrail"), row.getString("org")));
    }
}
