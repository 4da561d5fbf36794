/*
 * Holds the parameters for converting extended data, serialized as one object. Jackson builds it
 * from JSON through the seven-argument constructor, which sets the group, the extended model
 * number and the five context pairs; every other value is set through the setters. The getters
 * hand back the held references, so callers share and can change the maps and arrays in place.
 * Only filter and dimFilter start as empty maps and bizGroupIfMerge starts as true; every other
 * reference stays null until it is set.
 */
package kd.fi.bcm.business.extdata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

public class ConvertExtParam implements Serializable {
	/**
	 * Fixed stream version; changing the fields in a way that breaks serialized compatibility
	 * needs this number changed too.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The five context pairs (model, entity, fy, period, scene) each hold a Long and a String and
	 * are all set by the JSON constructor.
	 */
	private Pair<Long, String> model;
	private Pair<Long, String> entity;
	private Pair<Long, String> fy;
	private Pair<Long, String> period;
	private Pair<Long, String> scene;
	private String audittrail;

	private String targetCurrency;
	private String extGroup;
	private String extGroupType;
	private String extModelNumber;
	/**
	 * Both select arrays are stored as given, not copied, so a later change to the caller's array
	 * shows up here.
	 */
	private String[] extselects;
	private String[] dimselects;

	/**
	 * Declared as the concrete HashMap type, so its setter accepts only a HashMap, not any Map.
	 */
	private HashMap<String, String> orgCurrencyMap;

	// 列字段对应关系
	Map<String, String> fieldMappedForCols;
	// 维字段对应关系
	Map<String, String> fieldMappedForDims;

	@JsonCreator
	public ConvertExtParam(@JsonProperty("extGroup") String extGroup, @JsonProperty("extModelNumber") String extModelNumber,
			@JsonProperty("model") Pair<Long, String> model, @JsonProperty("entity") Pair<Long, String> entity, 
			@JsonProperty("fy") Pair<Long, String> fy,@JsonProperty("period") Pair<Long, String> period,
			@JsonProperty("scene") Pair<Long, String> scene) {
		this.extGroup = extGroup;
		this.extModelNumber = extModelNumber;
		this.model = model;
		this.entity = entity;
		this.fy = fy;
		this.period = period;
		this.scene = scene;
	}

	/**
	 * Starts as an empty map so getFilter is non-null by default; setFilter(null) removes that
	 * guarantee.
	 */
	private Map<String, Object[]> filter = new HashMap<>();
	/**
	 * Like filter, starts empty and can be replaced wholesale by setDimFilter.
	 */
	private Map<String, String[]> dimFilter = new HashMap<>();
	private List<String> cols;
	private Map<String, String> numericcols;

	/**
	 * Nested map of String to String to BigDecimal with package access, so other classes in this
	 * package can also reach it without the accessors.
	 */
	Map<String, Map<String, BigDecimal>> memberRateMap;
	
	/**
	 * Defaults to true, so it stays on unless setBizGroupIfMerge(false) is called.
	 */
	private boolean bizGroupIfMerge = true;

	public String getExtGroup() {
		return extGroup;
	}

	public void setExtGroup(String extGroup) {
		this.extGroup = extGroup;
	}

	public Map<String, String> getNumericcols() {
		return numericcols;
	}

	public void setNumericcols(Map<String, String> numericcols) {
		this.numericcols = numericcols;
	}

	public String getExtGroupType() {
		return extGroupType;
	}

	public void setExtGroupType(String extGroupType) {
		this.extGroupType = extGroupType;
	}

	public String getExtModelNumber() {
		return extModelNumber;
	}

	public void setExtModelNumber(String extModelNumber) {
		this.extModelNumber = extModelNumber;
	}

	public List<String> getCols() {
		return cols;
	}

	public void setCols(List<String> cols) {
		this.cols = cols;
	}

	public String getTargetCurrency() {
		return targetCurrency;
	}

	public void setTargetCurrency(String targetCurrency) {
		this.targetCurrency = targetCurrency;
	}

	public Pair<Long, String> getModel() {
		return model;
	}

	public void setModel(Pair<Long, String> model) {
		this.model = model;
	}

	public Pair<Long, String> getEntity() {
		return entity;
	}

	public void setEntity(Pair<Long, String> entity) {
		this.entity = entity;
	}

	public Pair<Long, String> getFy() {
		return fy;
	}

	public void setFy(Pair<Long, String> fy) {
		this.fy = fy;
	}

	public Pair<Long, String> getPeriod() {
		return period;
	}

	public void setPeriod(Pair<Long, String> period) {
		this.period = period;
	}

	public Pair<Long, String> getScene() {
		return scene;
	}

	public void setScene(Pair<Long, String> scene) {
		this.scene = scene;
	}


	public String[] getExtselects() {
		return extselects;
	}

	public void setExtselects(String[] extselects) {
		this.extselects = extselects;
	}

	public Map<String, String> getFieldMappedForCols() {
		return fieldMappedForCols;
	}

	public void setFieldMappedForCols(Map<String, String> fieldMappedForCols) {
		this.fieldMappedForCols = fieldMappedForCols;
	}

	public Map<String, String> getFieldMappedForDims() {
		return fieldMappedForDims;
	}

	public void setFieldMappedForDims(Map<String, String> fieldMappedForDims) {
		this.fieldMappedForDims = fieldMappedForDims;
	}

	public String[] getDimselects() {
		return dimselects;
	}

	public void setDimselects(String[] dimselects) {
		this.dimselects = dimselects;
	}

	public Map<String, Object[]> getFilter() {
		return filter;
	}

	/**
	 * Replaces the whole map rather than merging into it, so entries the caller added to the old
	 * map through getFilter are dropped.
	 */
	public void setFilter(Map<String, Object[]> filter) {
		this.filter = filter;
	}

	public Map<String, String[]> getDimFilter() {
		return dimFilter;
	}

	public void setDimFilter(Map<String, String[]> dimFilter) {
		this.dimFilter = dimFilter;
	}

	public Map<String, Map<String, BigDecimal>> getMemberRateMap() {
		return memberRateMap;
	}

	public void setMemberRateMap(Map<String, Map<String, BigDecimal>> memberRateMap) {
		this.memberRateMap = memberRateMap;
	}

	public HashMap<String, String> getOrgCurrencyMap() {
		return orgCurrencyMap;
	}

	public void setOrgCurrencyMap(HashMap<String, String> orgCurrencyMap) {
		this.orgCurrencyMap = orgCurrencyMap;
	}

	public String getAudittrail() {
		return audittrail;
	}

	public void setAudittrail(String audittrail) {
		this.audittrail = audittrail;
	}

	public boolean isBizGroupIfMerge() {
		return bizGroupIfMerge;
	}

	public void setBizGroupIfMerge(boolean bizGroupIfMerge) {
		this.bizGroupIfMerge = bizGroupIfMerge;
	}


}
