/*
 * Builds a response with an integer code and a message, plus optional data, from a fixed set of
 * result kinds. Instances come only from fail or success, so every response starts from a
 * ResultEnum entry. setMessage and setData return this, so a caller can override the text or
 * attach a payload in one chain. toString renders the object as JSON.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.io.IOException;

import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * @Description 对外暴露的恢复对象的封装
 */
public class InvMsResult {
    private int code;
    private String message;
    private Object data;

    public static InvMsResult fail(ResultEnum resultEnum) {
        return new InvMsResult(resultEnum);
    }

    public static InvMsResult success() {
        return new InvMsResult(ResultEnum.SUCCESS);
    }

    /**
     * The message is resolved through loadKDString when the object is built. The text therefore
     * reflects the language in effect at that moment, not when the result is later serialised.
     */
    private InvMsResult(ResultEnum resultEnum) {
        this.code = resultEnum.code;
        this.message = resultEnum.message.loadKDString();
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Replaces the enum's default text. It returns this, so a call like
     * fail(PARAM_ERROR).setMessage(detail).setData(x) chains.
     */
    public InvMsResult setMessage(String message) {
        this.message = message;
        return this;
    }

    public Object getData() {
        return data;
    }

    public InvMsResult setData(Object data) {
        this.data = data;
        return this;
    }

    /**
     * If JSON conversion throws IOException, it is rethrown as an unchecked KDBizException that
     * embeds a deep string dump of the object.
     */
    @Override
    public String toString() {
        try {
            return JSONUtils.toString(this);
        } catch (IOException e) {
            throw new KDBizException(String.format("convert Objct [%s] to json error!", ToStringHelper.deepToString(this)));
        }
    }

    /**
     * The codes follow HTTP status values: 200 for success, 400 for bad input, 403 for denied
     * permission, 422 for a failed business rule and 500 for an internal failure. The code field
     * has package access, which the constructor above reads directly.
     */
    public enum ResultEnum {
        SUCCESS(200, new MultiLangEnumBridge("成功。", "InvMsResult_1", "fi-bcm-business")),
        PARAM_ERROR(400, new MultiLangEnumBridge("入参异常。", "InvMsResult_2", "fi-bcm-business")),
        PERMISSION_DENIED(403, new MultiLangEnumBridge("权限校验失败。", "InvMsResult_3", "fi-bcm-business")),
        BUSINESS_REFUSE(422, new MultiLangEnumBridge("业务校验失败。", "InvMsResult_4", "fi-bcm-business")),
        BUSINESS_EXCEPTION(500, new MultiLangEnumBridge("服务发生异常。", "InvMsResult_5", "fi-bcm-business")),;
        int code;
        MultiLangEnumBridge message;

        ResultEnum(int code, MultiLangEnumBridge message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }
    }
}
