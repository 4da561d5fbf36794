package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelEdit;

/** J1 model action first driven in round 9: a start year moved back on a model whose fiscal year begins in the previous calendar year moves the orgs' first change
 * records and the first template versions to the new first month. A class of its own: j01r4/years.json declares the year tree's parent a reference, taken only
 * in a JVM where no earlier run typed it (as J01ModelStartYearTest). */
class J01ModelR9Test {
    @Test
    void j01AnEarlierStartYearOfAYearBegunTheYearBeforeDatesTheFirstRecordsAndTemplatesFromItsFirstMonth() throws Exception {
        // j01r4/years.json as J01ModelStartYearTest takes it; j01r9/pre.json: the year begins in April of the year before (type 0, month 4),
        // org 9801 of the model with its first change record (seq 1) and a later one (seq 2)
        String data = J01Data.copyWithExtra("/j01r4/years.json", "/j01r9/pre.json");
        String out = Launcher.run(data, "form", "bcm_model", ModelEdit.class.getName(), "pk:7101", "field:startfy=text", "field:beginperiod=text",
                "set:startfy=26", "click:btn_edit");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // index 26 is FY2022, which began in April 2021
        JSONObject store = J01Data.store(data);
        JSONArray records = store.getJSONArray("bcm_entitybizrecord");
        assertEquals("2021-04-01 00:00:00 2025-01-01 00:00:00", records.getJSONObject(0).getString("effdate") + " " + records.getJSONObject(1).getString("effdate"));
        assertTrue(store.getJSONArray("bcm_templateentity").stream().allMatch(t -> "2021-04-01 00:00:00".equals(((JSONObject) t).getString("effectivedate"))), out);
    }
}
