/*
 * Unchecked exception for invalid data.
 */
package kd.fi.bcm.spread.common.util.exception;

public class InvalidDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidDataException() {
        this("Invalid data");
    }

    public InvalidDataException(String message) {
        // Brackets the text, so "abc" gives the message "[abc]"; the two-argument constructor
        // keeps its message unchanged.
        super("[" + message + "]");
    }

    public InvalidDataException(String message, Throwable cause) {
        super(message, cause);
    }

}
