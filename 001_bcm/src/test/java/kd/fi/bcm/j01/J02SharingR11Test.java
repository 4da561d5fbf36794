package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.NewSharingTree;

/** J2 sharing page: nothing is shared below a member that is never shared. A class of its own, as J02SharingR9Test (j01r9/parentref.json). */
class J02SharingR11Test {
    @Test
    void j02NothingIsSharedBelowAMemberThatIsNeverShared() throws Exception {
        // the page as J02SharingR10Test opens it; left rows: Account, BS, PL, CF, ...; CF (3) picked, the right tree's Cash (never shared, 4) focused
        String data = J01Data.copyWithExtra("/j01r9/parentref.json");
        String out = Launcher.run(data, "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:memberentity=\"bcm_accountmembertree\"",
                "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"", "select:treeentryentity=3",
                "expand:treeright=" + J01Data.id("bcm_accountmembertree", "BS"), "expand:treeright=" + J01Data.id("bcm_accountmembertree", "R1003"),
                "nodeclick:treeright=" + J01Data.id("bcm_accountmembertree", "Cash"), "click:btngo", "click:bar_add");
        assertTrue(out.contains("showTipNotification: 存储类型为不共享，不可新增共享成员。\n"), out);
        // nothing waits to be saved
        assertTrue(out.endsWith("showTipNotification: 当前没有未保存数据。\n"), out);
    }
}
