/*
 * Carries the model, scenario, year and period passed to the parent context, plus an optional
 * collection of orgs, a flow step, a list of data objects, a free-form data map and one flag.
 * Callers pass data between steps by putting it on this object; the list and map start empty but
 * can be replaced.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.model.SimpleItem;

public class McContext extends AbstractContext{
	
	/**
	 * Stays null when the four-argument constructor is used, so callers of getOrgList must allow
	 * for null.
	 */
	private Collection<SimpleItem> orgList;
	
	DynamicObject flowStep;
	
	/**
	 * Starts as an empty list, but setDataList can replace it with any list, including null.
	 */
	List<DynamicObject> dataList = new ArrayList<>();

	private Map<String, Object> dataMap = new HashMap<>();


	/**
	 * Defaults to false until setIgnoreOrgEffect changes it.
	 */
	private boolean isIgnoreOrgEffect = false;
	
	public McContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
		super(model, scenario, fy, period);
	}

	public McContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, Collection<SimpleItem> orgList) {
		super(model, scenario, fy, period);
		this.orgList = orgList;
	}


	public Collection<SimpleItem> getOrgList() {
		return orgList;
	}


	public DynamicObject getFlowStep() {
		return flowStep;
	}


	public void setFlowStep(DynamicObject flowStep) {
		this.flowStep = flowStep;
	}


	public List<DynamicObject> getDataList() {
		return dataList;
	}


	public void setDataList(List<DynamicObject> dataList) {
		this.dataList = dataList;
	}


	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<String, Object> dataMap) {
		this.dataMap = dataMap;
	}

	public boolean isIgnoreOrgEffect() {
		return isIgnoreOrgEffect;
	}

	public void setIgnoreOrgEffect(boolean ignoreOrgEffect) {
		isIgnoreOrgEffect = ignoreOrgEffect;
	}
}
