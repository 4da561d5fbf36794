/*
 * Opens the dimension list on user-defined dimension 9601, switches it to table display and lists
 * the number and shielddim columns. The test then checks that U01's row, closing the transcript,
 * shows the rule text exactly as the export writes it.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;

/** J2: a user-defined member's shield rule shown in the member table as the export writes it, without a trailing comma. */
class J02ShieldRuleTest {
    @Test
    void theTableDisplayShowsAUserDefinedMembersShieldRule() throws Exception {
        // j01/shieldrule.json: member U01 of user-defined dimension Custom1 (9601) linked to the rule "BP,C"
        String out = Launcher.run(J01Data.copyWithExtra("/j01/shieldrule.json"), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "app:bcm", "nodeclick:treeviewap=9601", "item:showconfig",
                "closed:show_config_callback=\"show_table\"", "list@billlistapcom:number,shielddim");
        // The whole row is matched at the end, so a trailing comma after "C", or any further row,
        // would break the match.
        assertTrue(out.endsWith("row: {id=9605, number=U01, shielddim=BP,C, status=}\n"), out);
    }
}
