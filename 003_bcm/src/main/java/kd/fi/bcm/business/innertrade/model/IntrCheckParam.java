/*
 * A serializable carrier of five string settings, read and written only through plain getters and
 * setters with no validation or defaults, so every field is null until it is set.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

public class IntrCheckParam implements Serializable {

	/**
	 * The fixed serialVersionUID keeps instances serialized by one build readable by another, as
	 * long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -3086183416515988465L;

	private String mfFormulaText;

	private String bisNum;

	private String fillBisType;

	private String sellFieldNum;

	private String buyFieldNum;

	public String getMfFormulaText() {
		return mfFormulaText;
	}

	public void setMfFormulaText(String mfFormulaText) {
		this.mfFormulaText = mfFormulaText;
	}

	public String getBisNum() {
		return bisNum;
	}

	public void setBisNum(String bisNum) {
		this.bisNum = bisNum;
	}

	public String getFillBisType() {
		return fillBisType;
	}

	public void setFillBisType(String fillBisType) {
		this.fillBisType = fillBisType;
	}

	public String getSellFieldNum() {
		return sellFieldNum;
	}

	public void setSellFieldNum(String sellFieldNum) {
		this.sellFieldNum = sellFieldNum;
	}

	public String getBuyFieldNum() {
		return buyFieldNum;
	}

	public void setBuyFieldNum(String buyFieldNum) {
		this.buyFieldNum = buyFieldNum;
	}

}
