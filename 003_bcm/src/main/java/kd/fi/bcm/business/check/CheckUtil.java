/*
 * Static helpers for intercompany check (reconciliation) processing. They build grouping keys for
 * elimination entries, resolve member ids and currencies through an ICheckContext, and choose
 * which check templates apply. Template choice filters by model, enabled flag, scenario, template
 * catalog, organization range and effective period. unAuditBatch reverses confirmation of check
 * records, and inside one transaction deletes the committed or audited adjustment entries linked
 * to them. Template selection goes from queryDispensedTmpls to filterByScene to
 * analyzingScenariosPair, which share a caller-supplied cache of resolved scenario ranges.
 */
package kd.fi.bcm.business.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.check.entrydetail.CheckTmplEntryDetail;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class CheckUtil {
	/**
	 * Used by unAuditBatch to log failed adjustment deletion and any error that rolls back its
	 * transaction.
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckUtil.class);

	/**
	 * 生成消除维的分组key
	 */
	public static String genElimDimKey(ICheckContext ctx, CheckRecord.Entry entry) {
		// A DI entry is keyed by its own id, so each such entry forms a group of its own and never
		// merges with others.
		if (entry.isDi()) {
			return entry.getId().toString();
		}

		// Fields are joined with '&', each followed by one. For example debit 1, credit 2, org 3,
		// company 4 and change type 5 give "1&2&3&4&5&", then one id per preset dimension field. A
		// null value is appended as the text "null".
		StringBuilder sb = new StringBuilder();
		// 基础key
		sb.append(entry.getEntrydebitaccout());
		sb.append('&');
		sb.append(entry.getEntrycreditaccout());
		sb.append('&');
		sb.append(entry.getEntryorg());
		sb.append('&');
		sb.append(entry.getEntrycompany());
		sb.append('&');
		sb.append(entry.getEntrychangetype());
		sb.append('&');

		// 自定义抵消维度
		int index = 0;
		List<CheckTmpl.EntryDetailWithSign> elims = entry.getTmplEntry().getElimDims();
		// index follows the position in PRESET_DIMFIELDS and maps to entrydim1..entrydim6.
		// Positions five and above all read entrydim6.
		for (String dim : CheckConstant.PRESET_DIMFIELDS) {
			// 抵消维只有一条范围为VALUE_10的明细时，直接取该成员id
			Long singleMemberId = null;
			if (elims != null) {
				Optional<CheckTmpl.EntryDetailWithSign> opt = elims.stream().filter(e -> dim.equals(e.getSign())).findFirst();
				if (opt.isPresent()) {
					CheckTmpl.EntryDetailWithSign sign = opt.get();
					List<CheckTmplEntryDetail> details = sign.getDetails();
					// When the template's elimination setting for this dimension has exactly one
					// detail with scope VALUE_10, that member's tree id replaces the entry's own
					// value. Entries that differ only in this dimension then share a key.
					if (details != null && details.size() == 1 && RangeEnum.VALUE_10.getValue() == details.get(0).getScope()) {
						singleMemberId = details.get(0).getMemberTreeId();
					}
				}
			}
			Long dimid;
			if (singleMemberId == null) {
				if (index == 0) {
					dimid = entry.getEntrydim1();
				} else if (index == 1) {
					dimid = entry.getEntrydim2();
				} else if (index == 2) {
					dimid = entry.getEntrydim3();
				} else if (index == 3) {
					dimid = entry.getEntrydim4();
				} else if (index == 4) {
					dimid = entry.getEntrydim5();
				} else {
					dimid = entry.getEntrydim6();
				}
			} else {
				dimid = singleMemberId;
			}

			sb.append(dimid);
			sb.append('&');

			index++;
		}

		return sb.toString();
	}

	/**
	 * 根据维度编码、成员编码从缓存获取成员id
	 */
	public static Long getMembIdFromCache(ICheckContext ctx, String dimNumber, String membNumber) {
		// A null or empty number, or the not-found marker number, returns null without any lookup.
		if (membNumber == null || membNumber.length() == 0 || membNumber.equals(IDNumberTreeNode.NotFoundTreeNode.getNumber())) {
			return null;
		}
		// Keeps the number as given, prefix included, so the error message shows what the caller
		// passed.
		String num = membNumber;

		if (PresetConstant.ENTITY_DIM.equals(dimNumber)) {
			// 判断下是否含有_, 若有 则以"_"后的内容为组织
			if (membNumber.contains("_")) {
				String[] split = membNumber.split("_");
				membNumber = split[1];// 实体组织
			}

			// mergeLongNum is only used in the error message. In company mode it is replaced by
			// the second long number of the context entity.
			String mergeLongNum = ctx.getEntity().p3;
			// 判断是否是公司模式
			if (ctx.isCompany()) {
				mergeLongNum = EntityServiceHelper.getSecondLongNumber(ctx.getEntity().p3);
			}
			// Entity members are resolved only through the context's sorted organization map. A
			// number not found there throws instead of returning null.
			Pair<Long, String> orgPair = ctx.getSortedOrgByChangeType().get(membNumber);
			if (orgPair != null) {
				return orgPair.p1;
			}
			throw new KDBizException(String.format(ResManager.loadKDString("操作失败：组织“%1$s”下未找到参与对账的下级组织“%2$s”。", "CheckUtil_1", "fi-bcm-business", new Object[0]), mergeLongNum, num));
		}

		// Dimensions other than entity are looked up by number in the model identified by the
		// context model's p2.
		IDNumberTreeNode node = MemberReader.findMemberByNumber(ctx.getModel().p2, dimNumber, membNumber);
		return node.getId();
	}

	/**
	 * 根据签名获取实体名
	 */
	public static String getEntityBySign(String sign) {
		String entity;
		// Elimination-prefixed signs map to the same member tree as their plain form. Any "dim…"
		// or "elimdim…" sign maps to the user-defined tree. Any other sign throws.
		if ("company".equals(sign) || "elimcompany".equals(sign)) {
			entity = "bcm_icmembertree";
		} else if (sign.startsWith("dim")|| sign.startsWith("elimdim")) {
			entity = "bcm_userdefinedmembertree";
		} else if ("audittrail".equals(sign) || "elimaudittrail".equals(sign)) {
			entity = "bcm_audittrialmembertree";
		} else if ("accounttree".equalsIgnoreCase(sign)) {
			entity = "bcm_accountmembertree";
		} else {
			throw new KDBizException("unsupported detail sign!");
		}
		return entity;
	}

	/**
	 * 存在私有共享的编码转换为实际组织编码
	 */
	public static String convertToRealEntity(String entity) {
		// Keeps the part after the first underscore, so "S_ORG1" becomes "ORG1". null and numbers
		// without "_" are returned unchanged.
		if (entity != null && entity.contains("_")) {
			entity = entity.split("_")[1];
		}
		return entity;
	}

	public static String getEc(ICheckContext ctx, Row row) {
		// Reads the my-company column when the context supports it, otherwise the entity column.
		// The prefix is stripped before the currency lookup, so the result is null when the
		// organization has no mapped currency.
		String mc = convertToRealEntity(row.getString(ctx.isSpptMyCompany() ? PresetConstant.MYCOMPANY_DIM : PresetConstant.ENTITY_DIM));
		return ctx.getEntCurrencyMapped().get(mc); // 实体货币
	}

	public static String getTc(ICheckContext ctx, Row row) {
		String ic = row.getString(PresetConstant.INTERNALCOMPANY_DIM);
		String mc = convertToRealEntity(ctx.isSpptMyCompany() ? row.getString(PresetConstant.MYCOMPANY_DIM) : row.getString(PresetConstant.ENTITY_DIM));
		// The parent is found by the (organization, internal company) key. When there is no
		// parent, no transaction currency is returned.
		Pair<Long, String> parent = ctx.getParentMap().get(EntityKey.genKey(mc, ic));
		if (parent == null)
			return null;
		// In company mode the parent's entity currency is used, looked up by its number (p2).
		// Otherwise the context's single currency number is used.
		return ctx.isCompany() ? ctx.getEntCurrencyMapped().get(parent.p2) : ctx.getCurrencyNumber();
	}

	/**
	 * 查询适用的模板
	 */
	public static Set<Long> queryDispensedTmpls(Long modelId, Long sceneId, Set<Long> checkTmplIds, String elimType, Set<String> orgNums) {
		// Three narrowing steps: enabled templates of the model, then those matching the scene,
		// then those whose assignment range covers one of orgNums.
		Set<Long> checkTmpls = new HashSet<>(16);

		QFBuilder qb = new QFBuilder("model.id", "=", modelId);
		qb.add("isenable", "=", "1");
		// A null or empty checkTmplIds means every enabled template of the model is considered.
		if (checkTmplIds != null && checkTmplIds.size() > 0) {
			qb.add("id", "in", checkTmplIds);
		}
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_checktmpl", "id,scenarios,scenarios.isexcept,scenarios.scenariomeb,scenarios.scenarioscope", qb.toArray());
		// 根据场景匹配
		Set<Long> filterScenarioTmplsIds = CheckUtil.filterByScene(modelId, sceneId, Arrays.asList(dynamicObjects), new HashMap<>(16));
		// No template fits the scene, so the assignment query is skipped and an empty set is
		// returned.
		if (filterScenarioTmplsIds.isEmpty()) {
			return checkTmpls;
		}
		// 适用范围
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", modelId);
		qf.add("template.model.id", "=", modelId);
		qf.add("template.id", "in", filterScenarioTmplsIds);

		// elimType is a comma-separated list of template catalog numbers, and empty segments are
		// skipped. For "A,,B" the filter is catalog in [A, B]. If any segment is "all", as in
		// "A,all", the catalog filter is dropped.
		if (elimType != null) {
			String[] split = elimType.split(",");
			boolean ignoreCheckTmpl = false;
			List<String> checkTypes = new ArrayList<>(10);
			for (String s : split) {
				if ("all".equals(s)) {
					ignoreCheckTmpl = true;
					break;
				} else if (!"".equals(s)) {
					checkTypes.add(s);
				}
			}
			if (!ignoreCheckTmpl) {
				qf.add("template.templatecatalog.number", "in", checkTypes);
			}
		}

		String selectFields = "entity.id, entity.number, template.id, template.number, property.id, property.number, propertyvalue.id, propertyvalue.number, range";
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields, qf.toArray());
		for (DynamicObject d : doc) {
			boolean isCustom;
			long mId;
			String mnumber;
			// A non-zero property value id means the assignment is a range over a custom property
			// value. Otherwise it is a range over an entity member.
			if (d.getLong("propertyvalue.id") != 0) {
				isCustom = true;
				mId = d.getLong("propertyvalue.id");
				mnumber = d.getString("propertyvalue.number");
			} else {
				isCustom = false;
				mId = d.getLong("entity.id");
				mnumber = d.getString("entity.number");
			}
			// Each member matched by the range whose number is in orgNums adds the assignment's
			// template id. orgNums is dereferenced inside the callback, and the result set removes
			// duplicates across assignments.
			new MembRangeItem("bcm_entitymembertree", mId, mnumber, RangeEnum.getRangeByVal(d.getInt("range")), isCustom, modelId).matchItems(e -> {
				if (orgNums.contains(e.number)) {
					checkTmpls.add(d.getLong("template.id"));
				}
			});
		}

		return checkTmpls;
	}

	public static Set<Long> getApplySceneTmpls(Long modelId, Long sceneId) {
		// Uses the check template entity by default.
		return getApplySceneTmpls(modelId, sceneId, "bcm_checktmpl");
	}

	/**
	 * Unlike queryDispensedTmpls, this loads every template of the model in the given entity,
	 * without the enabled filter.
	 */
	public static Set<Long> getApplySceneTmpls(Long modelId, Long sceneId, String entityName) {
		QFBuilder qb = new QFBuilder("model.id", "=", modelId);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, "id,scenarios,scenarios.isexcept,scenarios.scenariomeb,scenarios.scenarioscope", qb.toArray());
		// 根据场景匹配
		return CheckUtil.filterByScene(modelId, sceneId, Arrays.asList(dynamicObjects), new HashMap<>(16));
	}

	/**
	 * 调用本方法者应事先提前获取到doc, 以避免在循环体中进行重复查询数据库
	 */
	public static Set<Long> filterByScene(Long modelId, Long sceneId, Collection<DynamicObject> doc, Map<String, Set<Pair<Long, String>>> membRangeItemCache) {
		// sceneId is unboxed for the comparisons, so it must not be null. Values -1 and 0 both
		// mean "any scene".
		Set<Long> result = new HashSet<>(16);
		// 任意场景
		if (sceneId == -1L || sceneId == 0L) {
			// Finds the scenarios in the model that the current permission service reports as
			// having no permission.
			PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
			Set<Long> allSceneIds = MemberReader.getAllNodeFromCache("bcm_scenemembertree", modelId).keySet();
			Set<Long> noPermSceneIds = permissionService.matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Scenario"), "bcm_scenemembertree", allSceneIds);
			// 无权限的场景为空时，直接取所有模板
			if (noPermSceneIds.isEmpty()) {
				// With no restricted scenario, every template in doc qualifies without analysing
				// its scenario ranges.
				doc.forEach(e -> result.add(e.getLong("id")));
			} else {
				doc.forEach(tmpl -> {
					Set<Pair<Long, String>> scenariosPairs = analyzingScenariosPair(modelId, tmpl.getDynamicObjectCollection("scenarios"), membRangeItemCache);
					// A template is kept unless all of its applicable scenario ids lack
					// permission. A template with no applicable scenario is dropped, because
					// containsAll of an empty set is true.
					if (!noPermSceneIds.containsAll(scenariosPairs.stream().map(p -> p.p1).collect(Collectors.toSet()))) {
						result.add(tmpl.getLong("id"));
					}
				});
			}
		} else {
			// For a concrete scene, a template is kept when its applicable scenario numbers
			// include that scene's number. An unknown scene id yields an empty result.
			IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, sceneId);
			if (sceneNode != IDNumberTreeNode.NotFoundTreeNode) {
				doc.forEach(e -> {
					Set<String> scenarioSet = analyzingScenarios(modelId, e.getDynamicObjectCollection("scenarios"), membRangeItemCache);
					if (scenarioSet.contains(sceneNode.getNumber())) {
						result.add(e.getLong("id"));
					}
				});
			}
		}
		return result;
	}

	/**
	 * 得到所有可用场景编码
	 *
	 * @param dyns
	 *            场景范围分录
	 * @param membRangeItemCache
	 *            场景匹配项的缓存
	 * @return 所有可用场景编码
	 */
	public static Set<String> analyzingScenarios(long modelId, DynamicObjectCollection dyns, Map<String, Set<Pair<Long, String>>> membRangeItemCache) {
		Set<Pair<Long, String>> pairs = analyzingScenariosPair(modelId, dyns, membRangeItemCache);
		// Projects the (id, number) pairs down to scenario numbers.
		return pairs.stream().map(p -> p.p2).collect(Collectors.toSet());
	}

	/**
	 * 得到所有可用场景id-编码二元组
	 *
	 * @param dyns
	 *            场景范围分录
	 * @param membRangeItemCache
	 *            场景匹配项的缓存
	 * @return 所有可用场景id-编码二元组
	 */
	public static Set<Pair<Long, String>> analyzingScenariosPair(long modelId, DynamicObjectCollection dyns, Map<String, Set<Pair<Long, String>>> membRangeItemCache) {
		// Each scenario range row is resolved to (id, number) pairs. Rows marked applicable add to
		// one set and all others to an exclusion set.
		Set<Pair<Long, String>> applyScenarios = new HashSet<>(16);
		Set<Pair<Long, String>> noScenarios = new HashSet<>(16);
		dyns.forEach(d -> {
			// 一个范围方式匹配一个item, 最后汇总
			MembRangeItem item = new MembRangeItem("bcm_scenemembertree", d.getLong("scenariomeb.id"), d.getString("scenariomeb.number"),
					Integer.parseInt(d.getString("scenarioscope")), false, modelId);
			// The cache key comes from the range item, so a range repeated across templates is
			// resolved once per cache map. The cached sets are only read here.
			String key = item.genKey("");
			Set<Pair<Long, String>> nums = membRangeItemCache.computeIfAbsent(key, (v) -> {
				Set<Pair<Long, String>> numberSet = new HashSet<>(16);
				item.matchItems(c -> {
					numberSet.add(Pair.onePair(c.getId(), c.getNumber()));
				});
				return numberSet;
			});

			// Only the APPLICABLE code counts as inclusion. Any other isexcept value excludes the
			// matched scenarios.
			if (PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(d.getString("isexcept"))) {
				applyScenarios.addAll(nums);
			} else {
				noScenarios.addAll(nums);
			}
		});
		// 排除 --存在于两者 两次勾选，其中已为非某场景适用，则剔除
		applyScenarios.removeAll(noScenarios);
		// Exclusion wins: with applicable {S1, S2} and excluded {S2}, only {S1} is returned.
		return applyScenarios;
	}

	/**
	 * 获取符合当前日期的模板
	 */
	public static Set<Long> queryEffectiveTmpls(Long modelId, Long yearId, Long periodId, Set<Long> checkTmplIds) {
		Set<Long> result = new HashSet<Long>(16);

		// A null or empty id set returns an empty result without querying.
		if (!CollectionUtils.isEmpty(checkTmplIds)) {
			List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
			DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_checktmpl", "id,effective.effectiveyear, effective.effectiveperiod, effective.applytype, effective.yearscope",
					new QFilter[] { new QFilter("id", "in", checkTmplIds) });
			for (DynamicObject tmpl : doc) {
				// Whether a template applies to the year and period is decided from its effective
				// rows and the model's list of year ids.
				if (ConvertDifferenceHandle.isApply(yearId, periodId, tmpl.getDynamicObjectCollection("effective"), yearIdsList)) {
					result.add(tmpl.getLong("id"));
				}
			}
		}
		return result;
	}

	/**
	 * 校验结果反确认，调整明细删除
	 */
	public static void unAuditBatch(List<Long> checkRecordIds, String opName, String entityNumber, CheckParam param) {
		// Collects the check record entry ids. These are the link ids stored in the link-adjust
		// mapping.
		Set<Long> adjustDataCheckIds = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id", new QFilter[] { new QFilter("id", "in", checkRecordIds) }).stream()
				.map(row -> row.getLong("entryentity.id")).collect(Collectors.toSet());
		// 查询关联对账记录且已提交或审核的调整抵销分录
		DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elimentry.id",
				new QFilter[] { new QFilter("model", "=", param.getModel().p1), new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
						new QFilter("linkid", "in", adjustDataCheckIds),
						new QFilter("elim.status", "in", new String[] { RptAdjustStatusEnum.AUDIT.status(), RptAdjustStatusEnum.COMMIT.status() }) });
		// 直接更新对账单
		if (mappings.size() == 0) {
			// Without linked committed or audited adjustment entries, only the record status is
			// reset, outside any explicit transaction.
			updateCheckRecordStatus(checkRecordIds);
			return;
		}

		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("id", "in", mappings.stream().map(d -> d.getLong("elimentry.id")).collect(Collectors.toSet())));
		// Loads the linked adjustment data rows with their adjustment id, number and group number.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_rptadjustdata", "id,adjust.id,adjust.number,groupnum", builder.toArray());
		// 整理关联对账的抵消分录
		Map<Long, Map<String, List<DynamicObject>>> needUnAuditAdjusts = dynamicObjects.stream()
				.collect(Collectors.groupingBy(row -> row.getLong("adjust.id"), Collectors.groupingBy(row -> row.getString("groupnum"))));
		// The builder is reused. This query fetches every row of those adjustments still committed
		// or audited, so the linked groups can be compared with all groups.
		builder.clear();
		builder.add("adjust.id", "in", needUnAuditAdjusts.keySet());
		builder.add("adjust.status", "in", new String[] { RptAdjustStatusEnum.AUDIT.status(), RptAdjustStatusEnum.COMMIT.status() });
		Map<Long, Map<String, List<DynamicObject>>> realAdjusts = QueryServiceHelper.query("bcm_rptadjustdata", "id,adjust.id,groupnum", builder.toArray()).stream()
				.collect(Collectors.groupingBy(row -> row.getLong("adjust.id"), Collectors.groupingBy(row -> row.getString("groupnum"))));

		// An adjustment whose current groups are all linked is deleted whole; otherwise only its
		// linked groups are deleted. For example, adjustment 7 with groups {1, 2}: linked {1, 2}
		// goes to needDeleteAdjusts, linked {1} goes to needUpdateAdjusts.
		Map<Long, Map<String, List<DynamicObject>>> needDeleteAdjusts = needUnAuditAdjusts.entrySet().stream()
				.filter(entry -> entry.getValue().keySet().containsAll(realAdjusts.get(entry.getKey()).keySet()))
				.collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue(), (oldValue, newValue) -> newValue));

		Map<Long, Map<String, List<DynamicObject>>> needUpdateAdjusts = needUnAuditAdjusts.entrySet().stream()
				.filter(entry -> !entry.getValue().keySet().containsAll(realAdjusts.get(entry.getKey()).keySet()))
				.collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue(), (oldValue, newValue) -> newValue));
		// Maps each partially removed adjustment id to the group numbers to delete.
		HashMultimap<Long, String> idGroupMap = HashMultimap.create();
		if (needUpdateAdjusts.size() > 0) {
			needUpdateAdjusts.forEach((id, m) -> m.forEach((groupNum, l) -> idGroupMap.put(id, groupNum)));
		}

		// The status reset and both deletions commit or roll back together. Any throwable marks
		// rollback and is rethrown as KDBizException.
		try (TXHandle tx = TX.required("actionUnAudit")) {
			try {
				// 更新对账单
				updateCheckRecordStatus(checkRecordIds);
				// 删除调整分录
				if (needDeleteAdjusts.size() > 0) {
					OperationResult operationResult = AdjustClearServiceHelper.batchDeleteAutoAdjust("CheckHelper.unAuditBatch", param.getModel().p1, param.getScene().p1,
							param.getYear().p1, param.getPeriod().p1, new ArrayList<>(needDeleteAdjusts.keySet()));
					// A failed batch delete is turned into an exception so the catch below rolls
					// back the status update as well.
					if (!operationResult.isSuccess()) {
						logger.error(String.format("unAuditBatch error, Message: %1$s   AllErrorInfo :%2$s ", operationResult.getMessage(), operationResult.getAllErrorInfo().toString()));
						throw new KDBizException(String.format("AdjustClearServiceHelper.batchDeleteAutoAdjust :Message:%1$s   AllErrorInfo :%2$s ", operationResult.getMessage(),
								operationResult.getAllErrorInfo().toString()));
					}
				}
				// 删除对应分组分录
				if (needUpdateAdjusts.size() > 0) {
					AdjustClearServiceHelper.batchDeleteAutoAdjustGroup("CheckHelper.unAuditBatch", param.getModel().p1, param.getScene().p1, param.getYear().p1,
							param.getPeriod().p1, idGroupMap);
				}
			} catch (Throwable e) {
				tx.markRollback();
				logger.error("--actionUnAudit--:\n" + ThrowableHelper.toString(e));
				throw new KDBizException(e, new ErrorCode("", ThrowableHelper.toString(e)));
			}
		}

		// Runs after the transaction. It writes one operation log per adjustment number, listing
		// the linked group numbers, for both whole and partial deletions.
		Map<String, Map<String, List<DynamicObject>>> numGroups = dynamicObjects.stream()
				.collect(Collectors.groupingBy(row -> row.getString("adjust.number"), Collectors.groupingBy(row -> row.getString("groupnum"))));
		if (numGroups.size() > 0) {
			numGroups.forEach((adjustNum, m) -> writeLog(param.getModel().p1, opName, entityNumber, String.format(
					ResManager.loadKDString("对账反确认,删除了调整抵销分录数据:分录编码[%1$s]-分组号[%2$s]", "CheckHelper_47", "fi-bcm-formplugin", new Object[0]), adjustNum, String.join(",", m.keySet()))));
		}
	}

	/**
	 * Resets the records with direct SQL: status back to UNCONFIRM, auto-elimination flag set,
	 * adjustment number blanked, diff mode 3, plus current modifier and time.
	 */
	private static void updateCheckRecordStatus(List<Long> checkRecordIds) {
		SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
		df.applyPattern("yyyy-MM-dd HH:mm:ss");
		List<String> updateParams = new ArrayList<>(5);
		updateParams.add("fstatus = " + CheckStatusEnum.UNCONFIRM.value);
		updateParams.add("fisautoelim = '1' ");
		updateParams.add("fadjustnumber = ' '");
		updateParams.add("fdiffmode = 3");
		updateParams.add("fmodifierid = " + RequestContext.get().getUserId());
		updateParams.add(String.format("fmodifytime = {ts'%s'}", df.format(TimeServiceHelper.now())));
		// Ids are deduplicated through a set and joined into the IN list.
		String[] succids = checkRecordIds.stream().map(p -> p.toString()).collect(Collectors.toSet()).toArray(new String[0]);
		String sql = "update t_bcm_checkrecord set " + String.join(",", updateParams) + " where fid in (%s)";
		DB.execute(BCMConstant.DBROUTE, String.format(sql, String.join(",", succids)));
		// The update bypasses the ORM, so the check record entity cache is cleared to keep later
		// loads from returning old values.
		SaveServiceHelper.clearDataEntityCache("bcm_checkrecord");
	}

	private static void writeLog(Long modelId, String opName, String entityNumber, String opDescriotion) {
		// Builds an operation log entry for the model and entity and hands it to the platform log
		// service.
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, entityNumber);
		logService.addLog(logInfo);
	}

	/**
	 * 在上下文中按组织编码记录已提交的类型
	 */
	public static void saveLockInfo(ICheckContext ctx, String orgNum, Long type) {
		// The context property "AllInOneSubmitted" maps organization number to the submitted
		// types. It is created on first use and written back so a new map is kept. For example,
		// saving types 1 then 2 for "ORG1" leaves {ORG1=[1, 2]}.
		Map<String, Set<Long>> subMap = (Map<String, Set<Long>>) ctx.getProperty("AllInOneSubmitted");
		if (subMap == null) {
			subMap = new HashMap<>();
		}
		if (subMap.get(orgNum) != null) {
			subMap.get(orgNum).add(type);
		} else {
			subMap.put(orgNum, Sets.newHashSet(type));
		}
		ctx.putProperty("AllInOneSubmitted", subMap);
	}

}
