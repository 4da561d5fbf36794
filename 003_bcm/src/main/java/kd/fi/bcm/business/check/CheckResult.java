/*
 * Carries the outcome of a check as a success flag, an optional payload, a message and an error
 * code. Results are made through the static factories fail, success and ex. They can be converted
 * to and from a plain map with the keys success, message, data and errorCode.
 */
package kd.fi.bcm.business.check;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

/**
 * 校验结果对象
 *
 */
public class CheckResult {
	public static final String ERRORCODE_SUCCESS = "success";
	public static final String ERRORCODE_FAIL = "fail";
	/**
	 * A newly constructed result counts as successful, with a null message, data and error code.
	 */
	private boolean success = true;
	private Object data;
	private String message;
	private String errorCode;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean getSuccess() {
		return success;
	}

	public <T> T getData() {
		return (T)data;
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
	 * The success value is unboxed from Boolean, so a map without a "success" entry throws a
	 * NullPointerException.
	 */
	protected void init (Map<String,Object> obj){
		setSuccess((Boolean)obj.get("success"));
		setMessage((String)obj.get("message"));
		setData(obj.get("data"));
		setErrorCode((String)obj.get("errorCode"));
	}

	protected Map<String,Object> toMap(){
		Map<String,Object> ret = new HashMap<>(16);
		ret.put("success", getSuccess());
		ret.put("message", getMessage());
		ret.put("data", getData());
		ret.put("errorCode", getErrorCode());
		return ret;
	}

	public static CheckResult fail(String msg) {
		return fail(msg, ERRORCODE_FAIL);
	}

	public static CheckResult fail(String msg, String errorCode) {
		CheckResult result = new CheckResult();
		result.setSuccess(false);
		result.setMessage(msg);
		result.setErrorCode(errorCode);
		return result;
	}

	public static CheckResult success(Object data) {
		CheckResult result = new CheckResult();
		result.setSuccess(true);
		result.setData(data);
		result.setErrorCode(ERRORCODE_SUCCESS);
		return result;
	}

	/**
	 * A KDException whose error code has a non-empty code supplies the toString of that error
	 * code. Any other throwable, or an empty code, gives "fail". The message is always
	 * ex.getMessage(), which can be null.
	 */
	public static CheckResult ex(Throwable ex) {
		CheckResult result = new CheckResult();
		result.setSuccess(false);
		result.setMessage(ex.getMessage());
		if (ex instanceof KDException && !StringUtils.isEmpty(((KDException) ex).getErrorCode().getCode())) {
			result.setErrorCode(((KDException) ex).getErrorCode().toString());
		} else {
			result.setErrorCode(ERRORCODE_FAIL);
		}
		return result;
	}

	public static CheckResult fromMap(Map<String,Object> ret) {
		CheckResult apiret = new CheckResult();
		apiret.init(ret);
		return apiret;
	}

	public static Map<String,Object> toMap(CheckResult result) {
		return result.toMap();
	}

}
