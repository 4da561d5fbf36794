package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** J13: the offset draft (round 7). */
class J13OffsetSheetsR7Test {

    /** btn_tempsave: a half-typed entry (a debit without its credit) is kept as a draft (status 0, 暂存) with its row, once the client answers with its sheet. */
    @Test
    void halfTypedEntryIsKeptAsATemporaryDraft() throws Exception {
        Path data = J13OffsetSheetsTest.model1001();
        String out = J13OffsetSheetsTest.offsetDraft(data, "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":3,\"v\":\"E02\"},{\"r\":1,\"c\":4,\"v\":\"1001\"},{\"r\":1,\"c\":9,\"v\":100}]}",
                "item:btn_tempsave", "invoke:actionTempSave={}");
        assertTrue(out.contains("adjustreport.getSpreadJson[{callback=invokeAction, invokemethod=actionTempSave}]\n") && out.endsWith("showSuccessNotification: 暂存成功。\n"), out);
        JSONObject store = J08Data.read(data);
        JSONObject draft = store.getJSONArray("bcm_rptadjust").getJSONObject(0);
        assertEquals("ADJ01/0", draft.getString("number") + "/" + draft.getString("status"));
        JSONArray rows = store.getJSONArray("bcm_rptadjustdata");
        assertEquals(1, rows.size());
        JSONObject row = rows.getJSONObject(0);
        assertEquals(draft.getLongValue("id") + "/1502/1901/100/0", row.getString("adjust") + "/" + row.getString("entity") + "/" + row.getString("account")
                + "/" + row.getBigDecimal("debit").intValue() + "/" + row.getBigDecimal("credit").intValue());
    }
}
