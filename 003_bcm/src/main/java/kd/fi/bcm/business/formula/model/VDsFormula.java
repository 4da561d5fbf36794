/*
 * V_DS formula with no key that sums money from query results: a list of rows sums each row's
 * amount, and a map carrying dimension names and data rows sums the column that follows the
 * dimension columns. Other fields hold data-source settings, including the model id that marks
 * which epm model the business data belongs to.
 */
package kd.fi.bcm.business.formula.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * V_DS公式
 *
 */
public class VDsFormula extends Formula {

	private Map<String, String> shortNumber2Num = null;


	private DynamicObject isNgmodel = null;
	
	private boolean isSelfDataSource = false;

	private String appType = null;
	
	private String dataSetNumber = null;
	/**
	 * 通过模型ID来标记epm业务数据归属的模型
	 */
	private Long epmModelId = null;
	
	public Long getEpmModelId() {
		return epmModelId;
	}
	public void setEpmModelId(Long epmModelId) {
		this.epmModelId = epmModelId;
	}
	public String getDataSetNumber() {
		return dataSetNumber;
	}
	public void setDataSetNumber(String dataSetNumber) {
		this.dataSetNumber = dataSetNumber;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}
	
	
	public boolean isSelfDataSource() {
		return isSelfDataSource;
	}

 
	public void setSelfDataSource(boolean isSelfDataSource) {
		this.isSelfDataSource = isSelfDataSource;
	}

	
	public VDsFormula() {
		
	}
	
	public DynamicObject getIsNgmodel() {
		return isNgmodel;
	}

	public void setIsNgmodel(DynamicObject isNgmodel) {
		this.isNgmodel = isNgmodel;
	}

	public Map<String, String> getShortNumber2Num() {
		return shortNumber2Num;
	}

	public void setShortNumber2Num(Map<String, String> shortNumber2Num) {
		this.shortNumber2Num = shortNumber2Num;
	}

	@Override
	public String getName() {
		return "V_DS";
	}

	@Override
	public void fillBack(Map<String, Object> result) {
		setValue(getSumMoney(result));
	}

	@Override
	public String getKey() {
		return null;
	}
	
	
	public void fillBack(List<Map<String, Object>> res) {
		setValue(getSumMoney(res));
	}
	
	
	protected Object getSumMoney(List<Map<String, Object>> res) {
		// An empty list yields zero.
		BigDecimal db = new BigDecimal(0);
		for (Map<String, Object> map : res) {
			// Every row must have a non-null amount; a null there throws NullPointerException.
			db = db.add(new BigDecimal(map.get("amount").toString()));
		}
		return db;
	}
	
	protected Object getSumMoney(Map<String, Object> res) {
		BigDecimal db = new BigDecimal(0);
		@SuppressWarnings("unchecked")
		List<String> needDims = (List<String>) res.get(DIMENSION);
		@SuppressWarnings("unchecked")
		List<List<Object>> olapData = (List<List<Object>>) res.get(DATA);
		for (List<Object> list : olapData) {
			// The value sits right after the dimension columns: with dimensions Entity and
			// Account, row [E1, A1, 100] reads index 2, which is 100.
			Object v = list.get(needDims.size());
			if (v == null) {
				continue;
			}
			// String values, such as dash placeholders, are skipped and add nothing, as are nulls.
			if (v instanceof String) {
			} else {
				db = db.add(new BigDecimal(v.toString()));
			}
		}
		return db;
	}
	
	private static final String DIMENSION = "dimension";
	private static final String DATA = "data";
}
