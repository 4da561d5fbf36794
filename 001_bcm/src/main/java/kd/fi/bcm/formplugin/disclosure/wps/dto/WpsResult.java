/*
 * Base status for WPS callback answers. The static success and fail helpers set code and message
 * on a new or given object and return that same object, so a subclass result can be filled in and
 * cast back to its own type.
 */
package kd.fi.bcm.formplugin.disclosure.wps.dto;

import java.io.Serializable;

/**
 * Status part of every WPS callback answer: code 0 is success, otherwise message tells why.
 */
public class WpsResult implements Serializable {
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;

    protected int code;
    protected String message;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public static WpsResult success() {
        return success(new WpsResult());
    }

    /**
     * The message is always the literal "success", whatever the result held before.
     */
    public static WpsResult success(WpsResult result) {
        result.setCode(SUCCESS);
        result.setMessage("success");
        return result;
    }

    public static WpsResult fail(String errorInfo) {
        return fail(new WpsResult(), errorInfo);
    }

    public static WpsResult fail(WpsResult result, String errorInfo) {
        result.setCode(FAIL);
        result.setMessage(errorInfo);
        return result;
    }
}
