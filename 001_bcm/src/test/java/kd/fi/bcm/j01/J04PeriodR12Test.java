package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** J4: the root's data period closed for all orgs below it closes theirs, grandchildren too; one closed already is named in a tip. */
class J04PeriodR12Test {
    @Test
    void closingForAllOrgsBelowReachesTheGrandchildren() throws Exception {
        String data = J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r10/range.json");
        String out = J04PeriodR10Test.rootPage(data, "select:treeentryentity=0", "item:closedataperiod", "closed:bcm_rangeconfirm=int:3");
        // E01 (j01r10/range.json) was closed already
        assertTrue(out.contains("showTipNotification: 组织的数据期间已经关闭，不需要再关闭。\n"), out);
        java.util.Map<String, String> closed = new java.util.TreeMap<>();
        for (Object o : J01Data.store(data).getJSONArray("bcm_periodmanageentity")) {
            closed.put(((JSONObject) o).getString("orgnumber"), ((JSONObject) o).getString("datastatus"));
        }
        // RatePreset sits below RateEntity
        assertEquals("{E01=B, RateEntity=B, RatePreset=B}", closed.toString());
    }
}
