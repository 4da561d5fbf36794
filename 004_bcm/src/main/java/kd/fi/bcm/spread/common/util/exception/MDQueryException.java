/*
 * Business exception for metadata query failures, built either from plain text or from an
 * ErrorCode.
 */
package kd.fi.bcm.spread.common.util.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class MDQueryException extends KDBizException{

    private static final long serialVersionUID = 1L;

    public MDQueryException(String message){
        super(message);
    }
    
	public MDQueryException(String errorCode, Throwable cause) {
		// The given string goes as the second ErrorCode argument with an empty first one, and the
		// cause becomes the single element of the argument array.
		super(new ErrorCode("", errorCode),new Object[]{cause});
	}

	public MDQueryException() {
		super(new ErrorCode("",""));
	}
}
