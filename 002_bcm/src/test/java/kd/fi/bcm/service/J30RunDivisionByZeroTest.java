/*
 * Builds a run script on J30C that sets O1's CNY IRpt cell to its Rpt value divided by zero. It
 * then checks that the run clears the target instead of throwing and leaves the source untouched.
 * The cell helpers of J30ConvertTest seed and read the cube.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;

/** J30: the engine's run built-in on a cell whose expression divides by zero (data j30/J30_convert). */
class J30RunDivisionByZeroTest {

    @Test
    void aDivisionByZeroClearsTheTargetCellInsteadOfFailingTheRun() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3030000000001", J29Store.data("j30", "J30_convert"));
        // Seeds Rpt with 1000 and IRpt with 5, so a cleared IRpt reads as null rather than keeping
        // a leftover value.
        J30ConvertTest.cell("CNY", "Rpt", "1000");
        J30ConvertTest.cell("CNY", "IRpt", "5");
        RunScriptBuilder run = new RunScriptBuilder("J30C");
        // The expression is assembled in order: the target member, the equals sign, the right-hand
        // text and then the end marker. The scope calls after it limit the run to entity O1 and
        // currency CNY.
        run.appendV(new PairList<String, String>().addPair("Process", "IRpt"));
        run.appendEqualSign();
        run.appendStr("v('BP@Rpt')/0");
        run.endRunExpress();
        run.addDimensionScope("Entity", "O1");
        run.addDimensionScope("Currency", "CNY");
        run.runScript(false);
        assertNull(J30ConvertTest.value("CNY", "IRpt"));
        assertEquals("1000", J30ConvertTest.value("CNY", "Rpt"));
    }
}
