package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J4 period page: an org whose only child ended before the period shows no children when expanded. */
class J04PeriodR11Test {
    @Test
    void j04AnOrgWhoseChildrenEndedBeforeThePeriodShowsNoneWhenExpanded() throws Exception {
        // j01r11/endedchild.json: E02 below E01 (j01r4/orgs.json, row 2), its business change record ended in 2025; January 2026 chosen
        String out = J04PeriodR10Test.rootPage(J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r11/endedchild.json"), "expand:treeentryentity=2",
                "show:treeentryentity");
        assertTrue(out.contains("showTipNotification: 当前财年期间下，没有有效的下级组织节点。\n"), out);
        assertTrue(!out.substring(out.lastIndexOf("show: treeentryentity = ")).contains("number=E02"), out);
    }
}
