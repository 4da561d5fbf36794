/*
 * Serializable data holder pairing the scene and change-type dimensions: where each sits in the
 * template, their member numbers, a change-type enum value, a scene member map and two lock flags.
 * It has no logic of its own; callers set and read the fields.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.TemplateDimEnum;

class SceneAndChangetypeModel implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private TemplateDimEnum SceneInWhere;
	private TemplateDimEnum ChangetypeInWhere;
	private String ChangeTypeMemNum;
	private String SceneMemNum;
	private DChangeTypeEnum sceneMemenum;
	
	/**
	 * Defaults to true, so a new instance requires locking until setNeedLock(false) is called.
	 */
	private boolean isNeedLock = true;

	/**
	 * Defaults to false and changes only through setLockAll.
	 */
	private boolean LockAll = false;
	//含义是获取变动类型下含有什么科目，或者有什么核算维度时，再得判断场景下含有什么科目，或者有什么核算维度
	//或者如果场景维度下包括什么科目，含有什么核算维度的时候，只有对应的场景下才进行判断变动类型
	public SceneAndChangetypeModel() {
	}

	/**
	 * Starts as an empty map; getSceneMem returns this same map, so changes made by callers alter
	 * the model.
	 */
	private Map<String, String> sceneMem = new HashMap<String, String>(16);
	

	public TemplateDimEnum getSceneInWhere() {
		return SceneInWhere;
	}

	public void setSceneInWhere(TemplateDimEnum sceneInWhere) {
		SceneInWhere = sceneInWhere;
	}

	public TemplateDimEnum getChangetypeInWhere() {
		return ChangetypeInWhere;
	}

	public void setChangetypeInWhere(TemplateDimEnum changetypeInWhere) {
		ChangetypeInWhere = changetypeInWhere;
	}

	public String getChangeTypeMemNum() {
		return ChangeTypeMemNum;
	}

	public void setChangeTypeMemNum(String changeTypeMemNum) {
		ChangeTypeMemNum = changeTypeMemNum;
	}

	public String getSceneMemNum() {
		return SceneMemNum;
	}

	public void setSceneMemNum(String sceneMemNum) {
		SceneMemNum = sceneMemNum;
	}

	public DChangeTypeEnum getSceneMemenum() {
		return sceneMemenum;
	}

	public void setSceneMemenum(DChangeTypeEnum sceneMemenum) {
		this.sceneMemenum = sceneMemenum;
	}

	public boolean isLockAll() {
		return LockAll;
	}

	public void setLockAll(boolean lockAll) {
		LockAll = lockAll;
	}
	public boolean isNeedLock() {
		return isNeedLock;
	}

	public void setNeedLock(boolean isNeedLock) {
		this.isNeedLock = isNeedLock;
	}

	public Map<String, String> getSceneMem() {
		return sceneMem;
	}

	/**
	 * Replaces the map reference rather than copying its entries.
	 */
	public void setSceneMem(Map<String, String> sceneMem) {
		this.sceneMem = sceneMem;
	}

	
}
