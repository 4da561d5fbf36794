/*
 * Reads model, scenario, year, period and org ids and a pkList from a property map into final
 * fields, and keeps the map so other keys can still be read through getProperty.
 */
package kd.fi.bcm.service;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.LongUtil;

class UserParam {


	private final Long model;
	private final Long scenario;
	private final Long year;
	private final Long period;
	private final List<Long> pkList;
	private final Long org;
	private final Map<String, Object> properTies;

	/**
	 * The map must not be null, since every field is read from it here; ids go through
	 * LongUtil.toLong so non-Long values can be converted.
	 */
	public UserParam(Map<String, Object> properTies) {
		this.model = LongUtil.toLong(properTies.get("model"));
		this.scenario = LongUtil.toLong(properTies.get("scenario"));
		this.year = LongUtil.toLong(properTies.get("year"));
		this.period = LongUtil.toLong(properTies.get("period"));
		this.org = LongUtil.toLong(properTies.get("org"));
		// pkList is cast without converting its elements, so they keep whatever type the caller
		// put in the list.
		this.pkList = (List<Long>) properTies.get("pkList");
		this.properTies = properTies;
	}


	public Long getModel() {
		return model;
	}

	public Long getScenario() {
		return scenario;
	}

	public Long getYear() {
		return year;
	}

	public Long getPeriod() {
		return period;
	}

	public List<Long> getPkList() {
		return pkList;
	}

	public Long getOrg() {
		return org;
	}

	public Object getProperty(String key) {
		return properTies == null ? null : properTies.get(key);
	}

}
