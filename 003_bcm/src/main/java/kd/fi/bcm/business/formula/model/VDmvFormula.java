/*
 * V_DM_V formula whose getKey is null; fillBack sums every value in the result map, whatever its
 * key, into one BigDecimal.
 */
package kd.fi.bcm.business.formula.model;

import java.math.BigDecimal;
import java.util.Map;

/**
 * v_dm_v公式
 */
public class VDmvFormula extends FidmCommonFormula {

	public VDmvFormula() {
	}

	@Override
	public void fillBack(Map<String, Object> result) {
		BigDecimal bg = new BigDecimal(0);
		for(Map.Entry<String,Object> map:result.entrySet()){
			Object v = map.getValue();
			// Nulls are skipped and dash strings count as zero; any other non-numeric string
			// throws NumberFormatException. Values 10, "-" and null total 10.
			if(v==null){
				continue;
			}
			if (v!=null && v instanceof String && (v.toString().trim().equals("-")|| v.toString().trim().equals("－"))){
				v=0;
			}
			bg=bg.add(new BigDecimal(v.toString()));
		}
		setValue(bg);
	}
	
	@Override
	public String getKey() {
		return null;
	}

	@Override
	public String getName() {
		return "V_DM_V";
	}

	/**
	 * 格式化维度参数 必须如此格式： 维度.成员
	 * 
	 * @param param
	 * @return
	 */
	public static String[] splitDimAndMemb(String param) {
		param = param.trim();
		int first = param.indexOf('.');
		String dim = param.substring(0, first);
		String member = param.substring(first + 1);

		return new String[] { dim, member };
	}
}
