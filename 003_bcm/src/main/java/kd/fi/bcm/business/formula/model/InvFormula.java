/*
 * Investment formula that sums amounts pushed in through add() and publishes the total only when
 * the no-argument fillBack() is called; the map-based fillBack ignores its input.
 */
package kd.fi.bcm.business.formula.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.fi.bcm.business.formula.param.ParamList;

public class InvFormula extends Formula {

	private Date startDate;

	private Date endDate;

	private BigDecimal result = BigDecimal.ZERO;
	
	private String currency;
	
	/**
	 * 返回结果只存在与各个类型的fillBack,这里面不做处理
	 */
	@Override
	public void fillBack(Map<String, Object> result) {

	}
	
	@Override
	public String getKey() {
		ParamList paramList = getParamList();
		// The key is the first three parameters, each followed by '#', so parameters A, B and C
		// give "A#B#C#".
		String key = paramList.get(0).toString() + '#' + paramList.get(1).toString()+'#' +paramList.get(2).toString()+'#';
		
		return key;
	}

	@Override
	public String getName() {
		return FormulaEnum.Inv.name();
	}

	
	public void fillBack(){
		setValue(result);
	}
	
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	/**
	 * A null value throws NullPointerException from BigDecimal.add.
	 */
	public void add(BigDecimal value){
		result = result.add(value);
	}
	
	public String getInvesteeCompany() {
		return getParamList().get(0).toString();
	}

	public String getCurrency() {
		// Read lazily from the fourth parameter unless setCurrency ran first.
		if(currency == null)
			currency = getParamList().get(3).toString();
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
}
