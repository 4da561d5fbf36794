/*
 * Unchecked, so it needs no throws clause; it carries only a message, never a cause.
 */
package kd.fi.bcm.common.exception;

/**
 * A failure that is shown to the user as a tip rather than as an error.
 */
public class NotificationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }
}
