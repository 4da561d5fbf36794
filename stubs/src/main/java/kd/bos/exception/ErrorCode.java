// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {
    private String code;
    private String message;

    public ErrorCode() { }
    public ErrorCode(String code, String message) { this.code = code; this.message = message; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String toString() { return code + ": " + message; }
}
