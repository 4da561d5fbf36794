/*
 * Opens the float parameter mapping list on model 4's data with an empty formula-to-parameter map.
 * The only logged call must be the tip that no formula needs its mapping set.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.FormulaParamMapPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26: the float parameter mapping list where no formula with float parameters is registered (j26/model4.json; a JVM of its own, as
 *  the registered formulas are held for the run). */
class J26FormulaParamNoneTest {

    @Test
    void noRegisteredFormulaWithFloatParametersIsTipped() throws Exception {
        assertEquals("showTipNotification: 暂无需要配置映射的公式。\n", J26Data.form("bcm_formulaparammap", FormulaParamMapPlugin.class,
                J26Data.copy("j26/model4.json"), "param:model=4", "param:formula2param={}"));
    }
}
