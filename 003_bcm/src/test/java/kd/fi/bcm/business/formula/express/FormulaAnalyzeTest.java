/*
 * Exercises FormulaAnalyze on ACCT formulas: it fills empty organisation, year and period
 * arguments into the text, collects the functions of an expression, and copes with non-ACCT
 * functions, short ACCT calls and text that cannot be parsed.
 */
package kd.fi.bcm.business.formula.express;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

class FormulaAnalyzeTest {

    @Test
    void acctFormulaGetsMissingOrgYearAndPeriodFilled() {
        String filled = FormulaAnalyze.fillAcctTypeParam("ACCT(\"\",\"B1\",\"1001\",\"Y\",\"\",\"0\")+1", "ORG1", "2024", "3");
        // The empty first argument becomes ORG1, the empty fifth becomes the bare number 2024, and
        // the sixth, "0", is replaced by "3". The output puts a space after each comma.
        assertEquals("ACCT(\"ORG1\", \"B1\", \"1001\", \"Y\", 2024, \"3\")+1", filled);
    }

    @Test
    void functionsAreCollectedAndUnsupportedOnesRefused() throws Exception {
        List<FunctionExpr> funcs = FormulaAnalyze.analyticFun("ACCT(\"a\",\"b\",\"c\",\"d\",\"e\",\"f\")-SUM(1,2)");
        assertEquals(2, funcs.size());
        assertNotNull(FormulaAnalyze.fillAcctTypeParam(funcs.get(1), "O", "2024", "3"));
        assertNotNull(FormulaAnalyze.fillAcctTypeParam(
                (FunctionExpr) ExcelFormulaPaserHelper.parse("ACCT(\"a\",\"b\")"), "O", "2024", "3"));
        // Text that cannot be parsed yields an empty string, not an exception.
        assertEquals("", FormulaAnalyze.fillAcctTypeParam("ACCT(", "O", "2024", "3"));
    }
}
