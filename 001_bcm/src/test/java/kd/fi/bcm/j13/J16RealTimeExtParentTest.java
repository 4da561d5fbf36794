/*
 * Runs the real-time conversion handler once for parent organisation G01 over a copied
 * realtime-ext-parent file. It then folds every extended data row into a sorted map keyed by
 * organisation, currency and process. The expected map shows that only E02's CNY row gained a USD
 * counterpart, while E03 and E04 keep their single rows.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J16: the real-time conversion job (RealTimeJobConvertHandler) converting an extended data model under a parent organisation. */
class J16RealTimeExtParentTest {

    /**
     * G01 (CNY, a parent) under G00 (USD), its group taking part in merge: converting G01 converts the extended rows of its leaves
     * (ExtConvertServiceHelper.getAllOrgNums): E02 (CNY) 100 -> 15 USD; E03 already in USD and E04 (not merged under G01) are left.
     */
    @Test
    void parentConvertsItsMergedLeavesOfAnotherCurrency() throws Exception {
        Path data = J13Data.copy("realtime-ext-parent.json");
        SimpleItem model = new SimpleItem(11001L, "M16C");
        SimpleItem scenario = new SimpleItem(11201L, "FY");
        SimpleItem year = new SimpleItem(11301L, "FY2026");
        SimpleItem period = new SimpleItem(11401L, "M12");
        FixedItem item = FixedItem.newOne(model, scenario, year, period);
        // Only the parent is listed; the leaves are reached by the conversion itself, not through
        // this list.
        item.setOrgList(Collections.singletonList(new SimpleItem(11502L, "G01")));
        ExecuteContext ctx = new ExecuteContext(model, null, year, period, scenario, false);
        String out = Launcher.run("task", "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobConvertHandler", "data:" + data,
                "fixedItem=\"" + ObjectSerialUtil.toByteSerialized(item) + "\"", "executeContext=\"" + ObjectSerialUtil.toByteSerialized(ctx) + "\"");
        assertTrue(out.contains("progress: 0 组织 G01 正在执行拓展维数据模型折算\n"), out);
        assertTrue(out.contains("customdata: {failOrgList=[], error={}, successOrgList=[G01], success=true}"), out);
        // A TreeMap sorts the keys, so the map's string form is stable and one assertEquals can
        // compare it.
        Map<String, String> rows = new TreeMap<>();
        for (Object o : J13Data.read(data).getJSONArray("bcm_extenddata")) {
            JSONObject r = (JSONObject) o;
            // Rows sharing a key are joined with a plus, so a duplicated converted row would show
            // as 15+15 instead of 15; stripTrailingZeros with toPlainString turns 15.00 into 15
            // and leaves 100 as 100 rather than 1E+2.
            rows.merge(r.getString("org") + " " + r.getString("currency") + " " + r.getString("process"),
                    r.getBigDecimal("numext1").stripTrailingZeros().toPlainString(), (a, b) -> a + "+" + b);
        }
        // E02's 100 CNY at 0.15 gives its 15 USD row; E03's 50 was already in USD and E04's 200
        // stays CNY only, so no other USD row appears.
        assertEquals("{E02 CNY IRpt=100, E02 USD IRpt=15, E03 USD IRpt=50, E04 CNY IRpt=200}", rows.toString());
    }
}
