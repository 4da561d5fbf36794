/*
 * Formula that reads segment detail-model data: its key joins the members from the third
 * parameter's dim.member list and appends the second parameter, and fillResult uses that key to
 * pick a value from the result map. The key is built once and cached in a field.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 获取分部流水模型数据
 */
public class VDmExFormula extends FidmExtCommonFormula {
	private String key;
	
	public VDmExFormula() {
	}

	@Override
	public void fillBack(Map<String, Object> result) {
	}
	
	/**
	 * 格式化维度参数 必须如此格式： 维度.成员
	 * 
	 * @param param
	 * @return
	 */
	public static String[] splitDimAndMemb(String param) {
		// The parameter must contain '.'; otherwise indexOf is -1 and substring throws. Only the
		// first '.' splits, so "A.B.C" yields A and B.C.
		param = param.trim();
		int first = param.indexOf('.');
		String dim = param.substring(0, first);
		String member = param.substring(first + 1);

		return new String[] { dim, member };
	}

	public void fillResult(Map<String, Object> result){
		Object v = result.get(getKey());
		setValue(v);
	}
	
	@Override
	public String getKey() {
		if(key!=null) {
			return key;
		}

		String extNumber = getParam(this, 1);

		int startIndex = 2;
		String dimAndMembers = getParam(this, startIndex);
		List<String> list = new ArrayList<>(8);

		if (StringUtils.isNotEmpty(dimAndMembers)) {
			List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
			// keep the member part of each dim.member entry in the key
			list.addAll(Lists.transform(dim2MemList, dimMember -> splitDimAndMemb(dimMember)[1]));
		}
		// "EXT01" with "Entity.E01,Account.A100" gives "E01|A100|EXT01"; an empty list gives
		// "|EXT01".
		StringBuilder sb =new StringBuilder();
		sb.append(Joiner.on("|").join(list));
		sb.append("|");
		sb.append(extNumber);
		key = sb.toString();
		return key;
	}

	@Override
	public String getName() {
		return "V_DM_EX";
	}
	
	
	/**
	 * 获取参数值
	 * @param index
	 * @return
	 */
	private String getParam(Formula f, int index){
		ParamItem modelParam = f.getParamList().get(index);
		String paramStr=" ";
        // StringExpr parameters give their string value; others use toString.
        if(modelParam.getParam() instanceof StringExpr){
		    paramStr = ((StringExpr)modelParam.getParam()).getValue();
        }else{
            paramStr=modelParam.getParam().toString();
        }
		return paramStr;
	}

}
