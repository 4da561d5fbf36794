/*
 * Asks ModelOlapOperationPlugin for the same copy of accounts R1003 and R1038 from FY2026 to
 * FY2025 twice in a row and once more after wait:pool. MEMBER and pick build the coll: values the
 * closed steps feed back, while RUN and BUSY are the two log lines a copy request can end with.
 * The stored OLAP cells are checked at the end.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;

/** J1: the model's busy flag, held while a copy runs on the pool, is released when the run ends: a copy asked for after waiting runs. */
class J01OlapBusyTest {
    /**
     * One member entry: %d is the member id, %s its number, and the fill type is 10.
     */
    private static final String MEMBER = "{\"mid1\":%d,\"mnum1\":\"%s\",\"filltypevalue1\":10}";
    private static final String RUN = "showSuccessNotification: 方案已执行，执行情况请查看日志。\n";
    private static final String BUSY = "showTipNotification: 该体系正在进行多维库数据复制或者清除操作，要等其结束方可操作\n";

    /**
     * Wraps a single member entry in a one-element coll: list.
     */
    private static String pick(long id, String number) {
        return "coll:[" + String.format(MEMBER, id, number) + "]";
    }

    @Test
    void aCopyAskedForAfterTheRunningOneEndedRuns() throws Exception {
        // the copy of J01OlapCopyTest (accounts R1003, R1038 in place, FY2026 -> FY2025) asked for twice at once, then again after waiting for the pool
        String data = J01Data.copyWithExtra();
        // Either log passes: run, busy, run when the second click meets the held flag, or three
        // runs when the first copy has already ended; the last click must run because the pool was
        // waited for first.
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "set:model=7101",
                "closed:from_account=coll:[" + String.format(MEMBER, J01Data.id("bcm_accountmembertree", "R1003"), "R1003") + ","
                        + String.format(MEMBER, J01Data.id("bcm_accountmembertree", "R1038"), "R1038") + "]",
                "closed:from_Year=" + pick(J01Data.id("bcm_fymembertree", "FY2026"), "FY2026"),
                "closed:to_Year=" + pick(J01Data.id("bcm_fymembertree", "FY2025"), "FY2025"), "click:btn_copy", "click:btn_copy", "wait:pool", "click:btn_copy");
        // the second request finds the first run still holding the model (its usual outcome: the run holds it some 25-50 ms) unless that run has ended
        assertTrue(out.endsWith(RUN + BUSY + RUN) || out.endsWith(RUN + RUN + RUN), out);
        JSONArray cells = J01Data.store(data).getJSONObject("_olap").getJSONArray("M1");
        // Up to three copies still leave two cells, so the FY2025 cell is written over, not added
        // again.
        assertEquals(2, cells.size(), out);
        assertEquals("FY2025 R1003 100.5", cells.getJSONObject(1).getString("Year") + " " + cells.getJSONObject(1).getString("Account") + " "
                + cells.getJSONObject(1).getDoubleValue("FMONEY"));
    }
}
