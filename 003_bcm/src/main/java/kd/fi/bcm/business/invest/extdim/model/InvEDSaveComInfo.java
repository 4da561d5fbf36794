package kd.fi.bcm.business.invest.extdim.model;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EdComInfo;

/**
 * 投资扩展数据公共信息类.
 */
public class InvEDSaveComInfo extends EdComInfo {

	/** 日期错误. */
	public static int dateError = -1;

	/** 单位组织. */
	private String unitOrg;

	/** 持股单位. */
	private String sharehold;
	
	/** 被投资公司. */
	private String investOrg;
	
	/** 模板编码. */
	private String templateNumber;
	
	/** 关联关系类型. */
	private String relationType;

	/** 分类别 持股/派生或者权益. */
	private String categorized;

	/** 扩展列. */
	private EDColumn[] cols;

	/** 固定维度. */
	private Map<String, String> fixDim = new HashMap<String, String>();

	/** 需要更新的扩展数据. */
	private Map<Long, EDColumn> updateValues = new HashMap<Long, EDColumn>(16);

	/**
	 * Instantiates a new edcom info.
	 * 
	 * @param modelNumer
	 *            模型编码
	 * @param extGroup
	 *            扩展组
	 * @param dataModel
	 *            数据模型编码
	 */
	public InvEDSaveComInfo(String modelNumer, String extGroup, String dataModel) {
		// Only the save-specific fields are added here. The model, extension group and data model
		// go to EdComInfo.
		super(modelNumer, extGroup, dataModel);
	}

	public void addfixedDimension(String dim, String value) {
		fixDim.put(dim, value);
	}

	/**
	 * Sets the fixed dim.
	 * 
	 * @param fixDim
	 *            the fixed dim
	 */
	public void setFixDim(Map<String, String> fixDim) {
		// Stores the caller's map itself, so later changes by the caller show here and
		// addfixedDimension writes into it.
		this.fixDim = fixDim;
	}

	/**
	 * Gets the fixed dim.
	 * 
	 * @return the fixed dim
	 */
	public Map<String, String> getfixedDimension() {
		return fixDim;
	}

	/**
	 * Gets the update values.
	 * 
	 * @return the update values
	 */
	public Map<Long, EDColumn> getUpdateValues() {
		return updateValues;
	}

	/**
	 * Sets the update values.
	 * 
	 * @param updateValues
	 *            the update values
	 */
	public void setUpdateValues(Map<Long, EDColumn> updateValues) {
		// Replaces the map outright. Entries are keyed by a Long, each mapped to its EDColumn.
		this.updateValues = updateValues;
	}

	/**
	 * 获取单位组织.
	 * 
	 * @return 单位组织
	 */
	public String getUnitOrg() {
		return unitOrg;
	}

	/**
	 * 设置单位组织.
	 * 
	 * @param unitOrg
	 *            单位组织
	 */
	public void setUnitOrg(String unitOrg) {
		this.unitOrg = unitOrg;
	}

	/**
	 * 获取持股单位.
	 * 
	 * @return 持股单位
	 */
	public String getSharehold() {
		return sharehold;
	}

	/**
	 * 设置持股单位.
	 * 
	 * @param sharehold
	 *            持股单位
	 */
	public void setSharehold(String sharehold) {
		this.sharehold = sharehold;
	}

	/**
	 * 获取被投资公司.
	 * 
	 * @return 被投资公司
	 */
	public String getInvestOrg() {
		return investOrg;
	}

	/**
	 * 设置被投资公司.
	 * 
	 * @param investOrg
	 *            被投资公司
	 */
	public void setInvestOrg(String investOrg) {
		this.investOrg = investOrg;
	}

	/**
	 * Gets the template number.
	 * 
	 * @return the template number
	 */
	public String getTemplateNumber() {
		return templateNumber;
	}

	/**
	 * Sets the template number.
	 * 
	 * @param str
	 *            the new template number
	 */
	public void setTemplateNumber(String str) {
		this.templateNumber = str;
	}
	
	/**
	 * Gets the relation type.
	 * 
	 * @return the relation type
	 */
	public String getRelationType() {
		return relationType;
	}

	/**
	 * Sets the relation type.
	 * 
	 * @param str
	 *            the new relation type
	 */
	public void setRelationType(String str) {
		this.relationType = str;
	}


	/**
	 * Gets the cols.
	 * 
	 * @return the cols
	 */
	public EDColumn[] getCols() {
		return cols;
	}

	/**
	 * Sets the cols.
	 * 
	 * @param cols
	 *            the new cols
	 */
	public void setCols(EDColumn[] cols) {
		this.cols = cols;
	}
	
	public String getCategorized() {
		return categorized;
	}

	public void setCategorized(String categorized) {
		this.categorized = categorized;
	}

}
