/*
 * Validates and imports linkage-mapping records, where each record carries grouped
 * dimension-member rows plus optional effective-period rows. beforeImportData runs first: it
 * resolves the model, every row's dimension members, the scenario and the effective year and
 * period entries by number. It then writes the loaded DynamicObjects back into the row maps and
 * stores modelId, scenId and effectivedate on the instance. importData then chooses new, override
 * or override-new, deletes any record with the same model and number where needed, and builds and
 * saves a fresh record inside a transaction. Because the import step reads that instance state and
 * those rewritten row maps, validation must run on the same data before import.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class LinkageMappingImport implements IImportPlugin {
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String NUMBER = "number";
	private static final String MODEL = "model";
	private static final String ACCOUNT = "account";
	private static final String MY_COMPANY = "mycompany";
	private static Log log = LogFactory.getLog(LinkageMappingImport.class);
	/**
	 * Rebuilt on each checkeffectivedate call and read later by buildEffectiveData; it holds one
	 * map per accepted effective row with applytype, yearscope and the loaded year and/or period.
	 */
	private List<Map<String, Object>> effectivedate;
	private String entityName = "bcm_linkagemapping";
	/**
	 * Stays 0 until invalidate finds the model; every member query and the uniqueness filter
	 * depend on it.
	 */
	private Long modelId = 0L;
	/**
	 * Set from the loaded scenario member at the end of a successful validation and written onto
	 * the built record.
	 */
	private Long scenId = 0L;

	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
			List<ImportLog> importlogs) {
		try {
			return invalidate(data, importlogs);
		} catch (Exception e) {
			importlogs.add(new ImportLog(printError(e)));
			return false;
		}
	}

	private String printError(Throwable t) {

		return ThrowableHelper.toString(t);
	}

	/**
	 * Checks run in a fixed order, and the first failure adds one log entry and returns false. On
	 * success the row maps in entryentity have their dimension JSON replaced by loaded members,
	 * which buildEntryentityData later detects with instanceof checks.
	 */
	private boolean invalidate(Map<String, Object> data, List<ImportLog> importlogs) {

		String number = (String) data.get(NUMBER);
		String name = (String) data.get("name");
		if (StringUtils.isBlank(number) || StringUtils.isBlank(name)) {

			importlogs.add(
					new ImportLog(ResManager.loadKDString("名称或编码不能为空", "LinkageMappingImport_1", FI_BCM_FORMPLUGIN, new Object[0])));
			return false;
		}
		// Blank values were already rejected above, so this only catches names or numbers longer
		// than 50 characters.
		if (checkStrLenth(number, 50) || checkStrLenth(name, 50)) {
			importlogs.add(new ImportLog(
					ResManager.loadKDString("名称或编码不能超过50个字符", "LinkageMappingImport_2", FI_BCM_FORMPLUGIN, new Object[0])));
			return false;

		}
		if (!BCMNumberRule.checkNumber(number)) {
			importlogs.add(new ImportLog(ResManager.loadKDString(
					"模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
					"LinkageMappingImport_3", FI_BCM_FORMPLUGIN, new Object[0])));
			return false;
		}
		// getModelData reads shownumber from this object without a null check, so an absent or
		// empty model must be rejected here first.
		JSONObject modelJson = (JSONObject) data.get(MODEL);
		if (modelJson == null || modelJson.isEmpty()) {

			String msg = ResManager.loadKDString("体系不能为空！", "LinkageMappingImport_4", FI_BCM_FORMPLUGIN, new Object[0]);
			importlogs.add(new ImportLog(msg));
			return false;
		}
		DynamicObject model = getModelData(data);
		if (model == null) {

			String msg = ResManager.loadKDString("系统中不存在导入的体系编码", "LinkageMappingImport_5", FI_BCM_FORMPLUGIN,
					new Object[0]);
			importlogs.add(new ImportLog(msg));
			return false;
		}
		// Must be assigned before any member lookup below, because getCheckDimensionMemberCache
		// filters its query by modelId.
		modelId = model.getLong("id");
		List<Map<String, Object>> entryentityJson = (List<Map<String, Object>>) data.get("entryentity");
		Set<Integer> groupNums = new HashSet<>(20);
		Map<Integer, Integer> grpWeightMap = new HashMap<>();
		// Keyed by dimension key and then by member number. The first lookup for a dimension loads
		// members for all rows in one query, and later rows are answered from the map.
		Map<String, Map<String, DynamicObject>> checkDimensionMemberCache = new HashMap<>();
		for (Map<String, Object> entryJson : entryentityJson) {
			Map<String, Object> dataJson = entryJson;
			// A null group name or one over 10 characters is rejected; an empty string passes this
			// length check.
			if (dataJson.get("groupname") == null || ((String) dataJson.get("groupname")).length() > 10) {
				importlogs.add(new ImportLog("组名应在1-10个字符以内"));
				return false;
			}
			DynamicObject account = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson,
					entryJson, ACCOUNT);
			if (account == null) {
				importlogs.add(new ImportLog("科目成员在系统中不存在"));
				return false;
			}
			// Replaces the row's JSON with the loaded member so the build step can use it
			// directly.
			dataJson.put(ACCOUNT, account);

			// Change type is required only when the model has that dimension, and the member must
			// be a leaf.
			if (MemberReader.isExistChangeTypeDimension(modelId)) {
				DynamicObject changeType = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson,
						entryJson, "changetype");
				if (changeType == null) {
					importlogs.add(new ImportLog(
							ResManager.loadResFormat("变动类型成员在系统中不存在", "LinkageMappingImport_6", FI_BCM_FORMPLUGIN, new Object[0])));
					return false;
				} else if (!changeType.getBoolean("isleaf")) {
					importlogs.add(new ImportLog(ResManager.loadResFormat("变动类型成员必须是明细节点", "LinkageMappingImport_7",
							FI_BCM_FORMPLUGIN, new Object[0])));
					return false;
				}
				dataJson.put("changetype", changeType);
			}

			// Checked per row; a MyCompany member is demanded only when the model defines a
			// dimension numbered MyCompany.
			if (QueryServiceHelper.exists("bcm_dimension",
					new QFilter(MODEL, "=", modelId).and(NUMBER, "=", "MyCompany").toArray())) {
				DynamicObject mycompany = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson,
						entryJson, MY_COMPANY);
				if (mycompany == null) {
					importlogs.add(new ImportLog(ResManager.loadResFormat("我方组织成员在系统中不存在",
							"LinkageMappingImport_8", FI_BCM_FORMPLUGIN, new Object[0])));
					return false;
				}
				dataJson.put("mycompany", mycompany);
			}

			DynamicObject intercompany = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson,
					entryJson, "intercompany");
			if (intercompany == null) {
				importlogs.add(new ImportLog(ResManager.loadResFormat("往来组织成员在系统中不存在",
						"LinkageMappingImport_9", FI_BCM_FORMPLUGIN, new Object[0])));
				return false;
			}
			dataJson.put("intercompany", intercompany);
			if (MemberReader.isExistAuditTrailDimension(modelId)) {
				DynamicObject att = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson,
						entryJson, "audittrial");
				if (att == null) {
					importlogs.add(new ImportLog(ResManager.loadResFormat("审计线索成员在系统中不存在",
							"LinkageMappingImport_10", FI_BCM_FORMPLUGIN, new Object[0])));
					return false;
				}
				// Audit trail members whose data source is report entry, table adjustment or
				// automatic calculation are refused.
				int datasource = att.getInt("datasource");
				if (DataSourceEnum.REPORTENTRY.getCode() == datasource
						|| DataSourceEnum.TABLEADJUSTMENT.getCode() == datasource
						|| DataSourceEnum.AUTOMATICCALCULATION.getCode() == datasource) {
					importlogs.add(new ImportLog(ResManager.loadResFormat("审计线索成员不符合分录调整的审计线索要求",
							"LinkageMappingImport_11", FI_BCM_FORMPLUGIN, new Object[0])));
					return false;
				}
				dataJson.put("audittrial", att);
			}

			// The number of user-defined dimensions fixes how many slots are required; for
			// example, a model with 3 such dimensions requires userdefined1, userdefined2 and
			// userdefined3 on every row.
			Map<String, String> dimensionMap = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
			for (int i = 1; i <= dimensionMap.size(); i++) {
				DynamicObject userdefine = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson,
						entryJson, "userdefined" + i);
				if (ObjectUtils.isEmpty(userdefine)) {
					importlogs.add(new ImportLog(ResManager.loadResFormat("自定义维度%s编码不存在",
							"LinkageMappingImport_12", FI_BCM_FORMPLUGIN, new Object[] { i })));
					return false;
				}
				dataJson.put("userdefined" + i, userdefine);
			}

			// getNumber yields null for missing or non-integer text, so anything outside 1 to 10
			// or unparsable fails here.
			Integer grpnum = this.getNumber(dataJson.get("groupnum"));
			if (grpnum == null || grpnum < 1 || grpnum > 10) {
				importlogs.add(new ImportLog(ResManager.loadResFormat("分组编码不正确，编码只能是1-10的数字。",
						"LinkageMappingImport_13", FI_BCM_FORMPLUGIN, new Object[0])));
				return false;
			}
			Integer weight = this.getNumber(dataJson.get("weight"));
			String linkagetype = (String) dataJson.get("linkagetype");
			// Linkage type "3" clears weight and operator and stays out of the weight sum; every
			// other type needs a weight from 1 to 100 and a non-empty operator.
			if ("3".equals(linkagetype)) {
				dataJson.put("weight", null);
				dataJson.put("operator", null);
			} else {
				// 联动为目标且权重无效
				if ((null == weight || weight < 1 || weight > 100)) {
					importlogs.add(new ImportLog("联动类型为“目标”,权重需要填写数值1-100"));
					return false;
				}
				// 联动为目标且影响为空
				if (ObjectUtils.isEmpty(dataJson.get("operator"))) {
					importlogs.add(new ImportLog("联动类型为“目标”,影响不能为空"));
					return false;
				}
			}

			// Sums weights per group. For example, group 1 rows weighing 40 and 60 give 100. A
			// type-3 row returns the current value unchanged, and when no value exists yet compute
			// stores nothing, so a group with only type-3 rows has no entry.
			grpWeightMap.compute(grpnum, (k, v) -> {
				if ("3".equals(linkagetype)) {
					return v;
				}
				return v == null ? weight : weight + v;
			});
			groupNums.add(grpnum);
		}

		// Counts distinct group numbers, so all rows sharing one group number fail even when there
		// are many rows.
		if (groupNums.size() < 2) {
			importlogs.add(new ImportLog("至少需要两组数据"));
			return false;
		}
		for (Map.Entry<Integer, Integer> entry : grpWeightMap.entrySet()) {
			Integer value = entry.getValue();
			// 组内联动类型均为3时权重和为空
			if (value == null) {
				continue;
			}
			// Each group that has target rows must total exactly 100; for example, 40 + 50 = 90
			// logs that group's number.
			if (value != 100) {
				Integer key = entry.getKey();
				importlogs.add(new ImportLog("组" + key + "目标权重和不等于100"));
				return false;
			}
		}

		// The scenario sits on the header rather than the rows, so a null row list makes the
		// lookup query only this one number.
		DynamicObject scen = getCheckDimensionMemberCache(checkDimensionMemberCache, null, data, "scenario");
		if (scen == null) {

			String msg = ResManager.loadKDString("系统中不存在导入的情景编码", "LinkageMappingImport_14", FI_BCM_FORMPLUGIN,
					new Object[0]);
			importlogs.add(new ImportLog(msg));
			return false;
		}
		scenId = scen.getLong("id");
		// An empty string means success; any other value is the message to log.
		String msg = checkeffectivedate(data);
		if (StringUtils.isNotEmpty(msg)) {
			importlogs.add(new ImportLog(msg));
			return false;
		}
		// The cache lives only for this call, but the rewritten row maps and instance fields stay
		// for the import step.
		checkDimensionMemberCache.clear();
		return true;
	}

	/**
	 * Parses the value's string form and turns any failure into null; for example, "7" gives 7 but
	 * "7.5" or "abc" give null.
	 */
	private Integer getNumber(Object obj) {
		Integer res = null;
		try {
			if (obj != null) {
				res = Integer.parseInt(obj.toString());
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Resets effectivedate, then preloads year and period members for all rows in two queries. A
	 * row with both applytype and yearscope empty is skipped, and a row with only one of them
	 * fails. Given year or period numbers must resolve, and at least one of the two must be
	 * present. Returns "" on success or the first error message.
	 */
	private String checkeffectivedate(Map<String, Object> data) {
		this.effectivedate = new ArrayList<>();
		JSONArray effectiveJson = (JSONArray) data.get("effective");
		if (effectiveJson != null && effectiveJson.size() > 0) {
			// 财年财期
			Map<String, DynamicObject> effectiveyearCache = this.getCache("bcm_fymembertree", effectiveJson,
					"effectiveyear", modelId);
			Map<String, DynamicObject> effectiveperiodCache = this.getCache("bcm_periodmembertree", effectiveJson,
					"effectiveperiod", modelId);

			for (Object entryJson : effectiveJson) {
				Map<String, Object> effectivedateMap = new HashMap<>();
				Object applytype = (((JSONObject) entryJson).get("applytype"));
				Object yearscope = (((JSONObject) entryJson).get("yearscope"));
				if (ObjectUtils.isEmpty(applytype) && ObjectUtils.isEmpty(yearscope)) {
					continue;
				} else if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {
					return ResManager.loadKDString("分组名称，财年范围不能为空", "LinkageMappingImport_15", FI_BCM_FORMPLUGIN,
							new Object[0]);
				} else {
					effectivedateMap.put("applytype", applytype);
					effectivedateMap.put("yearscope", yearscope);
				}
				JSONObject yearJson = (JSONObject) ((JSONObject) entryJson).get("effectiveyear");
				JSONObject periodJson = (JSONObject) ((JSONObject) entryJson).get("effectiveperiod");
				DynamicObject year = null;
				DynamicObject period = null;
				if (yearJson != null) {
					// Looked up by number in the preloaded map; a number absent from the model's
					// members gives null and ends validation.
					year = effectiveyearCache.get(yearJson.getString(NUMBER));
					if (year == null) {

						return ResManager.loadResFormat(
								ResManager.loadKDString("财年编码不存在", "LinkageMappingImport_16", FI_BCM_FORMPLUGIN,
										new Object[0]),
								"LinkageMappingImport_4", FI_BCM_FORMPLUGIN, new Object[0]);
					}
					effectivedateMap.put("effectiveyear", year);
				}
				if (periodJson != null) {
					period = effectiveperiodCache.get(periodJson.getString(NUMBER));
					if (period == null) {
						return ResManager.loadResFormat(
								ResManager.loadKDString("期间编码不存在", "LinkageMappingImport_17", FI_BCM_FORMPLUGIN,
										new Object[0]),
								"LinkageMappingImport_5", FI_BCM_FORMPLUGIN, new Object[0]);
					}
					effectivedateMap.put("effectiveperiod", period);
				}

				// Both being absent means neither JSON was given, since a given but unknown number
				// already returned an error above.
				if (ObjectUtils.isEmpty(year) && ObjectUtils.isEmpty(period)) {

					return ResManager.loadKDString("财年期间不能都为空", "LinkageMappingImport_18", FI_BCM_FORMPLUGIN,
							new Object[0]);
				}
				// Only rows that passed every check reach the list that buildEffectiveData copies.
				this.effectivedate.add(effectivedateMap);

			}
		}
		return "";
	}

	@Deprecated
	private DynamicObject checkDimensionMember(Map<String, Object> data, String dimensionnumber) {
		JSONObject scenJson = (JSONObject) data.get(dimensionnumber);
		if (scenJson == null || scenJson.isEmpty())
			return null;
		switch (dimensionnumber) {
		case "intercompany":
			dimensionnumber = "InternalCompany";
			break;
		case "audittrial":
			dimensionnumber = "audittrail";
			break;

		}
		String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimensionnumber);
		String select = "id,isleaf,name," + NUMBER + "";
		if ("bcm_userdefinedmembertree".equalsIgnoreCase(entity)) {
			select += ",dimension";
		}
		DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(entity, select,
				new QFilter(MODEL, "=", modelId).and(NUMBER, "=", scenJson.get(NUMBER)).toArray());
		return member;
	}

	/**
	 * Returns null when the data map is empty or lacks the key. On a cache hit it answers from the
	 * map loaded earlier, so a number not found in that batch gives null. On a miss it gathers
	 * this dimension's number from every row, loads them together, caches the result and returns
	 * the member for this row.
	 */
	private DynamicObject getCheckDimensionMemberCache(
			Map<String, Map<String, DynamicObject>> checkDimensionMemberCache, List<Map<String, Object>> entryentityJson,
			Map<String, Object> data, String dimensionnumber) {
		if (MapUtils.isEmpty(data) || data.get(dimensionnumber) == null) {
			return null;
		}
		JSONObject scenJson = (JSONObject) data.get(dimensionnumber);
		String key = scenJson.getString(NUMBER);
		if (checkDimensionMemberCache.containsKey(dimensionnumber)) {
			Map<String, DynamicObject> dyMap = checkDimensionMemberCache.get(dimensionnumber);
			return dyMap.get(key);
		}
		Set<Object> numberSet = new HashSet<>();
		if (entryentityJson == null) {
			numberSet.add(key);
		} else {
			// The parameter is reassigned by the switch below, so the lambda needs this unchanging
			// copy.
			String finalDimensionnumber = dimensionnumber;
			// Rows lacking this dimension contribute a null number to the set through the empty
			// default JSONObject.
			numberSet = entryentityJson.stream()
					.map(r -> ((JSONObject) r.getOrDefault(finalDimensionnumber, new JSONObject())).get("number"))
					.collect(Collectors.toSet());
		}
		// The cache is stored under the caller's key, not under the renamed dimension number used
		// for the entity lookup.
		String dimenNumberKey = dimensionnumber;
		switch (dimensionnumber) {
		case "intercompany":
			dimensionnumber = "InternalCompany";
			break;
		case "audittrial":
			dimensionnumber = "audittrail";
			break;

		}
		// The two renamed keys map the caller's field names to the dimension numbers that the
		// entity lookup expects.
		String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimensionnumber);
		String select = "id,isleaf,name," + NUMBER + ",storagetype";
		if ("bcm_userdefinedmembertree".equalsIgnoreCase(entity)) {
			select += ",dimension";
		}
		// Extra fields are loaded where later code reads them: dimension.name for user-defined
		// labels and datasource for the audit-trail rule.
		if ("bcm_audittrialmembertree".equalsIgnoreCase(entity)) {
			select += ",datasource";
		}
		QFBuilder qb = new QFBuilder(MODEL, "=", modelId).and(NUMBER, "in", numberSet);
		// Members with shared storage are excluded for every dimension except the entity member
		// tree.
		if (!"bcm_entitymembertree".equalsIgnoreCase(entity)) {
			qb.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
		}
		DynamicObject[] dyArray = BusinessDataServiceHelper.load(entity, select, qb.toArray());
		Map<String, DynamicObject> collect = new HashMap<>(dyArray.length);
		for (DynamicObject dy : dyArray) {
			// If several loaded members share a number, the first one returned is kept.
			collect.computeIfAbsent(dy.getString(NUMBER), a -> dy);
		}
		checkDimensionMemberCache.put(dimenNumberKey, collect);
		return collect.get(key);

	}

	/**
	 * Returns true, meaning invalid, for null or for text longer than the limit.
	 */
	private boolean checkStrLenth(String name, int length) {
		if (name == null) {
			return true;
		}
		return name.length() > length;
	}

	@Override
	public List<Object> importData(Map<String, Object> data, Map<String, Object> option,
			List<ImportLog> importlogs) {
		String action = (String) option.get("importtype");
		switch (action) {
		case "overridenew":// 覆盖新增
			return this.overridenew(data, option, importlogs);
		case "override":// 覆盖
			return this.override(data, option, importlogs);
		case "new":// 新增
			return addNew(data, option, importlogs);

		}
		return new ArrayList<>();
	}

	/**
	 * Checks for an existing record with the same model and number before opening the transaction.
	 * If one exists it logs and saves nothing; otherwise it saves the built record and returns its
	 * id.
	 */
	private List<Object> addNew(Map<String, Object> data, Map<String, Object> option,
			List<ImportLog> importlogs) {
		List<Object> success = new ArrayList<>();
		DynamicObjectCollection temp = QueryServiceHelper.query(entityName, "id", this.getUniqueFilters(data));
		// Any exception marks the transaction for rollback and is rethrown, so no partial save
		// survives.
		try (TXHandle tx = TX.required()) {
			try {
				if (temp != null && !temp.isEmpty()) {
					String msg = ResManager.loadKDString("本条数据已存在，无法新增", "LinkageMappingImport_19", FI_BCM_FORMPLUGIN,
							new Object[0]);
					importlogs.add(new ImportLog(msg));
				} else {
					DynamicObject newDyn = buildDyn(data, option, importlogs, false);
					if (newDyn != null) {
						DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] { newDyn });
						// Only one object is saved, so the first returned object's id is the new
						// record's id.
						success.add(sucessIds[0].get("id"));
					}
				}

			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}

		}
		return success;
	}

	/**
	 * Proceeds only when a matching record existed and was deleted. The delete and the save share
	 * one transaction, so a failure while building or saving also rolls back the delete.
	 */
	private List<Object> override(Map<String, Object> data, Map<String, Object> option,
			List<ImportLog> importlogs) {
		List<Object> success = new ArrayList<>();
		try (TXHandle tx = TX.required()) {
			try {
				if (this.deleteRepeatData(data)) {
					DynamicObject newDyn = buildDyn(data, option, importlogs, true);
					if (newDyn != null) {
						DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] { newDyn });
						success.add(sucessIds[0].get("id"));
					}

				} else {
					String msg = ResManager.loadKDString("本条数据不存在，覆盖失败", "LinkageMappingImport_20", FI_BCM_FORMPLUGIN,
							new Object[0]);
					importlogs.add(new ImportLog(msg));
				}
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
		return success;
	}

	/**
	 * Deletes a matching record if there is one, then builds and saves in every case, so it both
	 * replaces and adds.
	 */
	private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option,
			List<ImportLog> importlogs) {
		List<Object> success = new ArrayList<>();
		try (TXHandle tx = TX.required()) {
			try {
				boolean isModify = this.deleteRepeatData(data);
				// If buildDyn returns null because a template number did not resolve, nothing is
				// saved but any deletion above still commits.
				DynamicObject newDyn = buildDyn(data, option, importlogs, isModify);
				if (newDyn != null) {
					DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] { newDyn });
					success.add(sucessIds[0].get("id"));
				}

			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
		return success;
	}

	/**
	 * Loads one record by model and number just to learn whether one exists, then deletes every
	 * record matching the same filters; it returns whether anything was found.
	 */
	public boolean deleteRepeatData(Map<String, Object> data) {
		QFilter[] filters = getUniqueFilters(data);
		DynamicObject createData = BusinessDataServiceHelper.loadSingle(entityName,
				"id,creator,createtime", filters);
		if (createData != null) {
			DeleteServiceHelper.delete(entityName, filters);
			return true;
		}
		return false;
	}

	// 联动映射的唯一性：体系+编码
	private QFilter[] getUniqueFilters(Map<String, Object> data) {
		// Reads modelId as set by validation, so a record can only be matched once invalidate has
		// run for this data.
		QFilter modelFilter = new QFilter(MODEL, "=", modelId);
		QFilter nameQf = new QFilter(NUMBER, "=", data.get(NUMBER));
		return new QFilter[] { modelFilter, nameQf };
	}

	/**
	 * Name may arrive as a locale map, which is turned into a LocaleString and trimmed, or as
	 * plain text; validation has already ensured it is not blank. Status defaults to 0 when
	 * absent. Returns null when the entry rows cannot be built, which tells callers to skip the
	 * save.
	 */
	private DynamicObject buildDyn(Map<String, Object> data, Map<String, Object> option,
			List<ImportLog> importlogs, boolean isModify) {
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
		Object name = data.get("name");
		if (name instanceof Map) {
			dyn.set("name", LocaleString.fromMap((Map) name).toString().trim());
		} else {
			dyn.set("name", name.toString().trim());
		}
		dyn.set(NUMBER, data.get(NUMBER));
		dyn.set(MODEL, modelId);
		dyn.set("status",
				data.get("status") == null ? 0 : data.get("status"));
		dyn.set("description", data.get("description"));
		dyn.set("scenario", scenId);
		// A null here means a template lookup failed, and the log already holds the reason.
		dyn = this.buildEntryentityData(data, dyn, importlogs);
		if (dyn == null)
			return dyn;

		this.buildEffectiveData(data, dyn, importlogs);
		dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
		dyn.set("modifytime", TimeServiceHelper.now());
		return dyn;
	}

	/**
	 * Collects the number under entryKey from each row, loads matching members of the model in one
	 * query, and indexes them by number with the first one kept. It returns an empty map when no
	 * row carries that key.
	 */
	private Map<String, DynamicObject> getCache(String entityName, JSONArray entryentityJson, String entryKey,
			Long modelId) {
		Map<String, DynamicObject> resultMap = new HashMap<>();
		Set<String> queryParam = new HashSet<>();
		for (Object entryJson : entryentityJson) {

			JSONObject dataJson = (JSONObject) entryJson;
			JSONObject jsonObject = (JSONObject) dataJson.get(entryKey);
			if (jsonObject != null) {
				queryParam.add(jsonObject.getString(NUMBER));
			}
		}
		if (CollectionUtils.isNotEmpty(queryParam)) {
			QFilter q = new QFilter(NUMBER, "in", queryParam);
			QFilter f = new QFilter(MODEL, "=", modelId);
			// 结果按编码建索引，需查出编码
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityName,
					"id," + NUMBER, new QFilter[] { q, f });
			if (map != null) {
				map.values().forEach(r -> {
					DynamicObject object = resultMap.computeIfAbsent(r.getString(NUMBER), a -> r);
				});

			}
		}
		return resultMap;
	}

	/**
	 * Adds one entry per row, using the members that invalidate placed in the row maps. A range
	 * value of 10 is used for leaf members and 90 for non-leaf members. dimshow joins one
	 * "【label！name suffix】 " segment per present dimension; for example, a non-leaf account gets
	 * the "all lower detail members" suffix after its name.
	 */
	private DynamicObject buildEntryentityData(Map<String, Object> data, DynamicObject dyn, // NOSONAR
			List<ImportLog> importlogs) {
		DynamicObjectCollection entry = dyn.getDynamicObjectCollection("entryentity");
		JSONArray entryentityJson = (JSONArray) data.get("entryentity");
		if (entryentityJson == null) {
			return dyn;

		}
		Map<String, DynamicObject> tempCache = this.getCache("bcm_templateentity", entryentityJson, "template",
				modelId);
		// The template is optional, but a template number that does not resolve aborts the whole
		// record by returning null.
		for (Object entryJson : entryentityJson) {
			DynamicObject newEntryObj = entry.addNew();
			JSONObject dataJson = (JSONObject) entryJson;
			List<String> dimShows = new ArrayList<>(10);
			JSONObject templateJson = (JSONObject) dataJson.get("template");
			if (templateJson != null) {
				String number = templateJson.getString(NUMBER);
				DynamicObject template = tempCache.get(number);
				if (template == null) {
					importlogs.add(new ImportLog(
							ResManager.loadKDString("模板编码不存在", "LinkageMappingImport_21", FI_BCM_FORMPLUGIN, new Object[0])));
					return null;
				}
				newEntryObj.set("template", template);
			}
			newEntryObj.set("groupnum", dataJson.get("groupnum"));
			newEntryObj.set("groupname", dataJson.get("groupname"));
			newEntryObj.set("linkagetype", dataJson.get("linkagetype"));
			newEntryObj.set("weight", dataJson.getInteger("weight"));
			newEntryObj.set("operator", dataJson.get("operator"));
			newEntryObj.set("accountrange", 10);
			// Validation stored a loaded member here, so the cast and the isleaf read depend on
			// invalidate having run.
			DynamicObject account = (DynamicObject) dataJson.get(ACCOUNT);
			newEntryObj.set("accountrange", account.getBoolean("isleaf") ? 10 : 90);
			newEntryObj.set(ACCOUNT, account);
			String rangeText = this.getRangeText(account);
			String dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("科目", "LinkageMappingImport_22",
					FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_9", FI_BCM_FORMPLUGIN, new Object[0]) + "！"
					+ account.get("name") + rangeText + "】 ";
			dimShows.add(dimShow);
			// Range is fixed at 10 because validation only accepts a leaf change-type member.
			if (MemberReader.isExistChangeTypeDimension(modelId)) {
				if (dataJson.get("changetype") instanceof DynamicObject) {
					newEntryObj.set("changetyperange", 10);
					DynamicObject changetype = (DynamicObject) dataJson.get("changetype");
					newEntryObj.set("changetype", changetype);
					rangeText = this.getRangeText(changetype);
					dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("变动类型", "LinkageMappingImport_23",
							FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_10", FI_BCM_FORMPLUGIN,
							new Object[0]) + "！" + changetype.get("name") + rangeText + "】 ";
					dimShows.add(dimShow);
				}
			}
			// Present only when the model has the MyCompany dimension, since validation stores the
			// member only in that case.
			if ((!ObjectUtils.isEmpty(dataJson.get(MY_COMPANY))
					&& dataJson.get(MY_COMPANY) instanceof DynamicObject)) {
				DynamicObject mycompany = (DynamicObject) dataJson.get(MY_COMPANY);
				newEntryObj.set(MY_COMPANY, mycompany);
				rangeText = this.getRangeText(mycompany);
				dimShow = "【" + ResManager.loadResFormat(
						ResManager.loadKDString("我方组织", "LinkageMappingImport_24", FI_BCM_FORMPLUGIN, new Object[0]),
						"LinkageMappingImport_11", FI_BCM_FORMPLUGIN, new Object[0]) + "！" + mycompany.get("name")
						+ rangeText + "】 ";
				dimShows.add(dimShow);
				newEntryObj.set("mycompanyrange", mycompany.getBoolean("isleaf") ? 10 : 90);
			}
			if ((dataJson.get("intercompany") instanceof DynamicObject)) {
				DynamicObject intercompany = (DynamicObject) dataJson.get("intercompany");
				newEntryObj.set("intercompany", intercompany);
				rangeText = this.getRangeText(intercompany);
				dimShow = "【" + ResManager.loadResFormat(
						ResManager.loadKDString("往来组织", "LinkageMappingImport_25", FI_BCM_FORMPLUGIN, new Object[0]),
						"LinkageMappingImport_12", FI_BCM_FORMPLUGIN, new Object[0]) + "！" + intercompany.get("name")
						+ rangeText + "】 ";
				dimShows.add(dimShow);
				newEntryObj.set("intercompanyrange", intercompany.getBoolean("isleaf") ? 10 : 90);
			}
			// Audit trail gets a member and a dimshow segment but no range field.
			if ((dataJson.get("audittrial") instanceof DynamicObject)) {
				DynamicObject att = (DynamicObject) dataJson.get("audittrial");
				if (att != null) {
					newEntryObj.set("audittrial", att);
					rangeText = this.getRangeText(att);
					dimShow = "【" + ResManager.loadResFormat(
							ResManager.loadKDString("审计线索", "LinkageMappingImport_26", FI_BCM_FORMPLUGIN, new Object[0]),
							"LinkageMappingImport_12", FI_BCM_FORMPLUGIN, new Object[0]) + "！" + att.get("name")
							+ rangeText + "】 ";
					dimShows.add(dimShow);
				}
			}
			// Scans all six possible slots; slots the model does not use hold no DynamicObject and
			// are skipped.
			final int six = 6;
			for (int i = 1; i <= six; i++) {
				if ((dataJson.get("userdefined" + i) instanceof DynamicObject)) {
					DynamicObject userdfine = (DynamicObject) dataJson.get("userdefined" + i);
					if (userdfine != null) {
						newEntryObj.set("userdefined" + i, userdfine);
						newEntryObj.set("userdefinedrange" + i, userdfine.getBoolean("isleaf") ? 10 : 90);
						// The label comes from the member's dimension name, which is loaded only
						// for user-defined members.
						dimShows.add("【" + userdfine.getString("dimension.name")
								+ "！" + userdfine.get("name") + this.getRangeText(userdfine) + "】 ");

					}
				}
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < dimShows.size(); i++) {
				if (!StringUtils.isBlank(dimShows.get(i))) {
					sb.append(dimShows.get(i));
				}
			}
			newEntryObj.set("dimshow", sb.toString());
			// Every entry gets seq 1.
			newEntryObj.set("seq", 1);
		}
		return dyn;
	}

	/**
	 * Leaf members add no text; non-leaf members append the localized "all lower detail members"
	 * suffix. isleaf is read through its string form.
	 */
	private String getRangeText(DynamicObject member) {
		boolean isleaf = Boolean.parseBoolean(member.get("isleaf").toString());
		String rangeText = isleaf ? ""
				: ResManager.loadKDString("的所有下级明细成员", "LinkageMappingImport_27", FI_BCM_FORMPLUGIN,
						new Object[0]);
		return rangeText;
	}

	/**
	 * Copies each prepared effective map into a new effective row, and yearscope falls back to 2
	 * when empty.
	 */
	private void buildEffectiveData(Map<String, Object> data, DynamicObject dyn,
			List<ImportLog> importlogs) {
		DynamicObjectCollection entry = dyn.getDynamicObjectCollection("effective");
		this.effectivedate.stream().forEach(p -> {
			DynamicObject newEntryObj = entry.addNew();
			newEntryObj.set("applytype", p.get("applytype"));
			DynamicObject year = (DynamicObject) p.get("effectiveyear");
			newEntryObj.set("effectiveyear", year);
			newEntryObj.set("yearscope", ObjectUtils.isEmpty(p.get("yearscope")) ? 2 : p.get("yearscope"));
			DynamicObject period = (DynamicObject) p.get("effectiveperiod");
			newEntryObj.set("effectiveperiod", period);
		});
	}

	/**
	 * Finds the model by its shownumber alone and returns null when no model matches.
	 */
	private DynamicObject getModelData(Map<String, Object> data) {
		JSONObject modelJson = (JSONObject) data.get(MODEL);
		String number = (String) modelJson.get("shownumber");
		QFilter numberFilter = new QFilter("shownumber", "=", number);
		DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id",
				new QFilter[] { numberFilter });
		if (model != null) {
			return model;

		}

		return null;
	}

}
