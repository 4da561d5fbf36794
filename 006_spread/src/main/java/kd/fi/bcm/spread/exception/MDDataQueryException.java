/*
 * Unchecked exception for failed multi-dimensional queries; the no-argument form uses a fixed
 * default message, and the two-argument form keeps the cause.
 */
package kd.fi.bcm.spread.exception;

/**
 * 多维数据查询异常。
 * 
 * 
 */
public class MDDataQueryException extends RuntimeException {

	private static final long serialVersionUID = -3595079665192943217L;

	public MDDataQueryException() {
		this("query multi data error!");
	}

	public MDDataQueryException(String e) {
		super(e);
	}

	public MDDataQueryException(String message, Throwable cause) {
		super(message, cause);
	}
}
