/*
 * Builder-style parameter object for filtering an org structure by model, scene, year number and
 * period. It also carries a source code (from), two flags that default to true, an optional
 * special last date and a lazily created sorted dictionary. Setters for the flags, the dictionary
 * switch and the date return this, so calls can be chained.
 */
package kd.fi.bcm.business.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Date;

import kd.fi.bcm.common.cache.MemberReader;

public class FilterOrgStructParam {
	
	/**
	 * Codes stored in from; they are plain public static ints, not final, and from starts as
	 * FROM_COMMON.
	 */
	public static int FROM_COMMON = 1;
	public static int FROM_REPORT = 2;
	public static int FROM_REPORT_SAME = 7;
	public static int FROM_CHECK = 3;
	public static int FROM_TASK = 4;
	public static int FROM_CHECKELIM = 5;
	public static int FROM_MERGESTRUCT = 6;

	private long modelId;
	private long sceneId;
	private String yearNum;
	private long periodId;
	// 特殊日期的最后一天，单独保存
	private Date specialLastDate;
	private int from = FilterOrgStructParam.FROM_COMMON;
	
	//是否自动删除下级,默认true
	private boolean autoDelChild = true;

	//是否校验结构信息,默认true
	private boolean checkStructInfo = true;

	private boolean isOpenSortedDictionary = false;
	/**
	 * Null until getSortedDictionary first creates an empty HashBasedTable.
	 */
	private Table<String, Long, Integer> sortedDictionary;
	public FilterOrgStructParam(long modelId, long sceneId, String yearNum, long periodId) {
		this.modelId = modelId;
		this.sceneId = sceneId;
		this.yearNum = yearNum;
		this.periodId = periodId;
	}

	/**
	 * Resolves yearNum at construction: finds the model number from modelId, then the FY member
	 * with yearId under that model, and keeps its number. The member must exist, because getNumber
	 * is called on the result directly.
	 */
	public FilterOrgStructParam(long modelId, long sceneId, long yearId, long periodId) {
		this.modelId = modelId;
		this.sceneId = sceneId;
		this.yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
		this.periodId = periodId;
	}

	/**
	 * Note the argument order: checkStructInfo comes before autoDelChild here, while the fields
	 * are assigned the other way round.
	 */
	public FilterOrgStructParam(long modelId, long sceneId, long yearId, long periodId,boolean checkStructInfo,boolean autoDelChild) {
		this(modelId, sceneId, yearId, periodId);
		this.autoDelChild = autoDelChild;
		this.checkStructInfo = checkStructInfo;
	}

	public long getModelId() {
		return modelId;
	}
	public void setModelId(long modelId) {
		this.modelId = modelId;
	}
	public long getSceneId() {
		return sceneId;
	}
	public void setSceneId(long sceneId) {
		this.sceneId = sceneId;
	}
	public String getYearNum() {
		return yearNum;
	}
	public void setYearNum(String yearNum) {
		this.yearNum = yearNum;
	}
	public long getPeriodId() {
		return periodId;
	}
	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}
	public int getFrom() {
		return from;
	}
	public void setFrom(int from) {
		this.from = from;
	}

	public boolean isAutoDelChild() {
		return autoDelChild;
	}

	public FilterOrgStructParam setAutoDelChild(boolean autoDelChild) {
		this.autoDelChild = autoDelChild;
		return this;
	}

	public boolean isCheckStructInfo() {
		return checkStructInfo;
	}

	public FilterOrgStructParam setCheckStructInfo(boolean checkStructInfo) {
		this.checkStructInfo = checkStructInfo;
		return this;
	}

	public FilterOrgStructParam setOpenSortedDictionary(boolean openSortedDictionary) {
		isOpenSortedDictionary = openSortedDictionary;
		return this;
	}

	public boolean isOpenSortedDictionary() {
		return isOpenSortedDictionary;
	}
	/**
	 * @Description 获取排序字典
	 * 表格为方案-公司-排序
	 */
	public Table<String, Long, Integer> getSortedDictionary() {
		// Created on first access, so the caller always gets the same mutable table to fill.
		if (sortedDictionary == null){
			sortedDictionary = HashBasedTable.create();
		}
		return sortedDictionary;
	}

	public Date specialLastDate() {
		return this.specialLastDate;
	}


	/**
	 * @Description 保存特殊的最后一天结构中的日期信息
	 */
	public FilterOrgStructParam setSpecialLastDate(Date specialLastDate) {
		this.specialLastDate = specialLastDate;
		return  this;
	}
}
