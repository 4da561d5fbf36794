/*
 * Mutable result of a budget service call: a success flag, a message and an untyped data payload,
 * all null until set.
 */
package kd.fi.bcm.business.integrationnew.model;

/**
 * 预算服务接口返回结果
 */
public class EBApiResult {

    /**
     * Boxed Boolean with three states: null, true and false. Boolean.TRUE.equals avoids a
     * NullPointerException when it was never set.
     */
    private Boolean success;

    private String message;

    private Object data;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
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
