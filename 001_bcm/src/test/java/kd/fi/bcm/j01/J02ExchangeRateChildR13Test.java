package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J02: a rate account under ExchangeRate (its parent stored as a bare id) takes no member below it (AccountMemberUtil.allowAddNew). */
class J02ExchangeRateChildR13Test {
    @Test
    void noMemberIsAddedBelowARateAccount() throws Exception {
        // j01r13/exchangerate.json: ExchangeRate and its UserdefinedRate1, row 6 of the account tree once ExchangeRate (row 5) is expanded
        String out = J02MembersR11Test.dimensionPage(J01Data.copyWithExtra("/j01r13/exchangerate.json"), "expand:treeentryentity=5",
                "select:treeentryentity=6", "item:baritemaddsub");
        assertTrue(out.endsWith("showTipNotification: 当前维度成员不可新增下级。\n"), out);
    }
}
