package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.NewSharingTree;

/** J2: the sharing page's right search finds a member below the loaded levels and focuses it, empty text is refused;
 * a dimension without a root member offers nothing to share under. */
class J02SharingR12Test {
    @Test
    void theRightSearchOpensTheFoundMembersParents() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:opType=\"new\"", "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"",
                "param:memberentity=\"bcm_accountmembertree\"", "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"",
                "search:searchapright=", "search:searchapright=r3044", "tree:treeright");
        assertTrue(out.contains("showTipNotification: 请输入编码或名称后按回车键。\n"), out);
        long r3044 = J01Data.id("bcm_accountmembertree", "R3044");
        assertTrue(out.contains("pageCache.put: rightFocusNodeId = " + r3044 + "\n"), out);
        String tree = out.substring(out.lastIndexOf("tree: treeright"));
        assertTrue(tree.contains(J01Data.id("bcm_accountmembertree", "CF") + " CF ") && tree.contains(r3044 + " R3044 ") && tree.endsWith("focus=" + r3044 + "\n"), tree);
    }

    @Test
    void aDimensionWithoutARootOffersNothingToShareUnder() throws Exception {
        // j01r12/emptydim.json: a user-defined dimension with no member
        String out = Launcher.run(J01Data.copyWithExtra("/j01r12/emptydim.json"), "form", "bcm_sharinglist", NewSharingTree.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:opType=\"new\"", "param:dimensionId=\"9601\"", "param:memberentity=\"bcm_userdefinedmembertree\"",
                "param:dimensionname=\"自定义1\"", "param:dimensionnumber=\"Custom1\"");
        assertTrue(out.endsWith("showTipNotification: 缺少根节点进行新增共享。\n"), out);
    }
}
