package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.NewSharingTree;

/** J2 sharing page rules first driven in round 10: a share needs a member picked, a target not itself a share, and members of one parent.
 * A class of its own, as J02SharingR9Test (j01r9/parentref.json types an account's parent a reference). */
class J02SharingR10Test {
    @Test
    void j02AShareNeedsAMemberATargetThatIsNoShareAndMembersOfOneParent() throws Exception {
        // the page as J02SharingR9Test opens it, its right tree focused on the root; left rows after BS and R1003 expanded: Account, BS, R1003, Cash, AR, R1038, PL, CF, Rate;
        // j01r10/sharedar.json: AR shared (8851) under R1038
        String data = J01Data.copyWithExtra("/j01r9/parentref.json", "/j01r10/sharedar.json");
        String out = Launcher.run(data, "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:memberentity=\"bcm_accountmembertree\"",
                "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"", "click:btngo", "expand:treeentryentity=1", "expand:treeentryentity=2",
                "select:treeentryentity=7", "expand:treeright=" + J01Data.id("bcm_accountmembertree", "BS"),
                "expand:treeright=" + J01Data.id("bcm_accountmembertree", "R1038"), "nodeclick:treeright=8851", "click:btngo",
                "select:treeentryentity=5,7", "nodeclick:treeright=" + J01Data.id("bcm_accountmembertree", "PL"), "click:btngo");
        assertTrue(out.contains("showTipNotification: 请选择需要共享的维度成员。\n"), out);
        assertTrue(out.contains("showTipNotification: 共享节点下级不允许新增共享。\n"), out);
        assertTrue(out.endsWith("showTipNotification: 批量共享仅支持同一父级下的成员进行操作。\n"), out);
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_accountmembertree").stream().map(JSONObject.class::cast)
                .filter(m -> "3".equals(m.getString("storagetype"))).count());
    }
}
