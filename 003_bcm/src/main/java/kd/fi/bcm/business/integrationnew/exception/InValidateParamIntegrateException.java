/*
 * Business exception raised when integration parameters fail validation, built either from a bare
 * message or from a full error code with arguments.
 */
package kd.fi.bcm.business.integrationnew.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class InValidateParamIntegrateException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public InValidateParamIntegrateException(String message) {
        // The message becomes the error code's text under an empty code, with no format arguments.
        super(new ErrorCode("", message), new Object[0]);
    }

    public InValidateParamIntegrateException(ErrorCode errorCode, Object[] args) {
        super(errorCode, args);
    }
}
