/*
 * Opens the float parameter mapping list for model 4, with org and acct of GLBAL already taken by
 * the calling page. The returned log is empty, which shows the page built no row and showed no
 * tip.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.FormulaParamMapPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26: the float parameter mapping list with every parameter of GLBAL mapped or taken (j26/formulas.json). */
class J26FormulaParamMapTest {

    @Test
    void parametersMappedOrTakenLeaveNoRow() throws Exception {
        // cur is mapped in the model; acct and org are taken on the calling page
        assertEquals("", J26Data.form("bcm_formulaparammap", FormulaParamMapPlugin.class, J26Data.copy("j26/formulas.json"), "param:model=4",
                "param:formula2param={\"GLBAL\":[\"org\",\"acct\"]}"));
    }
}
