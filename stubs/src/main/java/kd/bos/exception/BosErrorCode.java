// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "");
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "");
    public static final ErrorCode fulltextException = new ErrorCode("bos.fulltextException", "");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "");
}
