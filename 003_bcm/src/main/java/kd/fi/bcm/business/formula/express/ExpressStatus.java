/*
 * Result of adding one expression to a calculate service. On success it keeps the parsed
 * expression, with formulas replaced by keys. On failure it keeps the raw expression and the
 * exception that stopped parsing. Callers test hasException before using the parsed text.
 */
package kd.fi.bcm.business.formula.express;

import java.util.List;

/**
 * A parsed expression added to a calculate service: the expression to evaluate, with formulas
 * replaced by their keys, or the exception that stopped its parsing.
 */
public class ExpressStatus {

    private String parseExpr;

    private Exception exception;

    private String formula;

    /**
     * Null unless setChildParseExpr is called; the list is held by reference.
     */
    private List<String> childParseExpr;

    public ExpressStatus(String parseExpr) {
        this.parseExpr = parseExpr;
    }

    /**
     * The raw expression fills both parseExpr and formula, so after a failure callers can still
     * show the text that failed.
     */
    public ExpressStatus(String express, Exception exception) {
        this.parseExpr = express;
        this.formula = express;
        this.exception = exception;
    }

    public String getParseExpr() {
        return parseExpr;
    }

    /**
     * True only for instances built by the two-argument constructor with a non-null exception.
     */
    public boolean hasException() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public List<String> getChildParseExpr() {
        return childParseExpr;
    }

    public void setChildParseExpr(List<String> childParseExpr) {
        this.childParseExpr = childParseExpr;
    }
}
