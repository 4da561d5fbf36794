/*
 * V formula keyed by the member part of every parameter, joined with '|' and cached after the
 * first call; fillBack reads that key and turns a dash string into zero.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * V公式
 *
 */
public class VFormula extends Formula {
	
	private String key;

	public VFormula() {
	}

	@Override
	public void fillBack(Map<String, Object> result) {
		Object v = result.get(getKey());
		if (v!=null && v instanceof String && (v.toString().trim().equals("-")|| v.toString().trim().equals("－"))){
			v=0;
		}
		setValue(v);
	}

	@Override
	public String getKey() {
		if (key != null) {
			return key;
		}
		// Entity.E01 and Account.A100 give "E01|A100".
		List<String> list = Lists.transform(getParamList(), (ParamItem param)->splitDimAndMemb(param.toString())[1]);

		key = Joiner.on("|").join(list);
		
		return key;
	}
	
	@Override
	public String getName() {
		return "V";
	}

	/**
	 * 格式化维度参数 必须如此格式： 维度.成员
	 * @param param
	 * @return
	 */
	public static String[] splitDimAndMemb(String param) {
		param = param.trim();
		// Splits at the first '.'; a parameter without one makes substring throw.
		int first = param.indexOf('.');
		String dim = param.substring(0, first);
		String member = param.substring(first + 1);

		// A process-dimension member spelled arpt in any case is normalised to upper-case ARPT.
		if(DimTypesEnum.PROCESS.getShortNumber().contentEquals(dim) && "ARPT".equalsIgnoreCase(member))
			member = "ARPT";
		
		return new String[] { dim,  member };
	}
	public static String getVName(){
		return "V";
	}
}
