/*
 * Checks the internal formula registry in FormulaConfig against the definitions that
 * ResourcesLoaderUtil loads. Each listed formula must be internal, must resolve to a definition
 * whose number is its own upper-cased, and must sit in a catalog the config lists.
 */
package kd.fi.bcm.business.formula.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.util.ResourcesLoaderUtil;

class FormulaConfigTest {

    @Test
    void everyListedFormulaIsInternalAndHasItsDefinition() {
        FormulaConfig config = FormulaConfig.getInstance();
        assertTrue(config.getFormulaNumberSet().containsAll(java.util.Arrays.asList("v", "newrptinfo", "getinvper")));
        for (Map<String, String> formula : config.getFormulaList()) {
            assertTrue(config.isInternalFormula(formula.get("number")));
            // The lookup passes the stored number, but the definition reports that number in upper
            // case.
            assertEquals(formula.get("number").toUpperCase(), ResourcesLoaderUtil.getFormulaByNumber(formula.get("number")).getNumber());
            assertTrue(config.getCatalogList().stream().anyMatch(c -> c.get("number").equals(formula.get("catalog"))), formula.get("number"));
        }
        assertEquals(3, ResourcesLoaderUtil.getFormulaByNumber("NEWRPTINFO").getParam().size());
        assertFalse(config.isInternalFormula("ACCT"));
    }
}
