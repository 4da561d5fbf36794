/*
 * Unchecked exception that carries a message together with the underlying cause, so callers need
 * not declare it.
 */
package kd.fi.bcm.business.allinone.exception;

public class BcmCslException extends RuntimeException {

	
	private static final long serialVersionUID = 1L;

	
	public BcmCslException(String message, Throwable cause) {
		super(message, cause);
	}

		
}
