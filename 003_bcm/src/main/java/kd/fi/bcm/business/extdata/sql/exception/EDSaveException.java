/*
 * Business exception built on KDBizException that carries either a plain message or an ErrorCode
 * with its format arguments, optionally wrapping an underlying cause.
 */
package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * description: 保存配置时sql语句的合法校验
 */
public class EDSaveException extends KDBizException {

    public EDSaveException(String message) {
        super(message);
    }

    public EDSaveException(ErrorCode errorCode, Object... args){
        super(errorCode, args);
    }

    public EDSaveException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
