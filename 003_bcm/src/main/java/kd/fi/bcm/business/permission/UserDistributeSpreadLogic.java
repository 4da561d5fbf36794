/*
 * Resolves a user's group memberships, the task catalogs distributed to the user or their groups,
 * and the tasks in those catalogs, by querying platform tables. queryAllTaskByCatalogId chains
 * into queryFromUserDistribute, which chains into queryAllGroupByUserId. Group membership for one
 * user can be served from the per-thread ThreadCache. The other methods read group members
 * straight from bos_usergroupstaff.
 */
package kd.fi.bcm.business.permission;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class UserDistributeSpreadLogic {
	
	private static final String USER = "user.id";
	private static final String USER_GROUP_ID = "usergroup.id";
	
	
	/**
	 * Two steps: gather the catalog ids the user can reach, then load the id, name and parent of
	 * each bcm_taskconfig row whose taskcatalog is among them.
	 */
	DynamicObjectCollection queryAllTaskByCatalogId(long userId) {// 获取用户的所有可填报的主表任务
		// 1.查询获取用户的所有权限分配的主表任务组
		List<Long> taskCatalogIdList = queryFromUserDistribute(userId);
		// 2.根据主表任务组查询任务
		QFilter filter1 = new QFilter("taskcatalog", "in", taskCatalogIdList);
		String selectFields = "id,name,parent";
		return QueryServiceHelper.query("bcm_taskconfig",selectFields, new QFilter[] { filter1 });
	}
	
	/**
	 * 从任务分配获取该用户的所有任务
	 */
	List<Long> queryFromUserDistribute(long userId) {
		Set<Long> usergroupIdList = queryAllGroupByUserId(userId);
		// The user's own id goes into the same set, so a single "in" filter matches distributions
		// made to the user directly as well as those made to any of their groups.
		usergroupIdList.add(userId);
		QFilter filter1 = new QFilter("userdisentry.eusers","in", usergroupIdList);
		List<Long> taskcatalogIdList = new ArrayList<>();
		// The result is a list, so a catalog reached through several matching distribution rows
		// appears once per row.
		QueryServiceHelper.query("bcm_userdistribute", "id, taskcatalog ", new QFilter[] { filter1 })
				.forEach(p -> taskcatalogIdList.add(p.getLong("taskcatalog")));
		return taskcatalogIdList;
	}
	
	/**
	 * 查询用户所有分组id
	 */
	Set<Long> queryAllGroupByUserId(long userId) {
		// A set already stored in the thread cache under "usergroup" plus the user id is returned
		// without querying.
		if(ThreadCache.exists("usergroup" + userId)) return  (Set<Long>) ThreadCache.get("usergroup" + userId);
		Set<Long> usergroupIdList = new HashSet<>();
		QFilter userFilter = new QFilter("user", "=", userId);
		// Each bos_usergroupstaff row for this user contributes its group id. The set drops
		// repeats.
		BusinessDataServiceHelper
				.loadFromCache("bos_usergroupstaff", USER_GROUP_ID, new QFilter[] { userFilter })
				.values().forEach(e ->usergroupIdList.add(e.getLong(USER_GROUP_ID)));
        ThreadCache.put("usergroup", usergroupIdList);
		return usergroupIdList; 
	}
	
	/** 查询用户组的直接用户 */
	Set<Long> queryAllGroupByUserId(Set<Long> userGrpIds){
		// Sized by the number of groups passed in; it still grows as needed when the groups hold
		// more users.
		Set<Long> userGroupIdList = Sets.newHashSetWithExpectedSize(userGrpIds.size());
		QFBuilder userQFBuilder = new QFBuilder(USER_GROUP_ID, "in", userGrpIds);
		 BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff",USER,
				userQFBuilder.toArray()).values().forEach(e -> userGroupIdList.add(e.getLong(USER)));
		 return userGroupIdList;
	}
	
	/**
	 * 查询用户组所有成员
	 */
	DynamicObjectCollection queryAllUsersByGroupId(Object userGroupId) {
		// The Object id is turned into a long by LongUtil before filtering, so the usergroup
		// comparison is made on a numeric value.
		QFilter userGroupFilter = new QFilter("usergroup", "=", LongUtil.toLong(userGroupId));
		return QueryServiceHelper.query("bos_usergroupstaff",
				"user,user.name as name,user.phone as phone,user.email as email,user.number as number",
				new QFilter[] { userGroupFilter });
	}
	
    /** 查找分组下的成员  */
	DynamicObjectCollection queryAllUsersByGroupIds(List<Long> userGroupIds) {
		QFilter userGroupFilter = new QFilter("usergroup", "in", userGroupIds);
		return QueryServiceHelper.query("bos_usergroupstaff", "user,user.name as name,user.phone as phone,user.email as email,user.number as number", new QFilter[] { userGroupFilter });
	}
}
