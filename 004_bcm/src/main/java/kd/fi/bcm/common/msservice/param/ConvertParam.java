/*
 * Carries a conversion request's inputs between processes as JSON: template, currency pair, model,
 * dimension scopes and two flags. Callers set the first three through the constructor and then add
 * scopes. toString produces the JSON, and cast2Self parses it back.
 */
package kd.fi.bcm.common.msservice.param;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.Pair;

public class ConvertParam {

	private Map<String, String[]> dimScope = new HashMap<>();
	private Object templateId;
	private Pair<Long, String> cvtCurrency;
	private Map<String, Pair<String, Long>> fixScopeParam = new HashMap<>();
	private Pair<Long, String> model;
	/**
	 * Status monitoring defaults to on and forced execution to off until a setter changes them.
	 */
	private boolean isNeedMonitorDataStatus = true;
	private boolean isForceExec = false;


	public ConvertParam() {
		super();
	}

	public ConvertParam(Object templateId, Pair<Long, String> cvtCurrency, Pair<Long, String> model) {
		super();
		this.templateId = templateId;
		this.cvtCurrency = cvtCurrency;
		this.model = model;
	}

	/**
	 * A later call replaces the members stored earlier for the same dimension. For example,
	 * addScope("D","A","B") then addScope("D","C") leaves only {"C"}. Passing no members stores an
	 * empty array.
	 */
	public void addScope(String dimNum, String... membsNum) {
		this.dimScope.put(dimNum, membsNum);
	}

	public Map<String, String[]> getScope() {
		return dimScope;
	}

	/**
	 * Keeps one fixed member per dimension, as a pair of member number and id. A later call for
	 * the same dimension replaces it.
	 */
	public void addFixScope(String dimNum, String membNum, Long membId) {
		this.fixScopeParam.put(dimNum, Pair.onePair(membNum, membId));
	}

	public Map<String, Pair<String, Long>> getFixScopeParam() {
		return fixScopeParam;
	}

	public Object getTemplateId() {
		return templateId;
	}

	public Pair<Long, String> getModel() {
		return model;
	}

	public Pair<Long, String> getCvtCurrency() {
		return cvtCurrency;
	}

	public boolean isNeedMonitorDataStatus() {
		return isNeedMonitorDataStatus;
	}

	public void setNeedMonitorDataStatus(boolean isNeedMonitorDataStatus) {
		this.isNeedMonitorDataStatus = isNeedMonitorDataStatus;
	}

	public boolean isForceExec() {
		return isForceExec;
	}

	public void setForceExec(boolean forceExec) {
		isForceExec = forceExec;
	}

	@Override
	public String toString() {
		try {
			return JSONUtils.toString(this);
		}catch (IOException e){
			// A JSON failure becomes a KDBizException built from the IOException message.
			throw new KDBizException(e.getMessage());
		}
	}

	public static ConvertParam cast2Self(String json){
		try {
			return JSONUtils.cast(json, ConvertParam.class);
		}catch (IOException e){
			throw new KDBizException(e.getMessage());
		}
	}
}
