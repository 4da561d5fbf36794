/*
 * Segment detail-model formula for data-set retrieval: its key joins the members of the third
 * parameter's dim.member list with '|' and appends the fourth parameter, and fillMResult uses the
 * key to pick the list of rows from a grouped result map. The map fillBack does nothing.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 获取分部流水模型数据（数据集取数）
 */
public class VSDmExFormula extends FidmExtCommonFormula {
	private String key;
	private String formulatype;
	
	public VSDmExFormula() {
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
	
	public void fillMResult(Map<String, List<Map<String, Object>>> res){
		List<Map<String, Object>> result = res.get(getKey());
		setValue(result);
	}

	public String getFormulatype() {
		return formulatype;
	}

	public void setFormulatype(String formulatype) {
		this.formulatype = formulatype;
	}

	@Override
	public void fillBack(Map<String, Object> result) {
	}
	
	@Override
	public String getKey() {
		if(key!=null) {
			return key;
		}

		String dimAndMembers = getParam(this,2);
		// With no dimension list the key is all dimension short numbers joined with '|', rebuilt
		// on every call because it is not stored in key.
		if(StringUtils.isEmpty(dimAndMembers)) { 
			return Joiner.on("|").join(getAllDimShortNumber());
		}
		List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
		List<String> list = Lists.transform(dim2MemList,
				dimMember -> splitDimAndMemb(dimMember)[1]);
		
		
		String extMember = getParam(this,3);
		StringBuilder sb =new StringBuilder();
		sb.append(Joiner.on("|").join(list));
		sb.append("|");
		sb.append(extMember);
		// "Entity.E01,Account.A100" with "X1" gives "E01|A100|X1".
		key = sb.toString();
		
		return key;
	}

	@Override
	public String getName() {
		return "VS_DM_EX";
	}
	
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
