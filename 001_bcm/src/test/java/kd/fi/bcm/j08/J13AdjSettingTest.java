/*
 * Checks the filter the adjustment-setting form puts on its process picker, using the model data
 * that J13OffsetSheetsTest builds.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J13 AdjSettingEditPlugin: the adjustment setting AT01_0001 of template AT01 (J13OffsetSheetsTest's model). */
class J13AdjSettingTest {

    /** The setting's process list offers only the elimination (EJE and below) and adjustment processes of the model. */
    @Test
    void processListOffersOnlyEliminationAndAdjustmentProcesses() throws Exception {
        // Opens setting 6101 of template 6001 in model 1001 and asks for the F7 list of the
        // process field.
        String out = Launcher.run("form", "bcm_adjsetting", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingEditPlugin",
                "data:" + J13OffsetSheetsTest.model1001(), "app:bcm", "param:KEY_MODEL_ID=\"1001\"", "param:templateid=\"6001\"",
                "param:templatenumber=AT01", "pk:6101", "f7:process");
        // The picker's filter is printed in square brackets at the end of the transcript, so
        // endsWith pins the whole condition.
        assertTrue(out.endsWith(" [model = 1001, longnumber like %!EJE!% or (number in [EJE, ADJ, CADJ, CCADJ])]\n"), out);
    }
}
