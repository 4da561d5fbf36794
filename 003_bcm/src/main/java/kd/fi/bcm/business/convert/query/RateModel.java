/*
 * Carries the exchange rates resolved for one entity. There are three beginning-of-year rates
 * (plain, average and user-defined) and three current rates (period-end, average and
 * user-defined). A map from rate number to value supports lookup by code. The model also records
 * whether rates are applied by multiplication, the precision and the entity number.
 */
package kd.fi.bcm.business.convert.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 汇率模型
 */
public class RateModel implements Serializable {

	private static final long serialVersionUID = 1L;
	/** 年初汇率 */
	private BigDecimal beginyearRate;
	/** 年初平均汇率 */
	private BigDecimal beginyearAvgRate;
	/** 年初自定义汇率 */
	private BigDecimal beginyearUfRate;
	/** 期末汇率 */
	private BigDecimal periodendRate;
	/** 平均汇率 */
	private BigDecimal averageRate;
	/** 自定义汇率 */
	private BigDecimal userdefineRate;
	/** 汇率编码到汇率值的映射 */
	private Map<String, BigDecimal> rateMap;

	/**
	 * False in EMPTY_RATE_MODEL and in any instance built without an explicit value.
	 */
	private boolean isMultiply = false;
	private int precision;
	private String entityNum;

	/**
	 * Built by the private no-argument constructor, so every rate getter on it returns null and
	 * getRateByNumber returns zero. Its setters still work, so setting a value on it changes it
	 * for every user of the constant.
	 */
	public static final RateModel EMPTY_RATE_MODEL = new RateModel();

	private RateModel() {

	}

	/**
	 * The map reference is stored as given, so later changes to the caller's map show up in
	 * getRateByNumber.
	 */
	public RateModel(BigDecimal beginyearRate, BigDecimal beginyearAvgRate, BigDecimal beginyearUfRate, BigDecimal periodendRate, BigDecimal averageRate,
			BigDecimal userdefineRate, Map<String, BigDecimal> rateMap, boolean isMultiply, int precision, String entityNum) {
		this.beginyearRate = beginyearRate;
		this.beginyearAvgRate = beginyearAvgRate;
		this.beginyearUfRate = beginyearUfRate;
		this.periodendRate = periodendRate;
		this.averageRate = averageRate;
		this.userdefineRate = userdefineRate;
		this.rateMap = rateMap;
		this.isMultiply = isMultiply;
		this.precision = precision;
		this.entityNum = entityNum;
	}

	/**
	 * 通过汇率名称编码，取得汇率值；未找到时返回0
	 */
	public BigDecimal getRateByNumber(String rateNumber) {
		// A null map and a missing code both yield ZERO, so a zero result cannot tell an absent
		// rate from a stored zero.
		if (rateMap != null) {
			BigDecimal rate = rateMap.get(rateNumber);
			if (rate != null) {
				return rate;
			}
		}
		return BigDecimal.ZERO;

	}

	public BigDecimal getBeginyearRate() {
		return beginyearRate;
	}

	public void setBeginyearRate(BigDecimal beginyearRate) {
		this.beginyearRate = beginyearRate;
	}

	public BigDecimal getPeriodendRate() {
		return periodendRate;
	}

	public void setPeriodendRate(BigDecimal periodendRate) {
		this.periodendRate = periodendRate;
	}

	public BigDecimal getAverageRate() {
		return averageRate;
	}

	public void setAverageRate(BigDecimal averageRate) {
		this.averageRate = averageRate;
	}

	public BigDecimal getUserdefineRate() {
		return userdefineRate;
	}

	public BigDecimal getBeginyearAvgRate() {
		return beginyearAvgRate;
	}

	public BigDecimal getBeginyearUfRate() {
		return beginyearUfRate;
	}

	public void setUserdefineRate(BigDecimal userdefineRate) {
		this.userdefineRate = userdefineRate;
	}

	public boolean isMultiply() {
		return isMultiply;
	}

	public void setMultiply(boolean isMultiply) {
		this.isMultiply = isMultiply;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public void setEntityNum(String entityNum) {
		this.entityNum = entityNum;
	}

	/**
	 * Both methods only delegate to Object, and equals is not overridden. Printing, hashing and
	 * equality are therefore all identity-based.
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
