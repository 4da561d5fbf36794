/*
 * Prior-year formula keyed by all parameters joined with '#', so a and b give "a#b"; fillBack
 * looks that key up, or the overload takes a value directly.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;

import java.util.Map;

/**
 * 上年数公式
 */
public class LyvFormula extends Formula {

	public LyvFormula() {
	}

	@Override
	public void fillBack(Map<String, Object> result) {
		setValue(result.get(getKey()));
	}

	@Override
	public String getKey() {
		return Joiner.on('#').join(getParamList()) ;
	}

	@Override
	public String getName() {
		return FormulaEnum.Lyv.name();
	}
	
	public void fillBack(Object value) {
		setValue(value);
	}
}
