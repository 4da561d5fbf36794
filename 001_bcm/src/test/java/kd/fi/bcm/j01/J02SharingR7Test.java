package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.NewSharingTree;

/** J2 sharing page action first driven in round 7: the left search's arrows step through the hits and stop at both ends. */
class J02SharingR7Test {
    @Test
    void j02TheSearchArrowsStepThroughTheHitsAndStopAtBothEnds() throws Exception {
        // "r30" finds R3003, R3044, R3066; the parameters as J02DimensionR6Test opens the page
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_sharinglist", NewSharingTree.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:opType=\"new\"", "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Account") + "\"",
                "param:memberentity=\"bcm_accountmembertree\"", "param:dimensionname=\"科目\"", "param:dimensionnumber=\"Account\"",
                "click:vectorap1", "search:searchapleft=r30", "click:vectorap", "click:vectorap1", "click:vectorap1", "click:vectorap1");
        assertTrue(out.contains("showTipNotification: 请先输入需要搜索的内容后按回车键。\n"), out);
        assertTrue(out.contains("pageCache.put: lrowlist = [" + J01Data.id("bcm_accountmembertree", "R3003") + ","
                + J01Data.id("bcm_accountmembertree", "R3044") + "," + J01Data.id("bcm_accountmembertree", "R3066") + "]\npageCache.put: lfocus = 0\n"), out);
        assertTrue(out.contains("showTipNotification: 当前选中的是第一条内容。\npageCache.put: lfocus = 1\n"), out);
        assertTrue(out.contains("pageCache.put: lfocus = 2\n"), out);
        assertTrue(out.endsWith("showTipNotification: 当前选中的是最后一条内容。\n"), out);
    }
}
