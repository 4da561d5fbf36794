/*
 * Holds the model, scenario, fiscal year and period ids that make up a working context, plus their
 * numbers, which are resolved lazily. The numbers can come in with the ids through the SimpleItem
 * constructor. Otherwise each getter fills its number on first use through MemberReader. Scenario,
 * year and period lookups all go through getModelNum, so the model number is resolved first. Each
 * id setter clears its own cached number, so the next getter call resolves it again for the new
 * id.
 */
package kd.fi.bcm.business;

import java.io.Serializable;
import java.util.Date;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 定义上下文
 */
public abstract class AbstractContext implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * 模型ID
	 */
	private long modelId;

	/**
	 * 情景ID
	 */
	private long scenarioId;

	/**
	 * 年度ID
	 */
	private long fyId;

	/**
	 * 会计期间ID
	 */
	private long periodId;

	private String modelNum;

	private String scenariodNum;

	private String fyNum;

	private String periodNum;

	/**
	 * Captured once, when the instance is created, and never refreshed by any method here.
	 */
	private Date curDate = new Date();

	public AbstractContext() {
		super();
	}

	public AbstractContext(long modelId, long scenarioId, long fyId, long periodId) {
		super();
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.fyId = fyId;
		this.periodId = periodId;
	}

	/**
	 * Ids are parsed from their text form, so each item's id must print as a long or
	 * Long.parseLong throws NumberFormatException.
	 */
	public AbstractContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
		super();
		this.modelId = Long.parseLong(model.id.toString());
		this.modelNum = model.number;
		this.scenarioId = Long.parseLong(scenario.id.toString());
		this.scenariodNum = scenario.number;
		this.fyId = Long.parseLong(fy.id.toString());
		this.fyNum = fy.number;
		this.periodId = Long.parseLong(period.id.toString());
		this.periodNum = period.number;
	}

	public long getModelId() {
		return modelId;
	}

	public long getScenarioId() {
		return scenarioId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public long getFyId() {
		return fyId;
	}

	/**
	 * Clearing the cached number makes getModelNum look it up again, so the number cannot lag
	 * behind the new id.
	 */
	public void setModelId(long modelId) {
		this.modelId = modelId;
		this.modelNum = null;
	}

	public void setScenarioId(long scenarioId) {
		this.scenarioId = scenarioId;
		this.scenariodNum = null;
	}

	public void setFyId(long fyId) {
		this.fyId = fyId;
		this.fyNum = null;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
		this.periodNum = null;
	}

	/**
	 * An empty or null cached value counts as unresolved, so an empty number returned by the
	 * lookup is looked up again on every call.
	 */
	public String getScenariodNum() {
		if (StringUtils.isEmpty(scenariodNum)) {
			scenariodNum = MemberReader.findScenaMemberById(getModelNum(), scenarioId).getNumber();
		}
		return scenariodNum;
	}

	public String getFyNum() {
		if (StringUtils.isEmpty(fyNum)) {
			fyNum = MemberReader.findFyMemberById(getModelNum(), fyId).getNumber();
		}
		return fyNum;
	}

	public String getPeriodNum() {
		if (StringUtils.isEmpty(periodNum)) {
			periodNum = MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
		}
		return periodNum;
	}

	/**
	 * Resolved at most once per id while the lookup returns a non-empty number; the other number
	 * getters depend on this value.
	 */
	public String getModelNum() {
		if (StringUtils.isEmpty(modelNum)) {
			modelNum = MemberReader.findModelNumberById(modelId);
		}
		return modelNum;
	}

	public Date curDate() {
		return curDate;
	}
}
