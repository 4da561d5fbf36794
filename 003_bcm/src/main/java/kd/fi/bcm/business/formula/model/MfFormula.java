/*
 * Scheme formula keyed by all parameters joined with '#'; fillBack reads that entry from the
 * result map, or the overload sets a value directly.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;

import java.util.Map;

/**
 * 方案公式
 */
public class MfFormula extends Formula {

	public MfFormula() { 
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
		return FormulaEnum.Mf.name();
	}
	
	public void fillBack(Object value) {
		setValue(value);
	}
}
