package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J4 period page: a data period already open is not opened again; a rate org gets no adjustment period. */
class J04PeriodR11bTest {
    @Test
    void j04ADataPeriodAlreadyOpenIsNotOpenedAgain() throws Exception {
        // j01r11/dataopen.json: E01's January record open (A); E01 (row 2) ticked and opened
        String data = J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r11/dataopen.json");
        String out = J04PeriodR10Test.rootPage(data, "select:treeentryentity=2", "item:opendataperiod");
        assertTrue(out.contains("showTipNotification: 组织的数据期间已经打开，不需要再打开。\n"), out);
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_periodmanageentity").size(), out);
    }

    @Test
    void j04ARateOrgGetsNoAdjustmentPeriod() throws Exception {
        // RateEntity (row 1, a rate org with a child) ticked, its adjustment period opened for itself alone (range 1)
        String data = J01Data.copyWithExtra("/j01r4/orgs.json");
        String out = J04PeriodR10Test.rootPage(data, "select:treeentryentity=1", "item:openadjustperiod", "closed:bcm_rangeconfirm=int:1");
        assertTrue(out.contains("showTipNotification: RateEntity 汇率组织不适用分录期间管理。\n"), out);
        assertNull(J01Data.store(data).getJSONArray("bcm_periodmanageentity"), out);
    }
}
