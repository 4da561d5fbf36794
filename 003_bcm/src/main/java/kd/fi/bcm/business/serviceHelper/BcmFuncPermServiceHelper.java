/*
 * Writes function-permission audit logs for the user shown in a form view by comparing that user's
 * model-scoped permission items before and after a save. The before state is a JSON map kept in
 * the page cache. The after state is queried from perm_userperm for the model dimension type, the
 * two app ids and the user, then grouped by model id into lists of '@'-joined item strings.
 * writeFunPermLog splits the difference into whole models removed or added and items removed or
 * added within shared models. It turns each item into a log record through addPermLogs and
 * batch-inserts the records.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.FunctionPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;

public class BcmFuncPermServiceHelper {

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BcmFuncPermServiceHelper.class);

	IFormView view;
	/**
	 * Page-cache key for the JSON baseline that writeFunPermLog compares against. It is
	 * overwritten with the new state after any save that produced logs.
	 */
	private static final String BEFORESAVE_ORGSPERMITEMS = "beforeSaveUserOrgsPermItems";

	public BcmFuncPermServiceHelper(IFormView view) {
		this.view = view;
	}

	/**
	 * 功能权限分配日志，标释直接分配 删除直接分配
	 */
	@SuppressWarnings("unchecked")
	public void writeFunPermLog() {
		DynamicObject user = (DynamicObject) view.getModel().getValue("user");
		if (user == null) {
			log.info("FunctionPermLogHelper-user == null 当前页面的用户为空--异常");
			return;
		}

		String initAllPermItems = view.getPageCache().get(BEFORESAVE_ORGSPERMITEMS);
		if (StringUtils.isEmpty(initAllPermItems)) {
			log.info("FunctionPermLogHelper-writeFunPermLog()-initAllPermItems == null (BEFORESAVE_ORGSPERMITEMS)初始化查库失败！");
			return;
		}

		// Three separate parses give independent maps. The steps below shrink key sets and lists
		// in place, and each copy must keep the values it is later compared with.
		Map<String, List<String>> beforeSaveOrgPermItems = SerializationUtils.fromJsonString(initAllPermItems,
				Map.class);
		Map<String, List<String>> beforeSaveOrgPermItemsBAK = SerializationUtils.fromJsonString(initAllPermItems,
				Map.class);
		Map<String, List<String>> beforeSaveOrgPermItemsBAK1 = SerializationUtils.fromJsonString(initAllPermItems,
				Map.class);

		DynamicObjectCollection orgsAllPermItems = getUserOrgsAllPermItems();
		if (orgsAllPermItems == null) {
			log.info("FunctionPermLogHelper-writeFunPermLog()-orgsAllPermItems == null 查库失败！");
			return;
		}
		Map<String, List<String>> afterSaveOrgPermItems = getPermItemsMap(orgsAllPermItems);
		String afterSaveOrgPermItemsJsonStr = SerializationUtils.toJsonString(afterSaveOrgPermItems);
		Map<String, List<String>> afterSaveOrgPermItemsBAK = SerializationUtils.fromJsonString(afterSaveOrgPermItemsJsonStr,
				Map.class);

		// Models that vanished after the save keep all their before items and are logged as
		// removals; before {100,200} and after {200,300} leave {100}.
		beforeSaveOrgPermItems.keySet().removeAll(afterSaveOrgPermItems.keySet());
		// This uses the BAK copy because beforeSaveOrgPermItems was just reduced. It leaves the
		// models new after the save, {300} in the example, which are logged as additions.
		afterSaveOrgPermItems.keySet().removeAll(beforeSaveOrgPermItemsBAK.keySet());

		// Removing the vanished models leaves only the shared models, {200} in the example, in
		// both before copies.
		beforeSaveOrgPermItemsBAK.keySet().removeAll(beforeSaveOrgPermItems.keySet());
		beforeSaveOrgPermItemsBAK1.keySet().removeAll(beforeSaveOrgPermItems.keySet());

		afterSaveOrgPermItemsBAK.keySet().removeAll(afterSaveOrgPermItems.keySet());

		// For each shared model, before items minus after items are the removed ones: before [a,b]
		// and after [b,c] leave [a]. This loop must run before the next one, which shrinks the
		// lists of afterSaveOrgPermItemsBAK.
		for (Map.Entry<String, List<String>> entry : beforeSaveOrgPermItemsBAK.entrySet()) {
			entry.getValue().removeAll(afterSaveOrgPermItemsBAK.get(entry.getKey()));
		}

		for (Map.Entry<String, List<String>> entry : afterSaveOrgPermItemsBAK.entrySet()) {
			// This subtracts the untouched BAK1 lists, because beforeSaveOrgPermItemsBAK was
			// reduced above; in the example, [b,c] becomes [c], an addition.
			entry.getValue().removeAll(beforeSaveOrgPermItemsBAK1.get(entry.getKey()));
		}

		ArrayList<DynamicObject> logs = new ArrayList<>();
		addPermLogs(beforeSaveOrgPermItems, logs, 1);
		addPermLogs(afterSaveOrgPermItems, logs, 0);
		addPermLogs(beforeSaveOrgPermItemsBAK, logs, 1);
		addPermLogs(afterSaveOrgPermItemsBAK, logs, 0);
		if (logs.size() > 0) {
			// The baseline is replaced before the insert, so a failed insert is only logged and
			// the next save compares against the new state.
			view.getPageCache().put(BEFORESAVE_ORGSPERMITEMS, afterSaveOrgPermItemsJsonStr);
			try {
				FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
			} catch (Exception e) {
				log.error(e);
				log.info("FunctionPermLogHelper.batchInsertFunctionPermLog 执行异常");
			}
		}

	}

	private void addPermLogs(Map<String, List<String>> userFuncPermModels, List<DynamicObject> logs, int logType) {
		// values().isEmpty() is true only for an empty map; a model with an empty list simply adds
		// nothing in the loop.
		if (userFuncPermModels.values().isEmpty()) {
			return;
		}
		DynamicObject dy = (DynamicObject) view.getModel().getValue("user");
		String usernumber = dy.getString("number");
		String username = dy.getString("name");
		String operationName = FunctionPermLogMultiLangEnum.DIRECT_Distribute.getOperateName();
		if (logType == 1) {
			operationName = FunctionPermLogMultiLangEnum.DIRECT_DelDistribute.getOperateName();
		}
		for (Map.Entry<String, List<String>> entry : userFuncPermModels.entrySet()) {
			List<String> permItemsList = entry.getValue();
			for (String permItem : permItemsList) {
				String[] permItems = permItem.split("@");
				// modelid@userid@entitynumber@permitemid@entityname@permitemname@appnum
				String entityname;
				String permitemname;
				// The app is always the last '@' part. Entity and item names are read only when
				// the string has at least five or six parts; otherwise they are null.
				String appnum = permItems[permItems.length - 1];
				entityname = (permItems.length < 5) ? null : permItems[4];
				permitemname = (permItems.length < 6) ? null : permItems[5];
				String appId = getAppIdByAppNum(appnum);
				// The map key is the model id and must parse as a long.
				DynamicObject funcLog = FunctionPermLogHelper.newFunctionPermLog(Long.parseLong(entry.getKey()),
						usernumber, username, entityname, permitemname, "", operationName, appId);
				logs.add(funcLog);
			}
		}
	}

	protected String getAppIdByAppNum(String appNum) {
		// Returns the CM enum's appnum when appNum equals the CM app's metadata id, and the RPT
		// enum's appnum for any other value.
		String appId = ApplicationTypeEnum.CM.appnum;
		String cmNum = AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId();
		if (!cmNum.equals(appNum)) {
			appId = ApplicationTypeEnum.RPT.appnum;
		}
		return appId;
	}

	/**
	 * 获取已分配权限集合
	 */
	public Map<String, List<String>> getAfterSaveOrgPermItems() {
		DynamicObjectCollection orgsAllPermItems = getUserOrgsAllPermItems();
		Map<String, List<String>> afterSaveMap = getPermItemsMap(orgsAllPermItems);
		return afterSaveMap;
	}

	/**
	 * 将初始化集合封装到 map 中
	 */
	private Map<String, List<String>> getPermItemsMap(DynamicObjectCollection initAllPermItem) {
		// CollectionUtils.isEmpty is also true for null, so a failed query in
		// getAfterSaveOrgPermItems yields an empty map.
		if (CollectionUtils.isEmpty(initAllPermItem)) {
			return Collections.emptyMap();
		}

		Map<String, List<DynamicObject>> modelMap = initAllPermItem.stream()
				.collect(Collectors.groupingBy(t -> t.getString("modelid")));
		Set<String> keySet = modelMap.keySet();
		Map<String, List<String>> permMaps = new HashMap<>(keySet.size());

		for (Map.Entry<String, List<DynamicObject>> entry : modelMap.entrySet()) {

			// The field order must match how addPermLogs splits the string: entity name fifth,
			// item name sixth, app number last.
			List<String> collect = entry.getValue().stream().map(t -> {
				// modelid@userid@entitynumber@permitemid@entityname@permitemname@appnum
				return t.getString("modelid") + "@" + t.getString("userid") + "@" + t.getString("entitynumber") + "@"
						+ t.getString("permitemid") + "@" + t.getString("entityname") + "@"
						+ t.getString("permitemname") + "@" + t.getString("appnum");

			}).collect(Collectors.toList());
			permMaps.put(entry.getKey(), collect);
		}

		return permMaps;
	}

	private DynamicObjectCollection getUserOrgsAllPermItems() {
		// 查询条件
		QFilter directPermFilter = new QFilter("dimtype", "=", getEntityName());
		directPermFilter.and("entryentity.bizapp", "in", getAppIds());
		DynamicObject user = (DynamicObject) view.getModel().getValue("user");
		directPermFilter.and("user.id", "=", user.getLong("id"));

		// 查询字段
		String userPermSelectFields = "id,org.id as modelid,user.id as userid,user.name as username,user.number as usernumber,entryentity.entitytype.name as entityname,"
				+ "entryentity.permitem.name as permitemname," + "entryentity.entitytype.number as entitynumber,"
				+ "entryentity.permitem.id as permitemid,entryentity.bizapp as appnum";

		DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
		try {
			DataSet perm_userperm = QueryServiceHelper.queryDataSet(this.getClass().getName(), "perm_userperm",
					userPermSelectFields, new QFilter[] { directPermFilter }, "").distinct();
			ORMImpl orm = new ORMImpl();
			dynamicObjects = orm.toPlainDynamicObjectCollection(perm_userperm);
		} catch (Exception e) {
			log.info("FunctionPermLogHelper-DataSet perm_userperm 执行查库异常");
			// Returning null rather than an empty collection tells writeFunPermLog that the query
			// failed, so it writes no logs.
			return null;
		}
		return dynamicObjects;
	}

	/**
	 * 管理端和报表端的应用 id
	 */
	protected List<String> getAppIds() {
		// Both ids come from AppMetadataCache and filter entryentity.bizapp. The method is
		// protected, so a subclass can change the app set.
		String cm = AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId();
		String rpt = AppMetadataCache.getAppInfo(ApplicationTypeEnum.RPT.appnum).getId();
		ArrayList<String> appIds = new ArrayList<>();
		appIds.add(cm);
		appIds.add(rpt);
		return appIds;
	}

	/**
	 * 实体
	 */
	protected String getEntityName() {
		// This value is matched against dimtype in the query, and a subclass can override it to
		// log another dimension type.
		return "DIM_BCM_MODEL";
	}
}
