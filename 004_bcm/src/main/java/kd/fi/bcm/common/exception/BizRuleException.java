/*
 * Carries a business error as a Rhino WrappedException; the message and error-code constructors
 * first build a KDBizException and wrap that, while the Throwable constructor wraps the given
 * exception unchanged.
 */
package kd.fi.bcm.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

import org.mozilla.javascript.WrappedException;

public class BizRuleException extends WrappedException {

	private static final long serialVersionUID = -7117222397122709050L;

	public BizRuleException(String message) {
		super(new KDBizException(message));
    }

	public BizRuleException(Throwable exception) {
		super(exception);
    }

	public BizRuleException(ErrorCode errorCode, Object... args) {
        super(new KDBizException(errorCode,args));
    }

	public BizRuleException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(new KDBizException(cause, errorCode, args));
    }
}
