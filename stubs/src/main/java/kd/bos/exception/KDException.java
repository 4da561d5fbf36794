// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;
    private Object[] args;

    public KDException(String message) { this(new ErrorCode("", message)); }
    public KDException(ErrorCode code, Object... args) { this(lastCause(args), code, args); }
    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(message(code, args), cause);
        this.errorCode = code;
        this.args = args;
    }

    public ErrorCode getErrorCode() { return errorCode; }
    public void setErrorCode(ErrorCode errorCode) { this.errorCode = errorCode; }
    public Object[] getArgs() { return args; }

    static Throwable lastCause(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    static String message(ErrorCode code, Object[] args) {
        String t = code == null ? null : code.getMessage();
        if (args == null || args.length == 0) return t;
        if (t == null || t.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Object a : args) sb.append(sb.length() > 0 ? " " : "").append(a);
            return sb.toString();
        }
        try {
            return t.contains("%") ? String.format(t, args) : t;
        } catch (IllegalFormatException e) {
            return t + " " + Arrays.toString(args);
        }
    }
}
