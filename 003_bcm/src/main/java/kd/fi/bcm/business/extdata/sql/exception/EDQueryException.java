/*
 * Unchecked exception for errors while handling external-data SQL, built with no message, a
 * message, or a message plus its cause.
 */
package kd.fi.bcm.business.extdata.sql.exception;

/**
 * description: 外部数据 -- sql处理异常
 */
public class EDQueryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EDQueryException() {
    }

    public EDQueryException(String message) {
        super(message);
    }

    public EDQueryException(String message, Throwable cause) {
        super(message, cause);
    }

}
