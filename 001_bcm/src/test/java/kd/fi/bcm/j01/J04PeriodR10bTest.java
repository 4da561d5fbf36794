package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J4 period page for a user who manages no model (round 10's can't): orgs the user has no member permission on are left out of the tree. */
class J04PeriodR10bTest {
    @Test
    void j04AnOrgTheUserMayNotSeeIsLeftOutOfThePeriodTree() throws Exception {
        // j01r10/noperm.json: model 7101's administrator is another user; user 1 holds no permission (3) on E01
        String out = J04PeriodR10Test.rootPage(J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r10/noperm.json"), "show:treeentryentity");
        String rows = out.substring(out.lastIndexOf("show: treeentryentity = "));
        // without it the root's tree holds RateEntity and E01 (J04PeriodR10Test)
        assertTrue(rows.contains("number=RateEntity") && !rows.contains("number=E01"), rows);
    }
}
