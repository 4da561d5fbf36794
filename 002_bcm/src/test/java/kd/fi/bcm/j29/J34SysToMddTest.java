/*
 * Hands an audited bill to buildAdjustWithMap with and without the isSysToMDD flag in the context,
 * and under a closed entry period or a submitted merge flow. Each case checks the answer and the
 * stored statuses of ADJ900. build sets up the J34R store with one optional section, marks the
 * bill audited, fills every row's defaults and runs the service. stored reads the statuses back.
 */
package kd.fi.bcm.j29;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J34: AdjustMsService.buildAdjustWithMap of a bill the consolidation system hands in already audited (context isSysToMDD), on
 * the J34R model of j29/J34R_model.json and the bill of j29/J34_newbill.json (its rows in the default currency).
 */
class J34SysToMddTest {

    /**
     * Has no closing brace: each call appends either "}" or ",\"isSysToMDD\":true}" to close it.
     */
    private static final String CTX = "{\"model\":3470000000001,\"scenario\":3470000000141,\"year\":3470000000121,\"period\":3470000000131";

    /** The bill, audited (status 3), its rows each of the bill's scenario, year, period and currency, built under the context. */
    private static JSONObject build(String ctx, String add) throws Exception {
        // J29SectionStore skips a null add, so build(ctx, null) uses the model store alone.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29SectionStore.data("/j29/J34R_model.json", add));
        JSONArray bill = JSON.parseArray(J29SectionStore.read("/j29/J34_newbill.json"));
        // Status "3" is the audited status the service is asked to store directly.
        bill.getJSONObject(0).put("status", "3");
        bill.getJSONObject(0).getJSONArray("adjustDatas").forEach(r -> ((JSONObject) r).fluentPut("isdefaultcurrency", true).fluentPut("scenario", 3470000000141L)
                .fluentPut("year", 3470000000121L).fluentPut("period", 3470000000131L).fluentPut("currency", 3470000000151L));
        return JSON.parseObject(Launcher.run("service", "AdjustMsService", "buildAdjustWithMap", ctx, bill.toJSONString()));
    }

    private static String stored() {
        return QueryServiceHelper.query("bcm_rptadjust", "status", new QFilter("number", "=", "ADJ900").toArray()).stream()
                .map(d -> d.getString("status")).collect(java.util.stream.Collectors.toList()).toString();
    }

    @Test
    void anAuditedBillIsSavedAuditedOnlyWhenTheConsolidationSystemHandsItIn() throws Exception {
        // Without the flag the audited bill is refused and nothing is stored.
        JSONObject out = build(CTX + "}", null);
        assertEquals("false [\"ADJ900:不可直接审核入库\"]", out.getBoolean("success") + " " + out.getJSONArray("errorMsg").toJSONString());
        assertEquals("[]", stored());
        // With the flag the same bill is saved and keeps status 3.
        out = build(CTX + ",\"isSysToMDD\":true}", null);
        assertEquals("true ADJ900", out.getBoolean("success") + " " + out.getJSONArray("billList").getJSONObject(0).getString("number"));
        assertEquals("[3]", stored());
    }

    @Test
    void theSystemsBillIsRefusedWhenItsOrgsEntryPeriodIsClosed() throws Exception {
        // j29/J34_closed: CM012 (period control) on, O1's adjustment entries of M_M01 closed (entrystatus B)
        JSONObject out = build(CTX + ",\"isSysToMDD\":true}", "J34_closed");
        // The period check refuses the bill even though the system hands it in, and nothing is
        // stored.
        assertEquals("false [\"ADJ900:当前[O1]组织调整分录期间已关闭或未开启，无法进行操作。\"]", out.getBoolean("success") + " "
                + out.getJSONArray("errorMsg").toJSONString());
        assertEquals("[]", stored());
    }

    @Test
    void theSystemsBillIsRefusedWhenItsOrgsMergeFlowIsSubmitted() throws Exception {
        // j29/J34_flow: O1's CNY merge flow of M_M01 submitted (C); the root's currency CNY too, so the flow of its parent's
        // currency, which a RAdj bill asks for, is that same record
        JSONObject out = build(CTX + ",\"isSysToMDD\":true}", "J34_flow");
        // Refused because the flow record is submitted rather than in process; nothing is stored.
        assertEquals("false [\"ADJ900:[O1[O1]]在智能合并中对应的状态不是处理中，无法进行审核以及审核后的打回操作。\"]", out.getBoolean("success") + " "
                + out.getJSONArray("errorMsg").toJSONString());
        assertEquals("[]", stored());
    }
}
