/*
 * Serves as the common reply of the add-in actions: a success flag, an optional message and an
 * optional data payload. The no-argument constructor leaves success false.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class ExcelApiOutput {
    private boolean success;
    private String message;
    private Object data;

    public ExcelApiOutput() {
    }

    public ExcelApiOutput(boolean success) {
        this.success = success;
    }

    public ExcelApiOutput(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * Java prefers the `boolean` constructor over this one for `new ExcelApiOutput(true)`. Any
     * other single argument, a String included, lands here and marks the output successful.
     */
    public ExcelApiOutput(Object data) {
        this.success = true;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
