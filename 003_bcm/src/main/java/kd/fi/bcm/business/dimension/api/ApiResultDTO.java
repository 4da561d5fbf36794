/*
 * Result envelope for API calls, carrying a success flag, a payload, a message and an error code.
 * Static factories build success and failure results, and toMap converts a result for callers that
 * return plain maps.
 */
package kd.fi.bcm.business.dimension.api;

import java.util.HashMap;
import java.util.Map;

public class ApiResultDTO {

    /**
     * Defaults to true, so a bare new instance reads as successful until setSuccess(false) is
     * called.
     */
    private boolean success = true;
    private Object data;
    private String message;
    private String errorCode;


    /**
     * Builds a new map on each call and always puts all four keys, even when their values are
     * null.
     */
    public Map<String,Object> toMap(){
        Map<String,Object> ret = new HashMap<>(16);

        ret.put("success",isSuccess());
        ret.put("message",getMessage());
        ret.put("data",getData());
        ret.put("errorCode",getErrorCode());

        return ret;
    }



    public static Map<String,Object> failToMap(String msg){
        return fail(msg,"fail").toMap();
    }
    public static ApiResultDTO fail(String msg){
        return fail(msg,"fail");
    }

    /**
     * Failures built without an explicit code get the error code "fail". Success results always
     * carry the error code "success".
     */
    public static ApiResultDTO fail(String msg,String errorCode){
        ApiResultDTO result = new ApiResultDTO();
        result.setSuccess(false);
        result.setMessage(msg);
        result.setErrorCode(errorCode);
        return result;
    }

    public static ApiResultDTO success(Object data){
        ApiResultDTO result = new ApiResultDTO();
        result.setSuccess(true);
        result.setData(data);
        result.setErrorCode("success");
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
