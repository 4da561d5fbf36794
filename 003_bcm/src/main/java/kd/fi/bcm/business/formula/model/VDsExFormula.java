/*
 * External-model formula with no key: fillBack stores either the raw result map or, for a row
 * list, a single cell or the whole list. The other fields hold data-source settings such as the
 * short-number map, app type, data set number and parameters, which callers set and read.
 */
package kd.fi.bcm.business.formula.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 获取外部模型数据
 *
 */
public class VDsExFormula extends Formula {
	
	private Map<String, String> shortNumber2Num = null;

	private DynamicObject isNgmodel = null;

	
	private boolean isSelfDataSource = false;

	private String appType = null;

	private String dataSetNumber = null;	
 
	/**
	 * Starts as an empty map; setParams replaces it.
	 */
	Map<String, Object> params =new HashMap<String, Object>(16);
	
	
	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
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


	public void setSelfDataSource(boolean isSelfDataSource) {
		this.isSelfDataSource = isSelfDataSource;
	}


	public VDsExFormula() {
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
		return "V_DS_EX";
	}

	@Override
	public void fillBack(Map<String, Object> result) {
		// The whole map becomes the value, unchanged.
		setValue(result);
	}

	@Override
	public String getKey() {
		return null;
	}
	
	
	public void fillBack(List<Map<String, Object>> res) {
		setValue(getReturnValue(res));
	}
	
	
	protected Object getReturnValue(List<Map<String, Object>> res) {
		Object db = null;
		// Only one row with one column is unwrapped: [{amount=5}] yields 5, while two rows, two
		// columns or a single null cell return the list itself.
		if (res.size() == 1) {
			if (res.get(0).size() == 1) {
				db = res.get(0).values().toArray()[0];
			}
		}
		if (Objects.nonNull(db)) {
			return db;
		}
		return res;
	}


	public boolean isSelfDataSource() {
		return isSelfDataSource;
	}


	public String getDataSetNumber() {
		return dataSetNumber;
	}
	

}
