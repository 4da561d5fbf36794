/*
 * Removes the exchange rate table from a copied realtime-ext store and runs the real-time
 * conversion handler for E02. The standard conversion must still start, no extended-model message
 * may appear, and E02 must be reported successful. The extended data table must still hold only
 * its single source row.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J16: the real-time conversion job's extended-model step skipped without a rate (own JVM: rates are cached). */
class J16RealTimeExtRateTest {

    /** The same run with no CNY->USD rate stored (ConvertUtil.checkFromReportAndNoExchange): the extended step is not run, E02 succeeds, nothing converted. */
    @Test
    void noRateSkipsTheExtendedStep() throws Exception {
        Path data = J13Data.copy("realtime-ext.json");
        JSONObject records = J13Data.read(data);
        // Dropping the whole bcm_exchagerate key leaves no CNY to USD rate for the run to find.
        records.remove("bcm_exchagerate");
        // Written back as UTF-8 before the launcher reads the file.
        Files.write(data, records.toJSONString().getBytes(StandardCharsets.UTF_8));
        SimpleItem model = new SimpleItem(11001L, "M16C");
        SimpleItem scenario = new SimpleItem(11201L, "FY");
        SimpleItem year = new SimpleItem(11301L, "FY2026");
        SimpleItem period = new SimpleItem(11401L, "M12");
        FixedItem item = FixedItem.newOne(model, scenario, year, period);
        item.setOrgList(Collections.singletonList(new SimpleItem(11503L, "E02")));
        ExecuteContext ctx = new ExecuteContext(model, null, year, period, scenario, false);
        String out = Launcher.run("task", "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobConvertHandler", "data:" + data,
                "fixedItem=\"" + ObjectSerialUtil.toByteSerialized(item) + "\"", "executeContext=\"" + ObjectSerialUtil.toByteSerialized(ctx) + "\"");
        // The standard step still starts, so the missing rate stops only the extended step, not
        // the organisation.
        assertTrue(out.contains("progress: 0 组织 E02 开始执行标准折算\n"), out);
        // No text with the extended-model wording may appear at all, neither its progress line nor
        // an error.
        assertFalse(out.contains("拓展维数据模型折算"), out);
        assertTrue(out.contains("customdata: {failOrgList=[], error={}, successOrgList=[E02], success=true}"), out);
        // One row, the 100 CNY source, means no USD row was written.
        assertEquals(1, J13Data.read(data).getJSONArray("bcm_extenddata").size());
    }
}
