/*
 * Unchecked, so the parser's recursive methods need no throws clauses.
 */
package kd.fi.bcm.spread.formula;

/**
 * A formula text that cannot be parsed.
 */
public class ParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
