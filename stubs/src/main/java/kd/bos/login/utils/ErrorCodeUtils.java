// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {
    public static ErrorCode getSystemErrorCode(String message) { return new ErrorCode("bos.systemError", message); }
}
