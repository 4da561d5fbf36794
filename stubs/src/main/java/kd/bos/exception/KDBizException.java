// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) { super(message); }
    public KDBizException(ErrorCode code, Object... args) { super(code, args); }
    public KDBizException(Throwable cause, ErrorCode code, Object... args) { super(cause, code, args); }
}
