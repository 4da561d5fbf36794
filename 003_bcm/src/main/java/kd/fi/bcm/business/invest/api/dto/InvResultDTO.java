/*
 * Provides a generic service result made of a success flag, a message, an error code and an
 * untyped data payload. The static factories set the fields consistently: success sets errorCode
 * to "success", fail defaults it to "fail", and ex derives it from a KDException when one is
 * present. toMap and fromMap convert to and from a map with the keys success, message, data and
 * errorCode, so the two round-trip.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * @Description 结果返回标准DTO
 */
public class InvResultDTO {
    /**
     * These are the two fixed errorCode values the factories use when no more specific code
     * applies.
     */
    public static final String ERRORCODE_SUCCESS = "success";
    public static final String ERRORCODE_FAIL = "fail";
    // 是否成功，默认值为true
    private boolean success = true;
    private Object data;
    // 提示信息
    private String message;
    // 错误代码，方便在程序中进行判断
    private String errorCode;


    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * The field starts as true, so an instance built with new and never touched reports success.
     */
    public boolean getSuccess() {
        return success;
    }

    /**
     * This is an unchecked cast. A wrong target type fails with ClassCastException at the caller's
     * assignment, not inside this method.
     */
    public <T> T getData() {
        return (T) data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * A missing or null "success" entry makes the Boolean unboxing in setSuccess throw
     * NullPointerException. Non-String "message" or "errorCode" values throw ClassCastException.
     */
    protected void init(Map<String, Object> obj) {
        setSuccess((Boolean) obj.get("success"));
        setMessage((String) obj.get("message"));
        setData(obj.get("data"));
        setErrorCode((String) obj.get("errorCode"));

    }

    /**
     * Uses the same four keys that init reads, so fromMap(toMap(r)) rebuilds an equal set of
     * fields. The capacity of 16 is only a sizing hint.
     */
    protected Map<String, Object> toMap() {
        Map<String, Object> ret = new HashMap<String, Object>(16);
        ret.put("success", this.getSuccess());
        ret.put("message", this.getMessage());
        ret.put("data", this.getData());
        ret.put("errorCode", this.getErrorCode());
        return ret;
    }

    /**
     * Delegates with ERRORCODE_FAIL. For example, fail("bad") gives success false, message "bad"
     * and errorCode "fail".
     */
    public static InvResultDTO fail(String msg) {
        return fail(msg, ERRORCODE_FAIL);
    }

    /**
     * @param msg 消息。
     * @param errorCode 错误码。
     * @return InvResultDTO 返回数据。
     * @Description 服务处理异常返回
     **/
    public static InvResultDTO fail(String msg, String errorCode) {
        InvResultDTO result = new InvResultDTO();
        result.setSuccess(false);
        result.setMessage(msg);
        result.setErrorCode(errorCode);
        return result;
    }

    /**
     * @param data 数据对象。
     * @return InvResultDTO 返回值。
     * @Description 服务返回结果
     **/
    public static InvResultDTO success(Object data) {
        InvResultDTO result = new InvResultDTO();
        result.setSuccess(true);
        result.setData(data);
        result.setErrorCode(ERRORCODE_SUCCESS);
        return result;
    }

    /**
     * @param ex 当前异常。
     * @return InvResultDTO 返回数值。
     * @Description 服务异常处理，处理结果会包含异常提示消息
     **/
    public static InvResultDTO ex(Throwable ex) {
        // The message is copied from the throwable and may be null.
        InvResultDTO result = new InvResultDTO();
        result.setSuccess(false);
        result.setMessage(ex.getMessage());
        // The error code is taken over only for a KDException whose code is non-empty. The stored
        // value is the ErrorCode object's toString() rather than getCode(), so its form depends on
        // that class. Any other throwable gets "fail".
        if (ex instanceof KDException && !StringUtils.isEmpty((((KDException) ex).getErrorCode()).getCode())) {
            result.setErrorCode((((KDException) ex).getErrorCode()).toString());
        } else {
            result.setErrorCode(ERRORCODE_FAIL);
        }
        return result;
    }

    public static InvResultDTO fromMap(Map<String, Object> ret) {
        InvResultDTO apiret = new InvResultDTO();
        apiret.init(ret);
        return apiret;
    }

    /**
     * A public static entry to the protected instance conversion, for callers outside the package.
     */
    public static Map<String, Object> toMap(InvResultDTO result) {
        return result.toMap();
    }

    /**
     * A JSON failure surfaces as KDBizException carrying a deep string dump of the object.
     */
    @Override
    public String toString() {
        try {
            return JSONUtils.toString(this);
        } catch (IOException e) {
            throw new KDBizException(String.format("convert Objct [%s] to json error!", ToStringHelper.deepToString(this)));
        }
    }
}
