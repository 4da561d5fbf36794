/*
 * Holds a model's base translation settings: three integer method codes for balance, profitloss
 * and rights items, plus the audit trail member numbers used for translated amounts and for
 * translation differences. Instances are filled through setters, either by
 * ConvertSchemeServiceHelper from a stored bcm_basecvtformula record or by getDefaultValue when no
 * record exists.
 */
package kd.fi.bcm.business.convert.query;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ConvertFormulaEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 折算公式基础设置：余额、损益、权益的折算方式，以及折算审计科目和折算差额审计科目
 */
public class BaseConvertFormula {

	/**
	 * Method codes hold the index of a ConvertFormulaEnum constant and stay 0 until set.
	 */
	private int balance;
	private int profitloss;
	private int rights;

	// 折算审计科目
	private String convertAudittrial;
	// 折算差额审计科目
	private String cvtDiffAudittrial;

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public int getProfitloss() {
		return profitloss;
	}

	public void setProfitloss(int profitloss) {
		this.profitloss = profitloss;
	}

	public int getRights() {
		return rights;
	}

	public void setRights(int rights) {
		this.rights = rights;
	}

	public String getConvertAudittrial() {
		return convertAudittrial;
	}

	public void setConvertAudittrial(String convertAudittrial) {
		this.convertAudittrial = convertAudittrial;
	}

	public String getCvtDiffAudittrial() {
		return cvtDiffAudittrial;
	}

	public void setCvtDiffAudittrial(String cvtDiffAudittrial) {
		this.cvtDiffAudittrial = cvtDiffAudittrial;
	}

	/**
	 * Builds defaults without reading a stored formula: each method code takes the index of its
	 * first-numbered enum constant. Each audit trail number is set only when the model has a
	 * non-shared member with that exact number; otherwise it stays null, and
	 * ConvertDiffHelper.replaceAT then appends TraDif.
	 */
	public static BaseConvertFormula getDefaultValue(long modelId) {
		BaseConvertFormula bcf = new BaseConvertFormula();
		bcf.setBalance(ConvertFormulaEnum.BALANCE1.index);
		bcf.setProfitloss(ConvertFormulaEnum.PROFITLOSS1.index);
		bcf.setRights(ConvertFormulaEnum.RIGHTS1.index);

		QFBuilder qf_cvt = new QFBuilder("model", "=", modelId);
		qf_cvt.add("number", "=", "EntityInput");
		// Excluding the shared storage type means only a base member counts as present.
		qf_cvt.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
		if (QueryServiceHelper.exists("bcm_audittrialmembertree", qf_cvt.toArray()))
			bcf.setConvertAudittrial("EntityInput");
		QFBuilder qf_traDif = new QFBuilder("model", "=", modelId);
		qf_traDif.add("number", "=", "TraDif");
		qf_traDif.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
		if (QueryServiceHelper.exists("bcm_audittrialmembertree", qf_traDif.toArray()))
			bcf.setCvtDiffAudittrial("TraDif");

		return bcf;
	}

}
