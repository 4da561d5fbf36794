/*
 * Uses the dimension guide's variable tab to add two variables to one node under value option 2,
 * then checks the notices and the value sent back to the caller.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DataSetDimGuidePlugin;

/** J19: the dimension guide refuses the "$All" variable under a year offset, and takes "$Cur" with it. */
class J19GuideAllRangeTest {

    @Test
    void allMembersCannotTakeAYearOffset() throws Exception {
        // Variables 20 and 30 are added one after the other: the first is refused and the
        // expression is cleared, then the second gives FY.{$Cur+2}, which is the value returned on
        // btnok.
        String out = Launcher.run("form", "fidm_dataset_dim_guide", DataSetDimGuidePlugin.class.getName(), J17Data.copy("/j19/disclosure.json"), "app:fidm",
                "param:modelId=100", "init:viewcombo=\"self\"", "nodeclick:treeviewap=3000000001002", "tabselect:tabap=variabletab", "set:valuecombo=2",
                "focus:variabletreeap=20", "click:addoneb", "focus:variabletreeap=30", "click:addoneb", "click:btnok");
        assertTrue(out.contains("pageCache.put: curtab = variabletab\nshowTipNotification: $All不符合公式规范,请检查。\nsetValue: dimexpresssion = \n"), out);
        assertTrue(out.endsWith("setValue: dimexpresssion = FY.{$Cur+2}\nreturnDataToParent: FY.{$Cur+2}\n"), out);
    }
}
