// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.script.jsengine;

public class KRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KRuntimeException(String message) { super(message); }
    public KRuntimeException(String message, Throwable cause) { super(message, cause); }
}
