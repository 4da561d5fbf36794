/*
 * Pins two account rules. AccountCheckParser.analyAccounts expands a range of dotted accounts, and
 * ParseFormula.analyFunctionType gives a plain FormulaModel for an acct call with only two
 * arguments.
 */
package kd.fi.bcm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.business.model.formula.AccountCheckParser;
import kd.fi.bcm.business.model.formula.ParseFormula;

/** J30: the account rules that data collection rests on when it expands acct() formulas. */
class J30AcctRangeTest {

    @Test
    void aTwoDecimalAccountRangeKeepsItsLastAccount() {
        // The range 1.07 to 1.09 steps on the last decimal place and still ends with 1.09.
        assertEquals(Arrays.asList("1.07", "1.08", "1.09"), AccountCheckParser.analyAccounts("1.07", "1.09"));
    }

    @Test
    void aShortAcctCallFallsBackToTheFactoryModel() {
        assertTrue(ParseFormula.analyFunctionType("=acct(\"1001\",\"QC\")", new HashMap<>()) instanceof FormulaModel);
    }
}
