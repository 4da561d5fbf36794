/*
 * Project evaluation error; as a subclass of the library EvalException, library handlers still
 * catch it.
 */
package kd.fi.bcm.fel.exception;

public class EvalException extends com.greenpineyu.fel.exception.EvalException {

    private static final long serialVersionUID = 1L;

    public EvalException(String msg) {
        super(msg);
    }

    public EvalException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
