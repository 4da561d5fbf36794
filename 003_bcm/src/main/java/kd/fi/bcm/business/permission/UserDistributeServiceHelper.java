/*
 * Static entry points for permission lookups on users, user groups and task distributions. Each
 * method builds a new UserDistributeSpreadLogic and returns its result unchanged, so this class
 * keeps no state and adds no caching of its own.
 */
package kd.fi.bcm.business.permission;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class UserDistributeServiceHelper {
	
	public static DynamicObjectCollection queryAllTaskByCatalogId(long userId) {
		UserDistributeSpreadLogic udsl = new UserDistributeSpreadLogic();
		return udsl.queryAllTaskByCatalogId(userId);
	}

	public static List<Long> queryFromUserDistribute(long userId) {
		UserDistributeSpreadLogic udsl = new UserDistributeSpreadLogic();
		return udsl.queryFromUserDistribute(userId);
	}

	public static Set<Long> queryAllGroupByUserId(long userId) {
		UserDistributeSpreadLogic udsl = new UserDistributeSpreadLogic();
		Set<Long> queryAllGroupByUserId = udsl.queryAllGroupByUserId(userId);
		return queryAllGroupByUserId;
	}
	
	/**
	 * Unlike the single-id overload, this one takes group ids and returns the ids of users placed
	 * directly in those groups.
	 */
	public static Set<Long> queryAllGroupByUserId(Set<Long> userIds){
		UserDistributeSpreadLogic udsl = new UserDistributeSpreadLogic();
		Set<Long> queryAllGroupByUserId = udsl.queryAllGroupByUserId(userIds);
		return queryAllGroupByUserId;
	}

	public static DynamicObjectCollection queryAllUsersByGroupId(Object userGroupId) {
		UserDistributeSpreadLogic udsl = new UserDistributeSpreadLogic();
		return udsl.queryAllUsersByGroupId(userGroupId);
	}
	
	/**
	 * Batch form of queryAllUsersByGroupId: one query covers every listed group and returns the
	 * same user columns.
	 */
	public static DynamicObjectCollection queryAllUsersByGroupIds(List<Long> userGroupIds){
		UserDistributeSpreadLogic udsl = new UserDistributeSpreadLogic();
		return udsl.queryAllUsersByGroupIds(userGroupIds);
	}

}
