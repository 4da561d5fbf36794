/*
 * Business exception carrying only a message; YearCalculate attaches it to formulas with unusable
 * arguments.
 */
package kd.fi.bcm.business.formula.calculate.exception;

import kd.bos.exception.KDBizException;

public class InvalidParamException extends KDBizException{
	
	private static final long serialVersionUID = 1L;

	public InvalidParamException(String args) {
		super(args);
	}
}
