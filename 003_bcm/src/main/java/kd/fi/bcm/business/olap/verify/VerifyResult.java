/*
 * Collects verification messages in a text buffer; empty means the check passed, and toString
 * drops one trailing line break.
 */
package kd.fi.bcm.business.olap.verify;

public class VerifyResult {
	private StringBuilder result = null;

	public VerifyResult() {
		result = new StringBuilder();
	}

	public void addVerifyMsgWithLineBreak(String msg) {
		result.append(msg).append("\n");
	}

	public void addVerifyMsg(String msg) {
		result.append(msg);
	}

	public boolean isEmpty() {
		return result == null || result.length() <= 0;
	}

	@Override
	public String toString() {
		String s = result.toString();
		return result == null ? "" : s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
	}

	public void mergeVerifyResult(VerifyResult vs) {
		if(vs == null) {
			return;
		}
		// Appends the other result's text, which has already lost its trailing line break.
		result.append(vs.toString());
	}
}
