/*
 * Unchecked exception carrying a formula error code and optional extra data; its message joins the
 * code's display text from ExprErr with that data. Equality and ordering compare the code first,
 * then the extra data.
 */
package kd.fi.bcm.spread.common.variant;

import kd.fi.bcm.spread.common.util.StringUtil;

public class SyntaxErrorException extends RuntimeException implements Comparable<Object> {

	private static final long serialVersionUID = 1347299259451100706L;
	/**
	 * Shared static instances, so calling setExtData on one changes the data that every holder of
	 * it sees.
	 */
	public static final SyntaxErrorException BAD_QUERY = new SyntaxErrorException(ExprErr.BadFunction, "#BAD QUERY");
	public static final SyntaxErrorException CALC_LAST = new SyntaxErrorException(ExprErr.CalcLast, "Calc Last");

	private long _errCode;
	
	private Object _extErrData;

	public SyntaxErrorException(long errCode) {
		_errCode = errCode;
	}

	public SyntaxErrorException(long errCode, Object extErrData) {
		super(extErrData==null?"":""+extErrData);
		_errCode = errCode;
		_extErrData = extErrData;
	}

	public long getErrorCode() {
		return _errCode;
	}

	public Object getExtData() {
		return _extErrData;
	}

	public void setExtData(Object errData) {
		_extErrData = errData;
	}

	/**
	 * Example: code Div0 with extra data "A1" gives "#DIV/0! :A1"; CALC_LAST has no code text, so
	 * it gives " :Calc Last".
	 */
	public String getMessage() {
		StringBuilder sb = new StringBuilder(ExprErr.getString(_errCode));
		String info;
		if(_extErrData!=null) {
			info = _extErrData.toString();
		}else {
			// The one-argument constructor passes no message, so only the two-argument form can
			// supply text here.
			info = super.getMessage();
		}
		if(!StringUtil.isEmptyString(info)) {
			sb.append(" :").append(info);
		}
		
		return sb.toString();
	}
	
	public String toString() {
		return getMessage();
	}

	public boolean equals(Object obj) {
		if (obj instanceof SyntaxErrorException) {
			SyntaxErrorException other = (SyntaxErrorException) obj;
			if (_errCode == other.getErrorCode()) {
				Object extData = other.getExtData();
				if (_extErrData == null) {
					return extData == null;
				}
				return _extErrData.equals(other.getExtData());
			}
		}
		return false;
	}

	public int compareTo(Object obj) {
		if (this == obj) {
			return 0;
		}

		// Any object that is not a SyntaxErrorException compares as smaller (-1); null extra data
		// sorts before non-null, and two non-null values must be Comparable with each other.
		int cmp = -1;

		if (obj instanceof SyntaxErrorException) {
			SyntaxErrorException other = (SyntaxErrorException) obj;
			cmp = (_errCode == other._errCode ? 0 : (_errCode > other._errCode ? 1 : -1));

			if (cmp == 0) {
				if (_extErrData == null) {
					cmp = other._extErrData == null ? 0 : -1;
				} else {
					cmp = other._extErrData == null ? 1 : ((Comparable<Object>) _extErrData).compareTo(other._extErrData);
				}
			}
		}
		return cmp;
	}

}
