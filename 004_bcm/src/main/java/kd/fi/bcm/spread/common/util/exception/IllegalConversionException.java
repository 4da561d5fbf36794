/*
 * Invalid-data exception raised when a value cannot be converted.
 */
package kd.fi.bcm.spread.common.util.exception;

public class IllegalConversionException extends InvalidDataException {

    private static final long serialVersionUID = 1L;

    public IllegalConversionException() {
        // Goes through the parent's one-argument constructor, so the message becomes "[Illegal
        // Conversion]".
        this("Illegal Conversion");
    }

    public IllegalConversionException(String message) {
        super(message);
    }

    public IllegalConversionException(String message, Throwable cause) {
        super(message, cause);
    }

}
