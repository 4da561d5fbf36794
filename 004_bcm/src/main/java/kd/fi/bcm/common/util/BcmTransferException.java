/*
 * Unchecked exception whose shorter constructors fill in defaults: no cause, suppression enabled
 * and, unless asked for, no writable stack trace, so instances made with just a message carry no
 * stack frames.
 */
package kd.fi.bcm.common.util;

public class BcmTransferException extends RuntimeException {
	
    private static final long serialVersionUID = 1L;

	private int type;

    public BcmTransferException(String message) {
        this(message, null);
    }

    public BcmTransferException(String message, Throwable cause) {
        this(message, cause, false);
    }

    public BcmTransferException(String message, Throwable cause, boolean writableStackTrace) {
        this(message, cause, true, writableStackTrace);
    }

    public BcmTransferException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
    
}
