/*
 * V_DM formula: its key is the members of the second parameter's comma-separated dim.member list
 * joined with '|', cached after the first call, and fillBack reads that key from the result map.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * V_DM公式
 *
 */
public class VDmFormula extends Formula {
	private String key;

	public VDmFormula() {
	}

	@Override
	public void fillBack(Map<String, Object> result) {
		Object v = result.get(getKey());
		// A half-width or full-width dash string counts as zero.
		if (v!=null && v instanceof String && (v.toString().trim().equals("-")|| v.toString().trim().equals("－"))){
			v=0;
		}
		setValue(v);
	}

	@Override
	public String getKey() {
		if(key!=null){
			return key;
		}
		
		String dimAndMembers = getParam(this,1);
		// "Entity.E01, Account.A100" gives "E01|A100"; splitDimAndMemb trims the space after the
		// comma.
		List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
		List<String> list = Lists.transform(dim2MemList,
				dimMember -> splitDimAndMemb(dimMember)[1]);
		key = Joiner.on("|").join(list);
		return key;
	}

	@Override
	public String getName() {
		return "V_DM";
	}

	/**
	 * 格式化维度参数 必须如此格式： 维度.成员
	 * 
	 * @param param
	 * @return
	 */
	public static String[] splitDimAndMemb(String param) {
		param = param.trim();
		// Splits at the first '.'; a part without one makes substring throw.
		int first = param.indexOf('.');
		String dim = param.substring(0, first);
		String member = param.substring(first + 1);

		return new String[] { dim, member };
	}
	
	/**
	 * 获取指定序号参数值
	 * @param f
	 * @param index
	 * @return
	 */
	private String getParam(Formula f, int index){
		ParamItem modelParam = f.getParamList().get(index);
		String paramStr=" ";
        // StringExpr parameters give their string value; anything else uses toString.
        if(modelParam.getParam() instanceof StringExpr){
		    paramStr = ((StringExpr)modelParam.getParam()).getValue();
        }else{
            paramStr=modelParam.getParam().toString();
        }
		return paramStr;
	}
}
