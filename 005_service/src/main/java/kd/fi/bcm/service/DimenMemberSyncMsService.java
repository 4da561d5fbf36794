/*
 * Declares member create, update, merge and sync calls, each taking an Object or Map parameter and
 * returning a string. It also declares lower-level helpers that read or build DynamicObject
 * records directly.
 */
package kd.fi.bcm.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 接口名称：维度成员同步
 */
public interface DimenMemberSyncMsService {
	
	/**
	 * 创建维度成员
	 * @param param
	 */
	public String createDimensionMember(Object param); 
	
	/**
	 * 修改维度成员
	 * @param param
	 */
	public String updateDimensionMember(Object param); 
	
	/**
	 * 合并维度成员
	 * 
	 * @param param
	 */
	public String createAndUpdate(Object param);
	
	/**
	 * 初始化科目成员
	 */
	public String addAccountMember(Object param);
	/**
	 * 主体同步接口
	 */
	public String syncEntityMember(Object param);

	/**
	 * 新增币种成员
	 */
    public String addCurrencyMember(Map<String, Object> param);

	/**
	 * 应用维度成员同步到多个维度
	 * @param param 维度成員信息
	 */
	String syncDimensionMembers(Map<String, Object> param);

	/**
	 * Takes a list of tree records and two flags, and reports its outcome as a boolean.
	 */
	boolean createICMember(List<DynamicObject> dyTrees, boolean isIc, boolean isInner);

	/**
	 * Returns an int for the given record id within the named entity.
	 */
	int getDSeq(long id, String entity);

	DynamicObject getHwParam(Long modelID);

	List<DynamicObject> getneedSaves(DynamicObject parentObject, DynamicObject[] maindatas, DynamicObject[] datas);

	/**
	 * Unlike getneedSaves, this returns nothing and instead adds to the needSaves list that the
	 * caller supplies.
	 */
	void buildNeedSaves(Map map, DynamicObject parentObject, List<DynamicObject> needSaves);

	/**
	 * Looks up records by a table name string and returns them as an array.
	 */
	DynamicObject[] getMidDatasByDim(String midtablename);
}
