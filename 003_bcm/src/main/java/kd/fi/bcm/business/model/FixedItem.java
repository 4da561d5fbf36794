/*
 * Serializable key of the dimension members that place a piece of data: model, scenario, fy and
 * period, with optional entity, org, scheme and an org list. Jackson builds it through the
 * five-argument newOne, which maps the JSON property "org" to entity. equals and hashCode cover
 * model, fy, period, scenario and scheme only. The id/number getters and getInfo unwrap the
 * SimpleItem members and need those members to be set.
 */
package kd.fi.bcm.business.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class FixedItem implements Serializable{

	private static final long serialVersionUID = 1L;
	private SimpleItem model;
	private SimpleItem fy;
	private SimpleItem period;

	private SimpleItem scenario;
	private SimpleItem entity;
	private SimpleItem org;
	private SimpleItem scheme;
	/**
	 * Starts empty; setOrgList replaces the reference rather than copying into it.
	 */
	private List<SimpleItem> orgList = new ArrayList<>(10);

	private FixedItem(SimpleItem model,SimpleItem scenario,SimpleItem fy,  SimpleItem period){
		this.model = model;
		this.scenario = scenario;
		this.fy = fy ;
		this.period = period;
	}
	private FixedItem(SimpleItem model,SimpleItem scenario,SimpleItem fy,  SimpleItem period, SimpleItem entity){
		this.model = model;
		this.scenario = scenario;
		this.fy = fy ;
		this.period = period;
		this.entity = entity;
	}

	/**
	 * Mode DISABLED makes Jackson ignore this factory, so only the five-argument one below is used
	 * for JSON.
	 */
	@JsonCreator(mode = JsonCreator.Mode.DISABLED)
	public static FixedItem newOne(@JsonProperty("model") SimpleItem model,
			@JsonProperty("scenario") SimpleItem scenario, @JsonProperty("fy") SimpleItem fy, @JsonProperty("period") SimpleItem period) {
		return new FixedItem(model, scenario, fy, period);
	}

	@JsonCreator
	public static FixedItem newOne(@JsonProperty("model") SimpleItem model,
			@JsonProperty("scenario") SimpleItem scenario, @JsonProperty("fy") SimpleItem fy, @JsonProperty("period") SimpleItem period,
			@JsonProperty("org")SimpleItem entity) {
		return new FixedItem(model, scenario, fy, period, entity);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// hashCode uses the member ids (a missing scheme counts as null), so items whose ids
		// differ are rejected early.
		if (hashCode() != o.hashCode()) {
			return false;
		}
		FixedItem fixedItem = (FixedItem) o;
		// After the hash check, members are compared with ==, so two items are equal only when
		// they share the same SimpleItem instances. Entity, org and orgList are not compared.
		return model == fixedItem.model
				&& fy == fixedItem.fy
				&& period== fixedItem.period
				&& scenario == fixedItem.scenario
				&& scheme==fixedItem.scheme;
	}

	@Override
	public int hashCode() {
		// model, fy, period and scenario must be non-null; scheme may be null and then contributes
		// null to the hash.
		return Objects.hash(model.getId(), fy.getId(), period.getId(), scenario.getId() ,scheme == null ? null : scheme.getId());
	}

	public SimpleItem getModel() {
		return model;
	}

	public SimpleItem getFy() {
		return fy;
	}

	public SimpleItem getPeriod() {
		return period;
	}


	public SimpleItem getScenario() {
		return scenario;
	}

	public SimpleItem getEntity() {
		return entity;
	}

	public void setOrg(SimpleItem org) {
		this.org = org;
	}

	public SimpleItem getOrg(){
		return  org;
	}
	public SimpleItem getScheme() {
		return scheme;
	}

	public void setScheme(SimpleItem scheme) {
		this.scheme = scheme;
	}

	public void setOrgList(List<SimpleItem> orgList) {
		this.orgList = orgList;
	}

	public Collection<SimpleItem> getOrgList() {
		return orgList;
	}

	public long getModelId(){
		return (long) model.getId();
	}
	public long getScenarioId(){
		return (long) scenario.getId();
	}
	public long getFyId(){
		return (long) fy.getId();
	}
	public long getPeriodId(){
		return (long) period.getId();
	}
	/**
	 * Entity, org and scheme are optional, so their id and number getters require the member to
	 * have been set first.
	 */
	public long getEntityId(){
		return (long) entity.getId();
	}
	public long getOrgId(){
		return (long) org.getId();
	}
	public long getSchemeId(){
		return (long) scheme.getId();
	}
	
	public String getModelNum(){
		return model.getNumber();
	}
	public String getScenarioNum(){
		return scenario.getNumber();
	}
	public String getFyNum(){
		return fy.getNumber();
	}

	public String getPeriodNum(){
		return period.getNumber();
	}
	public String getEntityNum(){
		return entity.getNumber();
	}
	public String getOrgNum(){
		return org.getNumber();
	}

	public String getSchemeNum(){
		return scheme.getNumber();
	}

	/**
	 * 获取数据定位信息
	 * @return
	 */
	public String getInfo(){
		// Builds "entity-scenario-fy-period", e.g. E1, S, F and P give "E1-S-F-P". It needs
		// entity, so the item must come from the five-argument newOne.
		StringBuilder sb = new StringBuilder(getEntityNum());
		sb.append("-");
		sb.append(getScenarioNum());
		sb.append("-");
		sb.append(getFyNum());
		sb.append("-");
		sb.append(getPeriodNum());
		return sb.toString();
	}
	
	public String getNoEntityInfo() {
		// The same text without the entity part, e.g. "S-F-P", so it also works for items built
		// without an entity.
		StringBuilder sb = new StringBuilder(getScenarioNum());
		sb.append("-");
		sb.append(getFyNum());
		sb.append("-");
		sb.append(getPeriodNum());
		return sb.toString();
	}
}
