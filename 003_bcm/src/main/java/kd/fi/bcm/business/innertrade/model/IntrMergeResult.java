/*
 * Immutable outcome of building worksheet data, created only through success or fail. A success
 * carries a table and a null message, and a failure carries a message and a null table. Callers
 * must check isSuccess before reading either.
 */
package kd.fi.bcm.business.innertrade.model;

/**
 * 底稿数据生成结果：成功时带底稿数据表，失败时带错误信息。
 */
public class IntrMergeResult {

    private boolean success;

    private String message;

    private IntrTable table;

    private IntrMergeResult(boolean success, String message, IntrTable table) {
        this.success = success;
        this.message = message;
        this.table = table;
    }

    /**
     * The table is not checked, so passing null still yields a success.
     */
    public static IntrMergeResult success(IntrTable table) {
        return new IntrMergeResult(true, null, table);
    }

    public static IntrMergeResult fail(String message) {
        return new IntrMergeResult(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public IntrTable getTable() {
        return table;
    }
}
