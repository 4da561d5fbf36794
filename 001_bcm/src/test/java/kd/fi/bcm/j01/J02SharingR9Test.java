package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.NewSharingTree;

/** J2 sharing page rules first driven in round 9: no share of a member stored as not shared, below itself, under a target holding it, or twice.
 * A class of its own: its data declares an account's parent a reference, taken only in a JVM where no earlier run typed it. */
class J02SharingR9Test {
    @Test
    void j02AMemberIsNotSharedWhenNotShareableBelowItselfUnderATargetHoldingItOrTwice() throws Exception {
        // the sharing page as J02SharingR7Test opens it; left rows: Account, BS, PL, CF, Rate; BS and R1003 expanded: Account, BS, R1003, Cash, AR,
        // R1038, PL, CF, Rate; j01r9/parentref.json: an account's parent a reference, as the host's metadata types it (its number read through it)
        String data = J01Data.copyWithExtra("/j01r9/parentref.json");
        long pl = J01Data.id("bcm_accountmembertree", "PL");
        long bs = J01Data.id("bcm_accountmembertree", "BS");
        String out = Launcher.run(data, "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:memberentity=\"bcm_accountmembertree\"",
                "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"", "expand:treeentryentity=1", "expand:treeentryentity=2",
                "select:treeentryentity=3", "nodeclick:treeright=" + pl, "click:btngo", "select:treeentryentity=6", "expand:treeright=" + pl,
                "nodeclick:treeright=" + J01Data.id("bcm_accountmembertree", "R2002"), "click:btngo", "select:treeentryentity=7",
                "nodeclick:treeright=" + J01Data.id("bcm_accountmembertree", "Account"), "click:btngo", "nodeclick:treeright=" + bs, "click:btngo", "click:btngo",
                "click:bar_add");
        // Cash is stored as not shared (4); PL is not shared below its own R2002
        assertTrue(out.contains("showTipNotification: 存储类型“不共享”的成员不能被共享。\n"), out);
        assertTrue(out.contains("showTipNotification: 存在相互共享或循环共享,不可共享成为下级成员。\n"), out);
        assertTrue(out.contains("showTipNotification: 在目标节点下已经存在相同编码的成员，不能共享。\n"), out);
        assertTrue(out.endsWith("showTipNotification: 不能重复共享。\nshowSuccessNotification: 操作成功。\n"), out);
        // CF stands once under BS, as a share (3), and so do its three children under it
        JSONArray accounts = J01Data.store(data).getJSONArray("bcm_accountmembertree");
        assertEquals(4, accounts.stream().map(JSONObject.class::cast).filter(m -> "3".equals(m.getString("storagetype"))).count());
        assertTrue(accounts.toString().contains("\"longnumber\":\"Account!BS!CF\""), out);
    }
}
