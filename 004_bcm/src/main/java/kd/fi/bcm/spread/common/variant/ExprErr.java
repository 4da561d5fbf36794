/*
 * Maps formula error codes to display texts such as "#DIV/0!", and keeps one reusable
 * SyntaxErrorException per text; the static block fills both tables once. The codes are distinct
 * powers of two, so they can be combined as bit flags. goError is how evaluation code raises an
 * error: it always throws, so code after a call to it does not run.
 */
package kd.fi.bcm.spread.common.variant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExprErr {
	private static HashMap<Long, String> _htMessage = new HashMap<Long, String>();
	/**
	 * Keyed by display text and filled from _htMessage in the static block, so it holds entries
	 * only for codes that have a text.
	 */
	private static HashMap<String, SyntaxErrorException> _htErrorObj;

	public static final long Syntax = 1;
	public static final long Div0 = 2;
	public static final long OverFlow = 4;
	public static final long ParamCount = 8;
	public static final long ParamType = 16;
	public static final long ParamNeg = 32;
	public static final long BadValue = 64;
	public static final long BadFunction = 128;
	public static final long BadSymbol = 256;
	public static final long BadReference = 512;
	public static final long TooMore = 1024;
	public static final long ShouldBe = 2048;
	public static final long OverEnd = 4096;
	public static final long NoOperand = 8192;
	public static final long Need = 16384;
	public static final long Circle = 32768;
	public static final long StackFull = 65536;
	public static final long BadID = 131072;
	public static final long BadCellRef = 262144;
	public static final long NA = 524288;
	public static final long PendMethod = 1048576;
	/**
	 * CalcLast and UserDefined get no text below, so getString returns "" for them.
	 */
	public static final long CalcLast = 2097152;
	public static final long UserDefined = 4194304;

	static {
		_htMessage.put(Syntax, "#SYNTAX!");
		_htMessage.put(Div0, "#DIV/0!");
		_htMessage.put(OverFlow, "#NUM!");
		_htMessage.put(ParamCount, "#PARAMETER COUNT!");
		_htMessage.put(ParamType, "#PARAMETER TYPE!");
		_htMessage.put(ParamNeg, "#PARAMETER NEGATIVE!");
		_htMessage.put(BadValue, "#VALUE!");
		_htMessage.put(BadFunction, "#BAD FUNCTION!");
		_htMessage.put(BadSymbol, "#BAD SYMBOL!");
		_htMessage.put(BadReference, "#REF!");
		_htMessage.put(TooMore, "#TOO MORE!");
		_htMessage.put(ShouldBe, "#SHOULD BE!");
		_htMessage.put(OverEnd, "#OVER END!");
		_htMessage.put(NoOperand, "#NO OPERAND WITH!");
		_htMessage.put(Need, "#NEED!");
		_htMessage.put(Circle, "#CIRCLE REFERENCE!");
		_htMessage.put(StackFull, "#STACK OVERFLOW!");
		_htMessage.put(BadID, "#NAME?");
		_htMessage.put(NA, "#N/A!");
		// BadReference and BadCellRef share "#REF!", so _htErrorObj keeps only one exception for
		// that key, whichever code the iteration reaches last.
		_htMessage.put(BadCellRef, "#REF!");
		_htMessage.put(PendMethod, "#PENDING!");

		_htErrorObj = new HashMap<String, SyntaxErrorException>();

		Iterator<Map.Entry<Long, String>> entries = _htMessage.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<Long, String> pair = entries.next();
			_htErrorObj.put(pair.getValue(), new SyntaxErrorException(pair.getKey()));
		}
	}

	public static String getString(long errCode) {
		String ret = _htMessage.get(errCode);

		if (ret == null)
			ret = "";

		return ret;
	}

	/**
	 * Returns a shared instance, or null for a text that is not in the table.
	 */
	public static SyntaxErrorException getErrorObj(String id) {
		SyntaxErrorException ex = _htErrorObj.get(id);
		return ex;
	}

	public static void goError(long errCode, Object extErrData) throws SyntaxErrorException {
		throw new SyntaxErrorException(errCode, extErrData);
	}
}
