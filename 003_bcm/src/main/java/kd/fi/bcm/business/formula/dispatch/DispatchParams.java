/*
 * Collects the arguments of an external formula call and serializes them as a single JSON string
 * keyed by FormulaConstants names. The named constructor reads the formula's registered
 * configuration to obtain its canonical name and ordered parameter names. Callers then add
 * per-formula parameters, common parameters, cell references and common assist dimensions before
 * calling toJson.
 */
package kd.fi.bcm.business.formula.dispatch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;

/**
 * 调度分发参数实体
 */
public class DispatchParams {

	//外部函数名
	protected String formulaName;
	//Excel/自定义函数表达式,store数值/表达式
	private Map<String, List<Object>> paramMap = new HashMap<>();
	//公共参数信息
	private Map<String, Object> commParam;
	//引用参数信息
	private Map<String, Set<String>> refParam;
	//提取公共维度
	private HashMultimap<String, String> commonAssistDim;

	//函数配置的参数名列表
	private List<String> formulaParamNames = new ArrayList<>(10);

	public DispatchParams(String formulaName) {
		// The configured "number" replaces the given name, and each entry of the "param" list adds
		// its "number" to formulaParamNames in list order.
		Map formulaConfig = ExternalFormulaLoader.getInstance().getFormulaConfig(formulaName);
		String caseformulaName = formulaConfig.get("number").toString();
		this.formulaName = caseformulaName;
		for( Map param : (List<Map>)formulaConfig.get("param")){
			formulaParamNames.add( param.get("number").toString());
		}
	}

	public DispatchParams() {
	}
	public void setFormulaName(String formulaName) {
		this.formulaName = formulaName;
	}

	public void setFormulaParamNames(List<String> formulaParamNames) {
		this.formulaParamNames = formulaParamNames;
	}

	/**
	 * 添加公式参数信息
	 */
	public void addFormulaParam(String formulaUuid, List<Object> params) {
		// Keyed by formula UUID; a second call with the same UUID replaces the earlier list.
		paramMap.put(formulaUuid, params);
	}

	/**
	 * 设置公共参数信息
	 */
	public void addCommonParam(Map<String, Object> commParam) {
		this.commParam = commParam;
	}

	/**
	 * 设置单元格引用参数
	 */
	public void addRefParam(Map<String, Set<String>> refParam) {
		this.refParam = refParam;
	}

	// 设置提取出的公共维度
	public void addCommonAssistDim(HashMultimap<String, String> commonAssistDim){
		this.commonAssistDim = commonAssistDim;
	}

	public String toJson() {
		JSONObject objJson = new JSONObject();
		objJson.put(FormulaConstants.F_NAME, formulaName);

		objJson.put(FormulaConstants.F_PARAM, paramMap);
		if(commParam != null) {
			// Writes into the very map passed to addCommonParam, which is kept by reference;
			// parameter names are only emitted when common parameters were set.
			commParam.put("formulaParamNames",formulaParamNames);
			objJson.put(FormulaConstants.F_COMMON_PARAM, commParam);
		}
		objJson.put(FormulaConstants.F_REF_PARAM, refParam);
		objJson.put(FormulaConstants.COMMON_ASSIST_DIM,commonAssistDim);
		return objJson.toJSONString();
	}

	public String getFormulaName() {
		return formulaName;
	}
}
