/*
 * Opens the DI scheme edit form on scheme 32 of model 1 and types 2 into the flow parameter of
 * entry row 3, the Currency row preset to 4. The test expects a tip that flow parameter numbers
 * may not repeat, and expects 4 to be written back.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DISchemeEditPlugin;

/** J26: a DI scheme's flow parameters (j26/dischemes.json: DI02 with the preset Entity, Year, Period, Currency rows 1 to 4). */
class J26FlowParamTest {

    @Test
    void aFlowParameterNumberAnotherRowHoldsIsTippedAndTakenBack() throws Exception {
        // Row 3 is the fourth row because entry indexes count from zero. Since Year already holds
        // 2, the typed value duplicates another row.
        String out = J26Data.form("bcm_discheme", DISchemeEditPlugin.class, J26Data.copy("j26/dischemes.json"), "param:scheme=32",
                "param:KEY_MODEL_ID=1", "field:entryentity.flowparam=int", "field:entryentity.seq=int", "set:entryentity.flowparam[3]=2",
                "show:entryentity");
        // Currency's 4 typed as Year's 2: tipped, 4 written back
        assertTrue(out.contains("setValue: flowparam[3] = 2\nshowTipNotification: 流程参数序号不可存在相同值。\nsetValue: flowparam[3] = 4\n"), out);
        // The shown entry still ends with flowparam=4 on the Currency row, so the reverted value
        // reached the model and not only the call log.
        assertTrue(out.contains("paramname=Currency, canbenull=1, issyspreset=0, srcparamnumber=, defaultvalue=, flowparam=4}]\n"), out);
    }
}
