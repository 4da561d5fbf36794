/*
 * P formula whose key is its own UUID, so each instance reads a separate result entry; the
 * overload accepts a BigDecimal directly.
 */
package kd.fi.bcm.business.formula.model;

import java.math.BigDecimal;
import java.util.Map;

/**
 * P公式
 *
 */
public class PFormula extends Formula {

	public PFormula() {
	}

	@Override
	public void fillBack(Map<String, Object> result) {
		setValue(result.get(getKey()));
	}

	@Override
	public String getKey() {
		return getUUID();
	}

	@Override
	public String getName() {
		return FormulaEnum.P.name();
	}
	
	public void fillBack(BigDecimal value) {
		setValue(value);
	}
}
