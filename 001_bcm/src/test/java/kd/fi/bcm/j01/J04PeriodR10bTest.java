package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J4 period page for a user who manages no model (round 10's can't): orgs the user has no member permission on are left out of the tree; a period never opened is not closed. */
class J04PeriodR10bTest {
    @Test
    void j04AnOrgTheUserMayNotSeeIsLeftOutOfThePeriodTree() throws Exception {
        // j01r10/noperm.json: model 7101's administrator is another user; user 1 holds no permission (3) on E01
        String out = J04PeriodR10Test.rootPage(J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r10/noperm.json"), "show:treeentryentity");
        String rows = out.substring(out.lastIndexOf("show: treeentryentity = "));
        // without it the root's tree holds RateEntity and E01 (J04PeriodR10Test)
        assertTrue(rows.contains("number=RateEntity") && !rows.contains("number=E01"), rows);
    }

    @Test
    void j04ADataPeriodNeverOpenedIsNotClosed() throws Exception {
        // j01r10/notopened.json: E01's January record not opened (C); E01 (row 2) ticked and closed
        String data = J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r10/notopened.json");
        String out = J04PeriodR10Test.rootPage(data, "select:treeentryentity=2", "item:closedataperiod");
        assertTrue(out.contains("showTipNotification: 组织的数据期间为未开启，不能直接关闭，如需关闭请先打开后再关闭。\n"), out);
        assertEquals("C", J01Data.store(data).getJSONArray("bcm_periodmanageentity").getJSONObject(0).getString("datastatus"), out);
    }
}
