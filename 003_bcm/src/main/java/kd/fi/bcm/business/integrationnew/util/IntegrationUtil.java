/*
 * Helper routines for integration schemes. Some methods check that an organization is assigned to
 * a scheme before they query its group (combined) mappings. Others query single-dimension member
 * mappings, falling back to an inherited scheme, or deep-copy a scheme and its dependent records
 * under new ids. Further methods narrow candidate scheme ids by scenario, period dates and target
 * members, and call a remote system over HTTP for OLAP and extended-dimension data. `copy` and
 * `newVersion` collect every clone in one Guava table keyed by entity name and old id, and later
 * handlers look up earlier clones there, so the handler order matters; the table is saved in one
 * new transaction at the end.
 */
package kd.fi.bcm.business.integrationnew.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Static-only utility class; its only state is the static final constants below and the
 * `noFlexDim` set, which the code only reads.
 */
public class IntegrationUtil {
	/**
	 * Dimension numbers that `getAsstInSingle`, `getAsstInCombo` and `getAsstInSrcDef` leave out,
	 * so those methods report only the other dimension numbers.
	 */
	private static Set<String> noFlexDim = new HashSet<>(Arrays.asList("Entity", "Period", "Year", "Currency",
			"AccountView", "AccountBookType", "ChangeType"));
	/**
	 * Target member number that marks a source member as ignored: `filterSingleMapMems` returns
	 * rows carrying it in a separate map keyed by source number, and `getSrcOrgProfitCenter`
	 * throws when the chosen organization maps to it.
	 */
	private static final String IGNORE = "IGNORE";
	/**
	 * Wildcard member number: a mapping row whose number is "*" matches any member, as used in
	 * `queryCommonMemMapping`, `filterSingleMapMems` and `getSrcOrgProfitCenter`.
	 */
	private final static String ALL = "*";
	private static final Log log = LogFactory.getLog(IntegrationUtil.class);
	private final static String ORGID="orgid";
	private final static String ORGNUMBER="orgnumber";
	/**
	 * Connect timeout and read timeout in milliseconds (30 seconds and 10 minutes), passed to
	 * `HttpClientUtils.postjson` by both remote-data methods.
	 */
	private static final int HTTP_CONN_TIMEOUT = 30000;
	private static final int HTTP_READ_TIMEOUT = 600000;
	public static final String NEED_ALL_DIMS = "needAllDims";
	public static final String DIMENSION = "dimension";
	public static final String DATA = "data";
	public static final String DEFAULT_MODEL = "930UnitTest12";


	/**
	 * Runs the organization access check in `doQueryCombine`, then returns a `DataSet` of the
	 * scheme's group mappings with the source-mapping field list; the caller must close the
	 * `DataSet`.
	 */
	public static DataSet queryCombineDimension(Long schemeId, Long orgId) {
		// False selects the `getSelectField` branch that includes `srcmembname` and leaves out the
		// expression entry fields.
		boolean isFalse = false;
		return doQueryCombine(schemeId, orgId, v -> {
			QFilter schemeFilter = QFilter.of("schemeid = ?", v);
			String selectFields = getSelectField(isFalse);
			return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_isgroupmap", selectFields,
					schemeFilter.toArray(),
					null);
		});

	}

	public static DataSet queryCombineFomular(Long schemeId, Long orgId) {
		// The method reference resolves to the one-argument `Long` overload below, because
		// `doQueryCombine` takes a `Function<Long, T>`.
		return doQueryCombine(schemeId, orgId, IntegrationUtil::queryCombineFomular);

	}

	/**
	 * Same query as the formula overload above but without the organization check; `true` selects
	 * only the expression entry fields besides the common ones.
	 */
	public static DataSet queryCombineFomular(Long schemeId) {
		boolean isTrue = true;
		QFilter schemeFilter = QFilter.of("schemeid = ?", schemeId);
		String selectFields = getSelectField(isTrue);
		return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_isgroupmap", selectFields,
				schemeFilter.toArray(),
				null);
	}

	/**
	 * Loads full group-mapping objects for a scheme after the organization check, ordered by
	 * source priority descending. It keeps mappings with no template and mappings whose template's
	 * range includes the period. `null` in `getSelectField` selects both the source-mapping and
	 * the expression fields.
	 */
	public static DynamicObjectCollection queryCombine(Long schemeId, Long orgId, Set<Long> templateIds, Long periodId){
		String templateStr = "templateid";
		DynamicObjectCollection collection = new DynamicObjectCollection();
		return doQueryCombine(schemeId, orgId, v -> {
			QFilter schemeFilter = QFilter.of("schemeid = ?", v);
			// 批量判断
			Set<Long> newTemplateIds = new HashSet<>(templateIds);
			// An empty template id set adds no template filter, so every mapping of the scheme
			// goes through the per-row range check below.
			if (templateIds.size() > 0) {
				// 去除不在当前期间下的报表模板id
				newTemplateIds.removeIf(newTemplateId -> !isInner(periodId, newTemplateId));
				// When none of the given templates covers the period, the empty collection is
				// returned and the mapping table is not queried.
				if(newTemplateIds.size() == 0){
					return collection;
				}
				schemeFilter.and(new QFilter(templateStr, QCP.in, templateIds));
			}
			String selectFields = getSelectField(null);
			DynamicObject[] loads = BusinessDataServiceHelper.load("bcm_isgroupmap", selectFields, schemeFilter.toArray(),
					"isgroupsrcmapentry.priority desc");
			// Caches the range result per template id, because each `isInner` call loads a
			// template and evaluates its range; for example, 10 mappings spread over 2 templates
			// cost 2 template loads instead of 10.
			Map<Long, Boolean> innerMap = new HashMap<>();
			for (DynamicObject load : loads) {
				// 如果为空就是组织比对关系
				if (load.get(templateStr) == null) {
					collection.add(load);
				} else {
					long templateId = ((DynamicObject)load.get(templateStr)).getLong("id");
					boolean isInner;
					if (innerMap.get(templateId) == null) {
						 isInner = isInner(periodId, templateId);
						 innerMap.put(templateId, isInner);
					}else{
						isInner = innerMap.get(templateId).booleanValue();
					}
					if (isInner) {
						collection.add(load);
					}
				}
			}
			return collection;
		});
	}

	/**
	 * Loads the template entity, fills a `TemplateModel` from it and asks `TemplateRangeService`
	 * whether the period lies in the template's period-tree range.
	 */
	private static boolean isInner(Long periodId, long templateId) {
		DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity");
		TemplateModel tm = new TemplateModel();
		tm.loadDynaObj2Model(template);
		boolean isInner = TemplateRangeService.isInnerRange("bcm_periodmembertree", tm, periodId);
		return isInner;
	}


	/**
	 * 根据模板id集合查找所有相关的方案
	 * @param model
	 * @param templateIds
	 * @return
	 */
	public static List<Long> querySchemeIdsByTemplateIds(Long model, Set<Long> templateIds) {
		// Adds one scheme id per matching group-mapping row, so a scheme with several mappings on
		// the given templates appears several times in the result.
		List<Long> result = new ArrayList<Long>();
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.integrationnew.util.IntegrationUtil.querySchemeIdsByTemplateIds(Set<Long>)","bcm_isgroupmap", "schemeid",
				QFilter.of("schemeid.model = ?", model).and(new QFilter("templateid", QCP.in, templateIds)).toArray(), null)) {
			queryDataSet.forEach(row -> {
				result.add(row.getLong("schemeid"));
			});
		}
		return result;
	}

	/**
	 * 查询目标为NG的已启用方案。
	 * @param model
	 * @return
	 */
	public static List<Long> querySchemeIdsByEAS2NG(Long model) {
		List<Long> result = new ArrayList<Long>();

		// Three filters: the given model, a target system whose number is "NG", and status "1",
		// which the Javadoc calls enabled.
		QFBuilder qf = new QFBuilder();
		qf.add("model",QCP.equals,model);
		qf.add("istarg.number",QCP.equals,"NG");
		qf.add("status",QCP.equals,"1");

		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.integrationnew.util.IntegrationUtil.querySchemeIdsByEAS2NG(Long)","bcm_isscheme", "id",
				qf.toArray(), null)) {
			queryDataSet.forEach(row -> {
				result.add(row.getLong("id"));
			});
		}
		return result;
	}


	/**
	 * Access guard shared by the combine queries. It reads the organization's number, then expands
	 * each assignment range of the scheme through `MembRangeItem` and looks for a member with that
	 * number. On the first match it returns `function.apply(schemeId)`. With no assignment rows,
	 * or no match, it throws a `RuntimeException` saying the organization may not use the scheme.
	 */
	private static <T> T doQueryCombine(Long schemeId, Long orgId, Function<Long, T> function) {
		String orgNumber = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree", "number").getString("number");
		String selectProperties = "model,entity,property,propertyvalue,range";
		DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties,
				QFilter.of("scheme = ?", schemeId).toArray());
		// One-element array so the `matchItems` lambda can set the result, because a lambda may
		// not assign a local variable.
		boolean[] flag = { false };
		for (DynamicObject schemeAssign : schemeAssignEntitys) {
			DynamicObject entity = schemeAssign.getDynamicObject("entity");
			Long mId = 0L;
			String mnumber = null;
			boolean isCustom = false;
			// An assignment with no entity is property-based: its range starts from the property
			// value member and is built with `isCustom` set to true.
			if (entity == null) {
				isCustom = true;
				// 维度
				DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
				mId = propertyvalue.getLong("id");
				mnumber = propertyvalue.getString("number");
			} else {
				// 实体
				mId = entity.getLong("id");
				mnumber = entity.getString("number");
			}
			MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
					RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom,
					 Long.valueOf(schemeAssign.getDynamicObject("model").getLong("id")));
			rangItem.matchItems(c -> {
				if (StringUtils.equals(orgNumber, c.number)) {
					flag[0] = true;
				}
			});
			// Stops scanning assignments as soon as one range contains the organization, so the
			// remaining ranges are not expanded.
			if (flag[0]) {
				break;
			}
		}
		if (flag[0]) {
			return function.apply(schemeId);
		}
		throw new RuntimeException(ResManager.loadKDString("当前组织没有该方案的使用权", "IntegrationUtil_0", "fi-bcm-business"));
	}

	/**
	 * Builds the comma-separated select list from a three-way flag. It starts from 17 common
	 * fields. `null` adds source-mapping fields without `srcmembname`, plus the expression entry
	 * fields. `true` adds only the expression fields. `false` adds source-mapping fields with
	 * `srcmembname` and no expression fields.
	 */
	public static String getSelectField(Boolean isFomular) {
		List<String> fields = new ArrayList<>(30);
		fields.add("id");
		fields.add("group");
		fields.add("computeoprt");
		fields.add("isdyna");
		fields.add("dimmapid");
		fields.add("templateid");
		fields.add("srctype");
		fields.add("order");
		fields.add("level");
		fields.add("weight");
		fields.add("isgrouptargmapentry.tarmember");
		fields.add("isgrouptargmapentry.id");
		fields.add("isgrouptargmapentry.tardimension");
		fields.add("isgrouptargmapentry.tarmembnumber");
		fields.add("isgrouptargmapentry.tarmembname");
		fields.add("isgrouptargmapentry.seq");
		fields.add("isgroupsrcmapentry.priority");
		// 公式方案
		if (isFomular == null) {
			fields.add("isgroupsrcmapentry.srcmember");
			fields.add("isgroupsrcmapentry.id");
			fields.add("isgroupsrcmapentry.srcdimension");
			fields.add("isgroupsrcmapentry.srcmembnumber");
			fields.add("isgroupsrcmapentry.isdynadim");
			fields.add("isgroupsrcmapentry.scope");
			fields.add("isgroupsrcmapentry.seq");
			fields.add("isgroupsrcmapentry.istext");
			fields.add("isgroupsrcmapentry.srcpropertyid");
			fields.add("isgroupsrcexprentry.expressions");
			fields.add("isgroupsrcexprentry.id");
		} else if (isFomular) {
			fields.add("isgroupsrcexprentry.expressions");
			fields.add("isgroupsrcexprentry.id");
		} else {
			fields.add("isgroupsrcmapentry.srcmember");
			fields.add("isgroupsrcmapentry.id");
			fields.add("isgroupsrcmapentry.srcdimension");
			fields.add("isgroupsrcmapentry.srcmembnumber");
			fields.add("isgroupsrcmapentry.srcmembname");
			fields.add("isgroupsrcmapentry.isdynadim");
			fields.add("isgroupsrcmapentry.scope");
			fields.add("isgroupsrcmapentry.istext");
			fields.add("isgroupsrcmapentry.srcpropertyid");
			fields.add("isgroupsrcmapentry.seq");
		}
		// Joined with commas and no spaces, for example "id,group,computeoprt,...", in the form
		// the query and load helpers take as a property list.
		return fields.stream().collect(Collectors.joining(","));
	}

	/**
	 * Returns the base-entity list rows of a scheme as a `DataSet`, which the caller must close.
	 */
	public static DataSet queryISBaseDataList(long schemeId) {
		return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_isbaseentlist", "id,entitynumber,number",
				new QFilter[] { new QFilter("scheme", "=", schemeId) }, null);
	}

	/**
	 * Returns the dimensions of a model with their member model and number as a `DataSet`, which
	 * the caller must close.
	 */
	public static DataSet queryDimensionList(long modelId) {
		return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_dimension", "id,membermodel,number",
				new QFilter[] { new QFilter("model", "=", modelId) }, null);
	}

	/**
	 * Loads the dimension-mapping objects of a scheme with the listed source, target, inheritance
	 * and filter fields.
	 */
	public static DynamicObject[] queryDefaultAndMemMapping(long schemeId) {
		return BusinessDataServiceHelper.load("bcm_isdimmap",
				"id,sequence, mappedtype, tagbyfrom, tagdimension, tagdimtype, tagmemb, tagmemname, targetmemnum, srcbyfrom, srcdimension, srcdimtype, srcmemb, srcmemname, soucememnum, inheritancescheme, filtervalue, datafiltercondition, reservedfield, number",
				QFilter.of("scheme = ?", schemeId).toArray());
	}
	public static void main(String[] args) {
		queryDefaultAndMemMapping(726499519277318144L);
	}

	/**
	 * Delegates unchanged to the same-named method in the `kd.fi.bcm.business.integration.util`
	 * package.
	 */
	public static void debugSql(WatchLogger log, String accountBalance, QFBuilder qf, List<String> selector) {
		kd.fi.bcm.business.integration.util.IntegrationUtil.debugSql(log, accountBalance, qf, selector);
	}

	/**
	 * Maps each of the four target member ids (organization, currency, year, period) to the source
	 * member numbers mapped onto it. If the first query finds fewer than four keys, wildcard rows
	 * with target id 0 fill each missing dimension with the caller's own number. For example, when
	 * the period has no direct row but a "*" row belongs to a Period mapping, `period.p1` maps to
	 * `{period.p2}`.
	 */
	public static Map<Long, Set<String>> queryCommonMemMapping(Long schemeId, Pair<Long, String> org,
			Pair<Long, String> currency, Pair<Long, String> fy, Pair<Long, String> period) {
		Map<Long, Set<String>> idNumberMap = new HashMap<>();
		// 组织货币年期
		QFilter filter = QFilter.of("schemeid = ?", schemeId)
				.and(new QFilter("targmembid", QCP.in,
						Lists.newArrayList(org.p1, currency.p1, fy.p1, period.p1)));
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_issinglemap",
				"id,dimmapid,srcmembnumber, targmembid", filter.toArray(), null)) {
			Iterator<Row> iterator = queryDataSet.iterator();
			while (iterator.hasNext()) {
				Row next = iterator.next();
				Long targetId = next.getLong("targmembid");
				Set<String> numbers = idNumberMap.get(targetId);
				if (numbers == null) {
					numbers = new HashSet<>();
					idNumberMap.put(targetId, numbers);
				}
				numbers.add(next.getString("srcmembnumber"));
			}
		}

		// Fewer than four distinct keys means at least one of the four dimensions had no direct
		// mapping row, so the wildcard rows are read.
		if (idNumberMap.size() < 4) {
			filter = QFilter.of("schemeid = ?", schemeId)
					.and(new QFilter("targmembid", QCP.in, Lists.newArrayList(0L)));
			try (DataSet queryDataSet2 = QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_issinglemap",
					"id,dimmapid,srcmembnumber, targmembid", filter.toArray(), null)) {

				Iterator<Row> iterator = queryDataSet2.iterator();
				while (iterator.hasNext()) {
					Row next = iterator.next();
					String srcmembnumber = next.getString("srcmembnumber");
					// Only rows whose source number is "*" are used; other rows with target id 0
					// are ignored.
					if (ALL.equals(srcmembnumber)) {
						DynamicObject dimMap = BusinessDataServiceHelper.loadSingle(next.getLong("dimmapid"),
								"bcm_isdimmap");
						DynamicObjectCollection isdimmaptargentry =
								dimMap.getDynamicObjectCollection("isdimmaptargentry");
						if (isdimmaptargentry.size() > 0) {
							// The dimension comes from the first target entry of the row's
							// dimension mapping, which decides which of the four pairs is filled.
							DynamicObject bcm_dimension = isdimmaptargentry.get(0).getDynamicObject("tagdimension");
							// Each branch fills a key only when it is still missing, so a direct
							// mapping found by the first query is never overwritten by a wildcard.
							if (DimTypesEnum.ENTITY.getNumber().equals(bcm_dimension.getString("number")) && !idNumberMap.containsKey(org.p1)) {
								setNumbers(idNumberMap, org.p1, org.p2);
							} else if (DimTypesEnum.CURRENCY.getNumber().equals(bcm_dimension.getString("number")) && !idNumberMap.containsKey(currency.p1)) {
								setNumbers(idNumberMap, currency.p1, currency.p2);
							} else if (DimTypesEnum.YEAR.getNumber().equals(bcm_dimension.getString("number")) && !idNumberMap.containsKey(fy.p1)) {
								setNumbers(idNumberMap, fy.p1, fy.p2);
							} else if (DimTypesEnum.PERIOD.getNumber().equals(bcm_dimension.getString("number")) && !idNumberMap.containsKey(period.p1)) {
								setNumbers(idNumberMap, period.p1, period.p2);
							}
						}
					}
				}
			}
		}
		return idNumberMap;
	}

	/**
	 * Get-or-create on the set for `targetId`, then adds the number; duplicates collapse because
	 * the value is a `HashSet`.
	 */
	private static void setNumbers(Map<Long, Set<String>> idNumberMap, Long targetId, String srcmembnumber) {
		Set<String> numbers = idNumberMap.get(targetId);
		if (numbers == null) {
			numbers = new HashSet<>();
			idNumberMap.put(targetId, numbers);
		}
		numbers.add(srcmembnumber);
	}

	/**
	 * 组织、货币、年、期间。或者 其他对应的单维映射。
	 *
	 * @param qf
	 * @param selector
	 * @return
	 */
	public static DataSet queryMemberMapped(QFBuilder qf, String selector) {
		// With a `null` selector, returns the target number and id plus the source member number
		// of each entry; the caller closes the `DataSet`.
		return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_issinglemap",
				selector == null ? "targmembnumber,targmembid,issinglemapentry.srcmemnumber"
						: selector,
				qf.toArray(), null);
	}

	/**
	 * Queries the member rows of one dimension mapping. If there are none and `attrMap` names a
	 * nonzero inheritance scheme for it, this finds the mapping with the same number in that
	 * scheme and queries its rows instead. Only one level of inheritance is followed.
	 */
	public static DataSet queryExMemberMapped(Long dimMappedId, String selector,
			Map<Long, Map<String, Object>> attrMap) {
		QFBuilder qf = new QFBuilder();
		qf.add("dimmapid", "=", dimMappedId);

		DataSet ds = queryMemberMapped(qf, selector);
		// `hasNext` probes for at least one row; a non-empty result is returned at once and
		// inheritance is not consulted.
		if (ds != null && ds.hasNext()) {
			return ds;
		}

		// 边缘情况.此映射为空. 则去继承方案.
		if (attrMap == null || attrMap.size() == 0) {
			return ds;
		}
		// Each `attrMap` entry is keyed by dimension-mapping id and holds at least
		// "inheritancescheme" and "number".
		Map<String, Object> map = attrMap.get(dimMappedId);
		Long id = (Long) map.get("inheritancescheme");
		if (id == null || id == 0L) {
			return ds;
		}

		// The builder is reused, so it is cleared before the inherited-scheme filter is built.
		qf.clear();
		qf.add("scheme", "=", id);
		qf.add("number", "=", map.get("number"));

		// Only the first mapping found in the inherited scheme is used.
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", "id", qf.toArray());
		if (load == null || load.length == 0) {
			return ds;
		}

		qf.clear();
		qf.add("dimmapid", "=", load[0].getLong("id"));
		return queryMemberMapped(qf, selector);
	}

	/**
	 * Deep-copies scheme `primaryKeyValue` into a new scheme with the given number and name, then
	 * clones every dependent record, and returns the new scheme id. The clone gets fresh audit
	 * users and times, version 1 and status "0".
	 */
	public static Long copy(Object primaryKeyValue, Object number, Object name) {
		// 所有克隆出来的实体数据
		Table<String /* entityName */, Long /* oldId */, DynamicObject> result = HashBasedTable.create();
		DynamicObject schemDyn = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bcm_isscheme");
		CloneUtils cloneUtils = new CloneUtils(true, true);
		long schemeId = GlobalIdUtil.genGlobalLongId();
		long oldId = schemDyn.getLong("id");
		schemDyn = (DynamicObject) cloneUtils.clone(schemDyn);
		schemDyn.set("id", schemeId);
		schemDyn.set("number", number);
		schemDyn.set("name", name);
		schemDyn.set("modifier", RequestContext.get().getUserId());
		schemDyn.set("creator", RequestContext.get().getUserId());
		schemDyn.set("modifytime", TimeServiceHelper.now());
		schemDyn.set("createtime", TimeServiceHelper.now());
		schemDyn.set("effectivedate", schemDyn.getDate("effectivedate"));
		schemDyn.set("expiringdate", schemDyn.getDate("expiringdate"));
		// A plain copy always starts at version 1 with status "0", whereas `newVersion` takes the
		// version from the form model.
		schemDyn.set("versionnumber", new BigDecimal(1));
		schemDyn.set("status", "0");
		// The scheme clone is registered under its old id like every other clone, so saving the
		// table saves it together with its dependents.
		result.put("bcm_isscheme", oldId, schemDyn);
		// 方案-基础实体列表
		handleBasedata(result, schemeId, oldId);
		// 默认及维度映射 维度映射子实体:维度映射原值、维度映射目标值、维度映射目标默认值、维度映射原值默认值、选择界面、JSON配置
		List<Object> dimIds = handleDim(result, schemDyn, schemeId, oldId);
		// 单维映射
		handleSingle(result, schemeId, oldId);
		// 组维映射
		handleComb(result, schemeId, oldId);
		// 电子表格
		handleSheet(result, dimIds);
		// Returns old-to-new sheet mapping ids, which `handleCellMapping` needs, so the two calls
		// must keep this order.
		Map<Long, Long> idMap = handleSheetMapping(result, schemeId, oldId);
		handlePageSelect(result, schemeId, oldId);
		handleCellMapping(result, schemeId, oldId, idMap);
		// `handleAssignEntity` saves its copies itself, before the transaction below opens, so
		// they are not part of that transaction's rollback.
		handleAssignEntity(oldId, schemeId);
		// 存储导入规则配置
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				handleImportMode(oldId, schemDyn);
				// Saves the clones one entity name at a time, each entity's objects in a single
				// batch call.
				result.rowMap().forEach((k, v) -> {
					Collection<DynamicObject> values = v.values();
					if (values.size() > 0) {
						SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
					}
				});
			} catch(Exception e) {
				txHandle.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
		return schemeId;
	}

	/**
	 * 集成方案应用组织
	 * @param oldSchemeId
	 * @param newSchemeId
	 */
	private static void handleAssignEntity(long oldSchemeId, long newSchemeId) {
		QFilter filter = new QFilter("scheme", "=", oldSchemeId);
		QFilter[] f = { filter };
		String selectFields = "entity,scheme,textname,property,range,propertyvalue,model";
		DynamicObjectCollection assignEntitys = QueryServiceHelper.query("bcm_isschemeassignentity", selectFields, f);

		List<DynamicObject> Copys = new ArrayList<DynamicObject>(assignEntitys.size());
         for (DynamicObject item : assignEntitys) {
             DynamicObject copyItem = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeassignentity");
             copyItem.set("model", item.get("model"));
             copyItem.set("entity", item.get("entity"));
             copyItem.set("scheme", newSchemeId);
             copyItem.set("textname", item.get("textname"));
             copyItem.set("property", item.get("property"));
             copyItem.set("range", item.get("range"));
             copyItem.set("propertyvalue", item.get("propertyvalue"));
             Copys.add(copyItem);
         }
         
         SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_isschemeassignentity"), Copys.toArray());
         
	}
	
	/**
	 * 复制电子表格选择界面配置
	 * @param result
	 * @param schemeId
	 * @param oldId
	 */
	private static void handlePageSelect(Table<String, Long, DynamicObject> result, long schemeId, long oldId) {

		QFilter filters = QFilter.of("scheme = ?", oldId);

		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isspagedimselect", filters.toArray(), null, -1);

		String loadTempFromCache = "bcm_isspagedimselect";
		DynamicObject[] dimmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
				MetadataServiceHelper.getDataEntityType(loadTempFromCache));

		// One generated id per loaded row, used by index, so `genGlobalLongIds[i]` always belongs
		// to `dimmapDyns[i]`.
		long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dimmapDyns.length);
		CloneUtils cloneUtils = new CloneUtils(true, true);
		for (int i = 0; i < dimmapDyns.length; i++) {
			DynamicObject temp = dimmapDyns[i];
			// The `oldId` parameter is overwritten with each row's own id, because the table is
			// keyed by the row's old id, not the scheme's.
			oldId = temp.getLong("id");
			temp = (DynamicObject) cloneUtils.clone(temp);
			temp.set("scheme_id", schemeId);
			temp.set("scheme", schemeId);
			temp.set("id", genGlobalLongIds[i]);
			result.put(loadTempFromCache, oldId, temp);

		}
	}

	/**
	 * 复制电子表格配置数据
	 * @param result
	 * @param schemeId
	 * @param oldId
	 * @param idMap
	 */
	private static void handleCellMapping(Table<String, Long, DynamicObject> result, long schemeId, long oldId
			, Map<Long, Long> idMap) {

		QFilter filters = QFilter.of("scheme = ?", oldId);

		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_iscellmappingdata", filters.toArray(), null, -1);

		String loadTempFromCache = "bcm_iscellmappingdata";
		DynamicObject[] dimmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
				MetadataServiceHelper.getDataEntityType(loadTempFromCache));
		// 生成新的id
		long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dimmapDyns.length);
		CloneUtils cloneUtils = new CloneUtils(true, true);
		for (int i = 0; i < dimmapDyns.length; i++) {
			DynamicObject temp = dimmapDyns[i];
			oldId = temp.getLong("id");
			temp = (DynamicObject) cloneUtils.clone(temp);
			temp.set("scheme_id", schemeId);
			temp.set("scheme", schemeId);
			temp.set("id", genGlobalLongIds[i]);
			// Relies on `handleSheetMapping` having run first, so that `idMap` already holds every
			// old sheet mapping id.
			temp.set("sheetmappingid", idMap.get(temp.getLong("sheetmappingid")));
			result.put(loadTempFromCache, oldId, temp);

		}
	}

	/**
	 * 复制电子表格配置抬头
	 * @param result
	 * @param schemeId
	 * @param oldId
	 * @return
	 */
	private static Map<Long, Long> handleSheetMapping(Table<String, Long, DynamicObject> result, long schemeId,
	                                                       long oldId) {

		QFilter filters = QFilter.of("scheme = ?", oldId);

		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_issheetmapping", filters.toArray(), null, -1);

		String loadTempFromCache = "bcm_issheetmapping";
		DynamicObject[] dimmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
				MetadataServiceHelper.getDataEntityType(loadTempFromCache));
		// 生成新的id
		long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dimmapDyns.length);
		CloneUtils cloneUtils = new CloneUtils(true, true);
		// 旧ID -> 新ID
		Map<Long, Long> idMap = new HashMap<Long,Long>(dimmapDyns.length);
		for (int i = 0; i < dimmapDyns.length; i++) {
			DynamicObject temp = dimmapDyns[i];
			oldId = temp.getLong("id");
			temp = (DynamicObject) cloneUtils.clone(temp);
			temp.set("scheme_id", schemeId);
			temp.set("scheme", schemeId);
			temp.set("id", genGlobalLongIds[i]);
			result.put(loadTempFromCache, oldId, temp);
			idMap.put(oldId, genGlobalLongIds[i]);
		}

		return idMap;
	}
	/**
	 * 存储导入规则配置
	 * @param oldId 旧方案ID
	 * @param schemDyn 新方案
	 */
	private static void handleImportMode(Long oldId, DynamicObject schemDyn) {
		ISImportModeUtil.copyImportModeToNewScheme(oldId, schemDyn);
	}

	/**
	 * Clones the base-entity list rows of the old scheme with fresh ids; only `scheme_id` is
	 * repointed. Each clone is registered under its old id so dimension references can be
	 * relinked.
	 */
	private static void handleBasedata(Table<String, Long, DynamicObject> result, long schemeId, long oldSchemeId) {
		QFilter filters = QFilter.of("scheme = ?", oldSchemeId);
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isbaseentlist", filters.toArray(),
				null, -1);
		DynamicObject[] basedataDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
				MetadataServiceHelper.getDataEntityType("bcm_isbaseentlist"));
		long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(basedataDyns.length);
		long oldId;
		String meta = "bcm_isbaseentlist";
		CloneUtils cloneUtils = new CloneUtils(true, true);
		for (int i = 0; i < basedataDyns.length; i++) {
			DynamicObject temp = basedataDyns[i];
			oldId = temp.getLong("id");
			temp = (DynamicObject) cloneUtils.clone(temp);
			temp.set("id", genGlobalLongIds[i]);
			temp.set("scheme_id", schemeId);
			result.put(meta, oldId, temp);
		}

	}

	/**
	 * Clones each dimension mapping with a fresh id and clears the ids of its source and target
	 * entries and their default values, so saving creates new rows. It relinks one side's
	 * dimension to the cloned base-entity row: the source side when the source system is not NG,
	 * the target side when it is. It returns the old mapping ids for `handleSheet`.
	 */
	private static List<Object> handleDim(Table<String, Long, DynamicObject> result,  DynamicObject schemDyn,
			long schemeId, long oldSchemeId) {
		QFilter filters = QFilter.of("scheme = ?", oldSchemeId);
		CloneUtils cloneUtils = new CloneUtils(true, true);
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap", filters.toArray(), null, -1);
		// A copy of the old primary keys, returned so `handleSheet` can find the mapping JSON rows
		// that belong to the old mappings.
		List<Object> dimIds = new ArrayList<Object>(queryPrimaryKeys);
		DynamicObject[] dimmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
				MetadataServiceHelper.getDataEntityType("bcm_isdimmap"));
		// Built from the cloned scheme, which carries the same field values as the old one, to
		// decide which side refers to base-entity rows.
		MappingContext context = new MappingContext(schemDyn);
		boolean isSrcNg = context.isSrcNg();
		long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dimmapDyns.length);
		long oldId;
		String meta = "bcm_isdimmap";
		for (int i = 0; i < dimmapDyns.length; i++) {
			DynamicObject temp = dimmapDyns[i];
			oldId = temp.getLong("id");
			temp = (DynamicObject) cloneUtils.clone(temp);
			temp.set("scheme_id", schemeId);
			temp.set("id", genGlobalLongIds[i]);
			result.put(meta, oldId, temp);
			// 处理维度映射明细
			DynamicObjectCollection srcDims = temp.getDynamicObjectCollection("isdimmapsrcentry");
			if (srcDims != null && srcDims.size() > 0) {
				for (DynamicObject srcDim : srcDims) {
					srcDim.set("id", null);
					DynamicObjectCollection srcdefval = srcDim.getDynamicObjectCollection("isdimmapsrcdefval");
					if (srcdefval != null && srcdefval.size() > 0) {
						for (DynamicObject defval : srcdefval) {
							defval.set("id", null);
						}
					}
					// 如果源不是NG 需要关联映射实体
					if (!isSrcNg) {
						// Replaces the reference with the cloned base-entity object found by the
						// old referenced id, so the copy points at the new scheme's row.
						srcDim.set("srcdimension", result.get("bcm_isbaseentlist", srcDim.getDynamicObject("srcdimension").getLong("id")));
					}
				}
			}

			DynamicObjectCollection tarDims = temp.getDynamicObjectCollection("isdimmaptargentry");
			if (tarDims != null && tarDims.size() > 0) {
				for (DynamicObject tarDim : tarDims) {
					tarDim.set("id", null);
					DynamicObjectCollection tardefval = tarDim.getDynamicObjectCollection("isdimmaptargdefval");
					if (tardefval != null && tardefval.size() > 0) {
						for (DynamicObject defval : tardefval) {
							defval.set("id", null);
						}
					}
					// 如果源为NG 目标需要关联映射实体
					if (isSrcNg) {
						tarDim.set("tagdimension", result.get("bcm_isbaseentlist", tarDim.getDynamicObject("tagdimension").getLong("id")));
					}
				}
			}
		}
		return dimIds;
	}

	/**
	 * Clones the single-dimension mapping rows of the old scheme. Each clone gets a `null` id and
	 * the new scheme id. `dimmapid` is remapped through the cloned dimension mapping and each
	 * entry's `srcdim` through the cloned base-entity row. `handleDim` and `handleBasedata` must
	 * run first.
	 */
	private static void handleSingle(Table<String, Long, DynamicObject> result, long schemeId, long oldSchemeId) {
		QFilter filters = QFilter.of("schemeid = ?", oldSchemeId);
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_issinglemap", filters.toArray(),
				null, -1);
		DynamicObject[] singlemapDyns = null;
		if (queryPrimaryKeys != null && queryPrimaryKeys.size() > 0) {
			singlemapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
					MetadataServiceHelper.getDataEntityType("bcm_issinglemap"));
		}
		long oldId;
		CloneUtils cloneUtils = new CloneUtils(true, true);
		if (singlemapDyns != null && singlemapDyns.length > 0) {
			String meta = "bcm_issinglemap";
			for (int i = 0; i < singlemapDyns.length; i++) {
				DynamicObject temp = singlemapDyns[i];
				oldId = temp.getLong("id");
				temp = (DynamicObject) cloneUtils.clone(temp);
				temp.set("schemeid_id", schemeId);
				// A `null` id lets the save assign a new one, while the table still keys the clone
				// by its old id.
				temp.set("id", null);
				DynamicObject dimmap = result.get("bcm_isdimmap", temp.getLong("dimmapid"));
				temp.set("dimmapid", dimmap.getLong("id"));
				result.put(meta, oldId, temp);
				DynamicObjectCollection singleEntitys = temp.getDynamicObjectCollection("issinglemapentry");
				if (singleEntitys != null && singleEntitys.size() > 0) {
					for (DynamicObject singleentry : singleEntitys) {
						singleentry.set("id", null);
						singleentry.set("srcdim", result.get("bcm_isbaseentlist",
								singleentry.getLong("srcdim")).getLong("id"));
					}
				}
			}

		}

	}

	/**
	 * Clones the group mappings of the old scheme in the same way as `handleSingle`. Target and
	 * source dimension ids in the entries are remapped only when a cloned base-entity row exists
	 * for them; otherwise the old value stays. Expression entries only get their ids cleared.
	 */
	private static void handleComb(Table<String, Long, DynamicObject> result, long schemeId, long oldSchemeId) {
		QFilter filters = QFilter.of("schemeid = ?", oldSchemeId);
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isgroupmap", filters.toArray(),
				null, -1);
		DynamicObject[] groupmapDyns = null;
		if (queryPrimaryKeys.size() > 0) {
			groupmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
					MetadataServiceHelper.getDataEntityType("bcm_isgroupmap"));
		}
		long oldId;
		CloneUtils cloneUtils = new CloneUtils(true, true);
		if (groupmapDyns != null && groupmapDyns.length > 0) {
			String meta = "bcm_isgroupmap";
			for (int i = 0; i < groupmapDyns.length; i++) {
				DynamicObject temp = groupmapDyns[i];
				oldId = temp.getLong("id");
				temp = (DynamicObject) cloneUtils.clone(temp);
				temp.set("schemeid_id", schemeId);
				temp.set("id", null);
				// 根据旧id 查询 match
				DynamicObject dimmap = result.get("bcm_isdimmap", temp.getLong("dimmapid"));
				temp.set("dimmapid", dimmap.getLong("id"));
				result.put(meta, oldId, temp);
				DynamicObjectCollection isgrouptargmapentry = temp.getDynamicObjectCollection("isgrouptargmapentry");
				if (isgrouptargmapentry != null && isgrouptargmapentry.size() > 0) {
					for (DynamicObject entry : isgrouptargmapentry) {
						entry.set("id", null);
						DynamicObject dimId = result.get("bcm_isbaseentlist",
								entry.getLong("tardimension"));
						// No cloned base-entity row for this id means the dimension is not a
						// base-entity row of the scheme, so the original id is kept.
						if (dimId != null) {
							entry.set("tardimension", dimId.getLong("id"));
						}
					}
				}
				isgrouptargmapentry = temp.getDynamicObjectCollection("isgroupsrcmapentry");
				if (isgrouptargmapentry != null && isgrouptargmapentry.size() > 0) {
					for (DynamicObject entry : isgrouptargmapentry) {
						entry.set("id", null);
						DynamicObject dimId = result.get("bcm_isbaseentlist",
								entry.getLong("srcdimension"));
						if (dimId != null) {
							entry.set("srcdimension", dimId.getLong("id"));
						}
					}
				}

				isgrouptargmapentry = temp.getDynamicObjectCollection("isgroupsrcexprentry");
				if (isgrouptargmapentry != null && isgrouptargmapentry.size() > 0) {
					for (DynamicObject entry : isgrouptargmapentry) {
						entry.set("id", null);
					}
				}
			}
		}
	}

	/**
	 * Clones the mapping JSON rows attached to the old dimension mappings, points them at the
	 * cloned mappings, and clears the id and both stored JSON payloads.
	 */
	private static void handleSheet(Table<String, Long, DynamicObject> result, List<Object> dimIds) {
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_ismapjson",
				new QFilter("dimmapid", QCP.in, dimIds).toArray(),
				null, -1);
		DynamicObject[] mapJSONDyns = null;
		if (queryPrimaryKeys != null && queryPrimaryKeys.size() > 0) {
			mapJSONDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
					MetadataServiceHelper.getDataEntityType("bcm_ismapjson"));
		}
		long oldId;
		CloneUtils cloneUtils = new CloneUtils(true, true);
		if (mapJSONDyns != null) {
			String meta = "bcm_ismapjson";
			for (int i = 0; i < mapJSONDyns.length; i++) {
				DynamicObject temp = mapJSONDyns[i];
				oldId = temp.getLong("id");
				temp = (DynamicObject) cloneUtils.clone(temp);
				DynamicObject dimmap = result.get("bcm_isdimmap", temp.getLong("dimmapid"));
				temp.set("dimmapid", dimmap.getLong("id"));
				temp.set("id", null);
				result.put(meta, oldId, temp);
				// Clearing after `put` still affects the saved copy, because the table holds this
				// same object.
				temp.set("spreadjson", null);
				temp.set("data", null);
			}

		}
	}

	/**
	 * 获取集成过程中相应维度的单维映射信息
	 *
	 * @param ctx
	 * @param entityNum
	 * @param membNumb
	 * @return
	 */
	public static Pair<Long, String> getCommonSingleMappedMembInfo(IIntegrateContext ctx, String entityNum, String membNumb) {

		Recorder<Pair<Boolean, Long>/* 是否为目标维度 */> dimMapId = new Recorder<>(null);
		String entityNumb = null;
		// When several relations match, the last one wins; `entityNumb` is always taken from the
		// row key, even when the column matched.
		for (Table.Cell<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> c : ctx.getMappedRelation().getSingleMappedRelationPair().cellSet()) {
			if (c.getColumnKey().getEntityNumb().equals(entityNum) || c.getRowKey().getEntityNumb().equals(entityNum)) {
				dimMapId.setRecord(Pair.onePair(c.getRowKey().getEntityNumb().equals(entityNum), c.getValue().getDimMappedId()));
				entityNumb = c.getRowKey().getEntityNumb();
			}
		}
		if (dimMapId.getRecord() == null) {
			throw new KDBizException(String.format("not fount dimension[%s] mapped!", entityNum));
		}

		QFBuilder qf = new QFBuilder();
		qf.add("dimmapid", "=", dimMapId.getRecord().p2);
		qf.add(!dimMapId.getRecord().p1 ? "targmembnumber" : "issinglemapentry.srcmemnumber", "=", membNumb);

		Pair<Long, String> info = null;
		try (DataSet ds = queryMemberMapped(qf,
				dimMapId.getRecord().p1 ? "targmembnumber,targmembid" : "issinglemapentry.srcmemnumber,issinglemapentry.srcmembid")){
			// Only the first matching mapping row is used.
			if (ds.hasNext()) {
				Row row = ds.next();
				info = Pair.onePair(row.getLong(dimMapId.getRecord().p1 ? "targmembid" : "issinglemapentry.srcmembid"), row.getString(dimMapId.getRecord().p1 ? "targmembnumber" : "issinglemapentry.srcmemnumber"));
			}
		}

		if (info == null) {

			throw new KDBizException("queryMemberMapped is null:" + dimMapId.getRecord().p2 + ":" + membNumb);
		}
		return fillInfo(info, entityNumb, dimMapId.getRecord().p1, ctx.getSchema().p1);
	}

	/**
	 *  映射到的成员id为0时，按编码和源系统补全成员id。
	 * @param info
	 * @param entityNumb
	 * @param record
	 * @param id
	 */
	private static Pair<Long, String> fillInfo(Pair<Long, String> info, String entityNumb, Boolean record, Long id) {
		if (record != null && !record && info != null && info.p1 == 0){
			DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, "bcm_isscheme",
					"id," + "isscheme");
			Long ssid = scheme.getDynamicObject("isscheme").getLong("id");
			DynamicObject[] load = BusinessDataServiceHelper.load(entityNumb, "id,number",new QFilter[]{new QFilter("number", "=", info.p2),new QFilter("ssid", "=", ssid)});
			if (load != null && load.length > 0) {
				return Pair.onePair(load[0].getLong("id"), info.p2);
			}
		}
		return info;
	}

	/**
	 * Creates a new version of a scheme. Like `copy`, except that number, name, dates, version
	 * number and description come from the form model. Organization assignments are cloned into
	 * the table by `handleSchemeDistribution` and so are saved inside the transaction.
	 */
	public static Long newVersion(Long oldschemeid, IDataModel model) {
		// 所有克隆出来的实体数据
		Table<String /* entityName */, Long /* oldId */, DynamicObject> result = HashBasedTable.create();
		DynamicObject schemDyn = BusinessDataServiceHelper.loadSingle(oldschemeid, "bcm_isscheme");
		CloneUtils cloneUtils = new CloneUtils(true, true);
		long schemeId = GlobalIdUtil.genGlobalLongId();
		long oldId = schemDyn.getLong("id");
		schemDyn = (DynamicObject) cloneUtils.clone(schemDyn);
		schemDyn.set("id", schemeId);
		schemDyn.set("number", model.getValue("number"));
		schemDyn.set("name", model.getValue("name"));
		schemDyn.set("modifier", RequestContext.get().getUserId());
		schemDyn.set("creator", RequestContext.get().getUserId());
		schemDyn.set("modifytime", TimeServiceHelper.now());
		schemDyn.set("createtime", TimeServiceHelper.now());
		schemDyn.set("effectivedate", model.getValue("effectivedate"));
		schemDyn.set("expiringdate", model.getValue("expiringdate"));
		schemDyn.set("versionnumber", model.getValue("versionnumber"));
		schemDyn.set("description", model.getValue("description"));
		schemDyn.set("status", "0");
		result.put("bcm_isscheme", oldId, schemDyn);
		// 方案-基础实体列表
		handleBasedata(result, schemeId, oldId);
		// 默认及维度映射 维度映射子实体:维度映射原值、维度映射目标值、维度映射目标默认值、维度映射原值默认值、选择界面、JSON配置
		List<Object> dimIds = handleDim(result, schemDyn, schemeId, oldId);
		// 单维映射
		handleSingle(result, schemeId, oldId);
		// 组维映射
		handleComb(result, schemeId, oldId);
		// 电子表格
		handleSheet(result, dimIds);
		// 客户方案分派。
		handleSchemeDistribution(result, schemeId, oldId);
		Map<Long, Long> idMap = handleSheetMapping(result, schemeId, oldId);
		handlePageSelect(result, schemeId, oldId);
		handleCellMapping(result, schemeId, oldId, idMap);
		// 保存新方案与旧方案的导入导出规则
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				handleImportMode(oldId, schemDyn);
				result.rowMap().forEach((k, v) -> {
					Collection<DynamicObject> values = v.values();
					if (values.size() > 0) {
						SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
					}
				});
			} catch(Exception e) {
				txHandle.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
		return schemeId;
	}

	/**
	 * Clones every organization-assignment row of the old scheme with a fresh id pointing at the
	 * new scheme and adds it to the table, so `newVersion` saves it with everything else.
	 */
	private static void handleSchemeDistribution(Table<String, Long, DynamicObject> result, long schemeId,
	                                             long oldSchemeId) {
		// bcm_isschemeassignentity
		QFBuilder qf = new QFBuilder("scheme", QCP.equals, oldSchemeId);
		DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isschemeassignentity", "id, model, entity, scheme, textname, property, propertyvalue, range", qf.toArray());
		long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dyns.length);
		for (int i = 0; i < dyns.length; i++) {
			DynamicObject newDy = (DynamicObject) OrmUtils.clone(dyns[i], true, true);
			long oldid = dyns[i].getLong("id");
			newDy.set("id", genGlobalLongIds[i]);
			newDy.set("scheme", schemeId);
			newDy.set("scheme_id", schemeId);
			result.put("bcm_isschemeassignentity", oldid, newDy);
		}
	}
	//按情景筛选方案时，同时按期间筛选一次。
	public static void filterSchemeByScenarioAndDate(long modelid, String scenarioNum, String periodNum, String yearNum, List<Long> schemeIds) {
		Set<Long> scenarioSchemeIds = filterSchemeByScenario(modelid, scenarioNum,schemeIds);
		filterSchemeByDate(modelid, periodNum, yearNum, scenarioSchemeIds);
		schemeIds.clear();
		schemeIds.addAll(scenarioSchemeIds);
	}

	/**
	 * Keeps enabled schemes whose validity overlaps the period's dates in the given year; per
	 * scheme number only the highest-version overlapping scheme survives. The set is replaced in
	 * place.
	 */
	public static void filterSchemeByDate(long modelid, String periodNum, String yearNum, Set<Long> schemeIds) {
		QFBuilder qfbPeriod = new QFBuilder();
		qfbPeriod.add("model", QCP.equals,modelid);
		qfbPeriod.add("number", QCP.equals,periodNum);
		DynamicObject periodDate = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree", "effdate, expdate", qfbPeriod.toArray());
		String effdate = periodDate.getString("effdate");
		String expdate = periodDate.getString("expdate");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		// The year number loses its first two characters and prefixes the period's date text; for
		// example, "FY2024" with "01月01日" gives "2024年01月01日" for the pattern above.
		String yearSub = yearNum.substring(2);
		effdate = yearSub + "年" + effdate;
		expdate = yearSub + "年" + expdate;
		Date effDate = new Date();
		Date expDate = new Date();
		// If either date fails to parse, the error is only logged and the unparsed bound keeps the
		// current time from its initialization.
		try {
			effDate = sdf.parse(effdate);
			expDate = sdf.parse(expdate);
		} catch (ParseException e) {
			log.error(e.getMessage());
		}

		List<Long> effectiveSchemeIds = Lists.newArrayList();
		QFBuilder qFBuilder = new QFBuilder();
		qFBuilder.add("id", QCP.in,schemeIds);
		qFBuilder.add("status",QCP.equals,"1");
		// 相同编码的方案按版本号倒序排列，只取第一个在有效期内的方案
		DynamicObject[] dynamics = BusinessDataServiceHelper.load("bcm_isscheme", "id, number, effectivedate,"
				+ " expiringdate, versionnumber", qFBuilder.toArray(), "number asc, versionnumber desc");
		// Because rows arrive by number and then version descending, `add` returns true only for
		// the first overlapping version of each number; later ones are skipped.
		Set<String> numberExist = Sets.newHashSet();
		for (DynamicObject dynamic : dynamics) {
			// A scheme is excluded when it starts after the period ends, or when it has an expiry
			// date before the period starts; an empty expiry date means no end. For example, a
			// scheme effective from March 1 is dropped for a January period.
			if (dynamic.getDate("effectivedate").after(expDate)) {
				continue;
			}
			if (dynamic.getDate("expiringdate") !=  null && dynamic.getDate("expiringdate").before(effDate)) {
				continue;
			}
			String number = dynamic.getString("number");
			if (numberExist.add(number)) {
				effectiveSchemeIds.add(dynamic.getLong("id"));
			}
		}
		schemeIds.clear();
		schemeIds.addAll(effectiveSchemeIds);
	}

	/**
	 * Returns the schemes that map the Period target to one of the scenario's periods or to "*",
	 * plus schemes that inherit such a mapping from a parent scheme. With no scenario-period
	 * mapping at all for the model, it clears the caller's list and returns an empty set.
	 */
	public static Set<Long> filterSchemeByScenario(long modelid, String scenarioNum, List<Long> schemeIds) {
		Set<Long> scenarioSchemeIds = new HashSet<>(16);
		Map<String, List<String>> sceneperiods = DimensionServiceHelper.getScenePeriodMap(modelid);
		if(sceneperiods.size() == 0){
			schemeIds.clear();
			return scenarioSchemeIds;
		}
		List<String> periods = new ArrayList<>(sceneperiods.getOrDefault(scenarioNum, new ArrayList<>()));
		// "*" is added so that wildcard period mappings also match. A scenario with no entry
		// gives an empty list; "*" is added to a copy.
		periods.add(ALL);
		QFBuilder qfb = new QFBuilder();
		qfb.add("schemeid", QCP.in,schemeIds);
		qfb.add("targmembnumber", QCP.in,periods);
		DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_issinglemap", "schemeid",qfb.toArray());
		for(DynamicObject dyn:dyns){
			// "schemeid.id" reads the id of the referenced scheme.
			scenarioSchemeIds.add(dyn.getLong("schemeid.id"));
		}

	   //如果该方案在维度映射中目标维度为期间的映射不存在，则从继承方案中查找
		Long periodId = MemberReader.getDimensionIdByNum(modelid,"Period");
		scenarioSchemeIds.addAll(addPeriodSchemeIdFromParent(schemeIds,periods,dyns,periodId));
		return scenarioSchemeIds;
	}

	/**
	 * Takes the input schemes without a direct matching row and, for those whose Period mapping
	 * names a nonzero inheritance scheme, adds the child when the parent has a single-mapping row
	 * for one of the periods. Only one level of inheritance is followed.
	 */
	private static Set<Long> addPeriodSchemeIdFromParent(List<Long> SchemeIds, List<String> periods, DynamicObject[] dyns, Long dimId){
		Set<Long> needAddScheme = new HashSet<>(8);
		List<Long> notExistSchemeIds = new ArrayList<>(8);
		for(Long schemeId:SchemeIds){
			notExistSchemeIds.add(schemeId);
		}
		for(DynamicObject dyn:dyns){
			// `remove(Long.valueOf(...))` calls `remove(Object)`; passing the raw `long` would
			// bind to `remove(int index)` and delete by position.
			if (notExistSchemeIds.contains(dyn.getLong("schemeid_id"))) {
				notExistSchemeIds.remove(Long.valueOf(dyn.getLong("schemeid_id")));
			}
		}
		QFilter filter = new QFilter("scheme", QCP.in,notExistSchemeIds).and(new QFilter("isdimmaptargentry.tagdimension", QCP.equals,dimId));
		DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isdimmap",
				"id,inheritancescheme,scheme", filter.toArray());

		Map<Long,Long> scheme2inherMap = new HashMap<>(8);
		Set<Long> inherSchemeIds = new HashSet<>();
		schemes.forEach(
			scheme -> {
				if(scheme.getLong("inheritancescheme")!= 0L){
					inherSchemeIds.add(scheme.getLong("inheritancescheme"));
					// A scheme with several Period mappings keeps only the parent from the last
					// one read.
					scheme2inherMap.put(scheme.getLong("scheme"),scheme.getLong("inheritancescheme"));
				}
			});

		QFilter filterinher = new QFilter("scheme", QCP.in,inherSchemeIds).and(new QFilter("isdimmaptargentry.tagdimension", QCP.equals,dimId));
		DynamicObjectCollection parentDimmap = QueryServiceHelper.query("bcm_isdimmap",
				"id,inheritancescheme,scheme", filterinher.toArray());
		Set<Long> dimmapId = new HashSet<>();
		for(DynamicObject dynamicObject:parentDimmap){
			dimmapId.add(dynamicObject.getLong("id"));
		}

		Set<Map.Entry<Long, Long>> entrySet = scheme2inherMap.entrySet();
		QFBuilder qfb = new QFBuilder();
		qfb.add("schemeid", QCP.in,inherSchemeIds);
		qfb.add("targmembnumber", QCP.in,periods);
		qfb.and("dimmapid",QCP.in,dimmapId);
		DynamicObject[] parentScheme = BusinessDataServiceHelper.load("bcm_issinglemap", "schemeid",qfb.toArray());

		 // Several child schemes can share one parent, so each parent row is checked against every
		 // child entry.
		 for(DynamicObject pScheme: parentScheme){
			 for (Map.Entry<Long, Long> longLongEntry : entrySet) {
				 if (longLongEntry.getValue().equals(pScheme.getLong("schemeid_id"))) {
					 needAddScheme.add(longLongEntry.getKey());
				 }
			 }
		 }
		return needAddScheme;
	}

	/**
	 * Same inheritance walk as `addPeriodSchemeIdFromParent`, for any dimension and target member
	 * list. It returns, for each child, copies of the matching parent rows re-pointed at the child
	 * scheme, so callers treat them as the child's own rows; nothing is saved.
	 */
	private static List<DynamicObject> addSchemeIdFromParent(List<Long> schemeIds, List<String> tarMembs, DynamicObject[] load, Long dimId){
		List<Long> notExistSchemeIds = new ArrayList<>(16);
		for(Long schemeId:schemeIds){
			notExistSchemeIds.add(schemeId);
		}
		for(DynamicObject dyn:load){
			if (notExistSchemeIds.contains(dyn.getLong("schemeid_id"))) {
				notExistSchemeIds.remove(Long.valueOf(dyn.getLong("schemeid_id")));
			}
		}
		QFilter filter = new QFilter("scheme", QCP.in,notExistSchemeIds).and(new QFilter("isdimmaptargentry.tagdimension", QCP.equals,dimId));
		DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isdimmap",
				"id,inheritancescheme,scheme", filter.toArray());

		Map<Long,Long> scheme2inherMap = new HashMap<>(8);
		Set<Long> inherSchemeIds = new HashSet<>();
		schemes.forEach(
			scheme -> {
				if(scheme.getLong("inheritancescheme")!= 0L){
					inherSchemeIds.add(scheme.getLong("inheritancescheme"));
					scheme2inherMap.put(scheme.getLong("scheme"),scheme.getLong("inheritancescheme"));
				}
			});

		QFilter filterinher = new QFilter("scheme", QCP.in,inherSchemeIds).and(new QFilter("isdimmaptargentry.tagdimension", QCP.equals,dimId));
		DynamicObjectCollection parentDimmap = QueryServiceHelper.query("bcm_isdimmap",
				"id,inheritancescheme,scheme", filterinher.toArray());
		Set<Long> dimmapId = new HashSet<>();
		for(DynamicObject dynamicObject:parentDimmap){
			dimmapId.add(dynamicObject.getLong("id"));
		}
		Set<Map.Entry<Long, Long>> entrySet = scheme2inherMap.entrySet();
		QFBuilder qfb = new QFBuilder();
		qfb.add("schemeid", QCP.in,inherSchemeIds);
		qfb.add("targmembnumber", QCP.in,tarMembs);
		qfb.and("dimmapid",QCP.in,dimmapId);
		DynamicObject[] parentScheme = BusinessDataServiceHelper.load("bcm_issinglemap", "id,schemeid,srcmembnumber,targmembnumber,targmembid", qfb.toArray());

		List<DynamicObject> needAddScheme = new ArrayList<>(8);
		if(parentScheme.length > 0 ) {
			for (Map.Entry<Long, Long> longLongEntry : entrySet) {
				for (DynamicObject pScheme : parentScheme) {
					if (longLongEntry.getValue().equals(pScheme.getLong("schemeid_id"))) {
						QFBuilder qfbCopy = new QFBuilder();
						qfbCopy.add("id", QCP.in, pScheme.getLong("id"));
						// Reloads the parent row as a fresh object, so re-pointing it at one child
						// does not change the row that another child with the same parent also
						// copies.
						DynamicObject parentSchemeCopy = BusinessDataServiceHelper.loadSingle("bcm_issinglemap", "schemeid,srcmembnumber,targmembnumber,targmembid", qfbCopy.toArray());
						parentSchemeCopy.set("schemeid_id", longLongEntry.getKey());
						parentSchemeCopy.set("schemeid", getScheme(longLongEntry.getKey()));
						needAddScheme.add(parentSchemeCopy);
					}
				}
			}
		}
		return needAddScheme;
	}

	private static DynamicObject getScheme(Long id){
		 return  BusinessDataServiceHelper.loadSingle(id,"bcm_isscheme");
	}

	/**
	 * Returns two maps. The first maps target member number to scheme ids for non-IGNORE rows,
	 * including "*". The second maps source member number to scheme ids for IGNORE rows. Both
	 * cover rows inherited from parent schemes.
	 */
	public static Pair<Map<String, List<Long>>, Map<String, List<Long>>> filterSingleMapMems(Long dimId,
			Collection<Long> schemeIds, List<String> tarMembs) {
		QFBuilder qfb = new QFBuilder();
		qfb.add("scheme",QCP.in,schemeIds);
		qfb.add("isdimmaptargentry.tagdimension",QCP.equals,dimId);
		DynamicObject[] dimmap = BusinessDataServiceHelper.load("bcm_isdimmap","id",qfb.toArray());
		Set<Long> dimmapids = new HashSet<>(schemeIds.size());
		Arrays.stream(dimmap).forEach(d -> dimmapids.add(d.getLong("id")));
		qfb.clear();
		qfb.add("schemeid", QCP.in,schemeIds);
		qfb.add("dimmapid", QCP.in,dimmapids);
		// The caller's `tarMembs` list is changed: IGNORE and "*" are appended to it, and it is
		// reused below for the inheritance lookup.
		tarMembs.add(IGNORE);
		tarMembs.add(ALL);
		qfb.add("targmembnumber",QCP.in,tarMembs);
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_issinglemap", "schemeid,srcmembnumber,targmembnumber,targmembid", qfb.toArray());
		List<Long> scheme = new ArrayList<>(16);

		for(Long id:schemeIds){
			scheme.add(id);
		}
		//上级方案
		List<DynamicObject> needaddScheme = addSchemeIdFromParent(scheme,tarMembs,load,dimId);

		List<DynamicObject> ignoreDyns ;
		List<DynamicObject> otherDyns ;
		if(needaddScheme.size()>0){
			List<DynamicObject> loadAll = new ArrayList<>(16);
			for (DynamicObject dynamicObject : load) {
				loadAll.add(dynamicObject);
			}
			for(DynamicObject inher:needaddScheme){
				loadAll.add(inher);
			}
			ignoreDyns = loadAll.stream().filter(d -> IGNORE.equals(d.getString("targmembnumber"))).collect(Collectors.toList());
			otherDyns = loadAll.stream().filter(d -> !IGNORE.equals(d.getString("targmembnumber"))).collect(Collectors.toList());
		}else{
			ignoreDyns = Arrays.stream(load).filter(d -> IGNORE.equals(d.getString("targmembnumber")))
                      .collect(Collectors.toList());
			otherDyns = Arrays.stream(load).filter(d -> !IGNORE.equals(d.getString("targmembnumber")))
                      .collect(Collectors.toList());
		}

		// A scheme appears once per matching row, so a list can contain the same scheme id more
		// than once.
		Map<String, List<Long>> result = new HashMap<>(tarMembs.size());
		otherDyns.forEach(l -> {
            List<Long> schemes = result.getOrDefault(l.getString("targmembnumber"), new ArrayList<>());
			schemes.add(l.getDynamicObject("schemeid").getLong("id"));
			result.put(l.getString("targmembnumber"), schemes);
		});
		
		Map<String, List<Long>> resultIgnore = new HashMap<>(tarMembs.size());
		ignoreDyns.forEach(l -> {
            List<Long> schemes = resultIgnore.getOrDefault(l.getString("srcmembnumber"), new ArrayList<>());
			schemes.add(l.getDynamicObject("schemeid").getLong("id"));
			resultIgnore.put(l.getString("srcmembnumber"), schemes);
			
		});
		
		return Pair.onePair(result, resultIgnore);
	}

	/**
	 * Replaces `schemeIds` with the scheme of each row under the dimension's mappings whose target
	 * number is `tarMemb`, IGNORE or "*". The result may hold duplicates, and inheritance is not
	 * followed.
	 */
	public static void filterIdSingleMapMems(Long dimId, List<Long> schemeIds, String tarMemb) {

		QFBuilder qfb = new QFBuilder();
		qfb.add("scheme", QCP.in, schemeIds);
		qfb.add("isdimmaptargentry.tagdimension", QCP.equals, dimId);
		DynamicObject[] dimmap = BusinessDataServiceHelper.load("bcm_isdimmap", "id", qfb.toArray());
		Set<Long> dimmapids = new HashSet<>(schemeIds.size());
		Arrays.stream(dimmap).forEach(d -> dimmapids.add(d.getLong("id")));
		qfb.clear();
		qfb.add("schemeid", QCP.in, schemeIds);
		qfb.add("dimmapid", QCP.in, dimmapids);
		List<String> tarMembs = new ArrayList<>();
		tarMembs.add(IGNORE);
		tarMembs.add(ALL);
		tarMembs.add(tarMemb);
		qfb.add("targmembnumber", QCP.in, tarMembs);
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_issinglemap", "schemeid,srcmembnumber,targmembnumber,targmembid", qfb.toArray());
		List<Long> ids = new ArrayList<>(10);
		for (DynamicObject obj : load) {
			ids.add(obj.getDynamicObject("schemeid").getLong("id"));
		}
		schemeIds.clear();
		schemeIds.addAll(ids);
	}

	/**
	 * Returns the organizations whose status flow for the given model, scenario, year and period
	 * reports submitted.
	 */
	public static Set<Long> getMergeECFlowstatusOfOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId,
	                                                Long... orgs) {
		Map<Long, McStatus> mcStatusMap = McStatus
				.batchGetMcStatus(modelId, Arrays.asList(orgs), scenarioId, yearId, periodId);
		return mcStatusMap.entrySet().stream().filter(e -> e.getValue().getFlow().isSubmit()).map(Map.Entry::getKey)
				.collect(Collectors.toSet());
	}

	/**
	 * Returns the id of a single mapping whose row dimension is "Currency" and whose column
	 * dimension is something else, or 0 when none exists; with several, the last one visited wins.
	 */
	public static Long getDefinedToCurrencyMap(IIntegrateContext _ctx) {
		Recorder<Long> result = new Recorder<>(0L);
		Table<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> mapPair = _ctx.getMappedRelation().getSingleMappedRelationPair();
		mapPair.rowMap().forEach((src, map) -> {
			if (src.getNumber().equals("Currency")) {
				map.forEach((target, v) -> {
					if (!target.getNumber().equals("Currency")) {
						result.setRecord(v.getDimMappedId());
					}
				});
			}
		});
		return result.getRecord();
	}

	/**
	 * Collects row-side dimension numbers of the single mappings that are not in `noFlexDim` and
	 * that are not mapped to an Entity column on any pair.
	 */
	public static Set<String> getAsstInSingle(IIntegrateContext _ctx) {
		Table<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> mapPair = _ctx.getMappedRelation().getSingleMappedRelationPair();
		Set<MappedDimItem> itemSet = mapPair.rowKeySet();
		Set<String> asstInSingle=new HashSet<String>(16);
		for (MappedDimItem item : itemSet) {
			Recorder<Boolean> isEntity = new Recorder<>(false);
			mapPair.rowMap().get(item).forEach((k, v) -> {
				if (DimTypesEnum.ENTITY.getNumber().equals(k.getNumber())) {
					isEntity.setRecord(true);
				}
			});
			if (!isEntity.getRecord() && !noFlexDim.contains(item.getNumber())) {
				asstInSingle.add(item.getNumber());
			}
		}
		return asstInSingle;
	}

	/**
	 * Collects the source dimension numbers of the combined-mapping row that are not in
	 * `noFlexDim`.
	 */
	public static Set<String> getAsstInCombo(MappedRow mappedRow) {
		Set<String> asstInCombo=new HashSet<String>(16);
		mappedRow.srcMappediterator().forEachRemaining(s -> {
			String dimNum = s.getValue().getMappedDim().getNumber();
			if (!noFlexDim.contains(dimNum)) {
				asstInCombo.add(dimNum);
			}
		});
		return asstInCombo;
	}

	/**
	 * Collects the dimension numbers that carry source default values and are not in `noFlexDim`.
	 */
	public static Set<String> getAsstInSrcDef(IIntegrateContext _ctx) {
		Set<String> asstInSrcDef=new HashSet<String>(16);
		Map<Object, DimMappedRelation.DimAndDefValRela> srcDefMap = _ctx.getSourceDefaultValsMap();
		for (DimMappedRelation.DimAndDefValRela valRela : srcDefMap.values()) {
			if (!noFlexDim.contains(valRela.getDimItem().getNumber())) {
				asstInSrcDef.add(valRela.getDimItem().getNumber());
			}
		}
		return asstInSrcDef;
	}

	/**
	 * Merges into `inCombo` itself and returns it, so the caller's first set is changed.
	 */
	public static Set<String> getAsstInAll(Set<String> inCombo, Set<String> inSingle, Set<String> inSrcDef) {
		inCombo.addAll(inSingle);
		inCombo.addAll(inSrcDef);
		return inCombo;
	}

	public static QFilter getFetchTypeFilter(DynamicObject scheme) {
		// 多币种方案不限制取数类型，否则排除原币及综合币的取数类型
		MappingService context = new MappingService(scheme);
		// An always-true "1 = 1" filter, so multi-currency schemes keep every fetch type.
		if (context.isMultiCurrency()) {
			return new QFilter("1", QCP.equals, 1);
		}
		// Leaves out 12 fetch-type numbers: the six "for" variants and the six "all" variants of
		// begin, credit, debit, end, year credit and year debit.
		return new QFilter( "number", QCP.not_in,
				new String[] { "beginfor", "creditfor", "debitfor", "endfor", "yearcreditfor",
						"yeardebitfor", "beginall", "creditall", "debitall", "endall", "yearcreditall",
						"yeardebitall" });
	}

	/**
	 * Ids of the model's entity members whose `isexchangerate` flag is "1".
	 */
	public static List<Long> getRateOrgIdList(Long modelId) {
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id",
				new QFilter("model", QCP.equals, modelId).and("isexchangerate", QCP.equals, "1").toArray());
		List<Long> rateOrgIdList = new ArrayList<>(10);
		dynamicObjects.forEach(
				dynamicObject -> rateOrgIdList.add(dynamicObject.getLong("id"))
		);
		return rateOrgIdList;
	}

	/**
	 * Finds the first dimension mapping of the scheme whose target dimension uses the currency
	 * member tree and adds all its target currencies to `intEntity`. It then removes the
	 * currencies that `bcm_dsmddata` does not list for `orgNum`. With no such mapping, the member
	 * query runs for mapping id 0.
	 */
	public static void saveRateSchemeCurrency2IntEntity(IntegrateEntity intEntity, long schemeId, String orgNum) {
		Long dimMapId = 0L;
		DynamicObjectCollection dimmapidDateSet = QueryServiceHelper.query("bcm_isdimmap",
				"id,isdimmaptargentry.tagdimension",
				new QFilter("scheme.id", QCP.equals, schemeId).toArray());
		for (DynamicObject dynamicObject : dimmapidDateSet) {
			// The query returns one flattened row per target entry, so a mapping with several
			// targets is tested once per entry.
			long tarDimId = dynamicObject.getLong("isdimmaptargentry.tagdimension");
			if (DimEntityNumEnum.getEntieyNumByNumber(MemberReader.getDimensionNumById(tarDimId))
					.equals("bcm_currencymembertree")){
				dimMapId = dynamicObject.getLong("id");
				break;
			}
		}
		DynamicObjectCollection currencyDataSet =
				QueryServiceHelper.query("bcm_issinglemap",
						"targmembid, targmembnumber",
						new QFilter("dimmapid", QCP.equals, dimMapId).toArray());
		currencyDataSet.forEach(
				curObj -> intEntity.addRateOrgSchemeCurrencyPair(curObj.getLong("targmembid"),
				curObj.getString("targmembnumber")));

		//保留模型中币种和集成映射汇率方案中的币种交集
		DynamicObjectCollection mdDataCurSet = QueryServiceHelper.query("bcm_dsmddata",
				"currency", new QFilter("entity", QCP.equals, orgNum).toArray());
		HashSet<String> curSet = new HashSet<>(16);
		mdDataCurSet.forEach(mdDataRow -> curSet.add(mdDataRow.getString("currency")));
		List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
		// Iterates backwards so removing an element does not shift the ones still to be checked.
		for (int i = currency4Rate.size()-1; i >= 0; i--) {
			if (!curSet.contains(currency4Rate.get(i).p2)) {
				currency4Rate.remove(currency4Rate.get(i));
			}
		}
	}

	/**
	 * Appends the model's exchange-rate entity members, loaded with the listed fields, to `doc`.
	 */
	public static void addExchangeRateOrg(DynamicObjectCollection doc, Long modelid) {
		QFilter qFilter = new QFilter("model", QCP.equals, modelid).and("isexchangerate", QCP.equals, '1');
		DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,name,number,parent,isleaf," +
				"storagetype,orgcode,currency,model,longnumber,copyfrom.id", qFilter.toArray());
		Collections.addAll(doc, objects);
	}

	/**
	 * Deletes the `bcm_exchagerate` rows for this organization and the entity's model, scenario,
	 * period and year.
	 */
	public static void deleteRateManagement(IntegrateEntity intEntity, long orgId) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", QCP.equals, intEntity.getModel().p1);
		qfBuilder.add("entity", "=",orgId);
		qfBuilder.add("scene", "=", intEntity.getScene().p1);
		qfBuilder.add("period", "=", intEntity.getPeriod().p1);
		qfBuilder.add("fy", "=", intEntity.getYear().p1);
		DeleteServiceHelper.delete("bcm_exchagerate", qfBuilder.toArray());
	}

	/**
	 * Writes null to the OLAP cells covered by `dimMembers`. The Year dimension, or the first
	 * entry when Year is absent, is the one iterated; every other dimension becomes a scope. Each
	 * member of the chosen dimension gets one assignment-to-null expression, and all expressions
	 * run together. `dimMembers` must not be empty, because `next()` on an empty iterator throws.
	 */
	public static void clearOlapData(String modelNumber, Map<String, Set<String>> dimMembers) {
		RunScriptBuilder run = new RunScriptBuilder(modelNumber);
		String oneDimNum;
		Set<String> oneDimNumValues;
		String selectDim = DimEntityNumEnum.YEAR.getNumber();
		if (dimMembers.get(selectDim) == null) {
			Map.Entry<String, Set<String>> oneDimMember = dimMembers.entrySet().iterator().next();
			oneDimNum = oneDimMember.getKey();
			oneDimNumValues = oneDimMember.getValue();
		} else {
			oneDimNum = selectDim;
			oneDimNumValues = dimMembers.get(selectDim);
		}
		dimMembers.forEach((dimNum, members) -> {
			// Case-insensitive comparison, so the iterated dimension is not also added as a scope
			// under different casing.
			if (!dimNum.equalsIgnoreCase(oneDimNum)) {
				run.addDimensionScope(dimNum, members.toArray(new String[0]));
			}
		});
		oneDimNumValues.forEach(memNum -> {
			run.appendV(PairList.newWithParam(oneDimNum, memNum));
			run.appendEqualSign();
			run.appendStr(null);
			run.endRunExpress();
		});
		run.runScript();
	}

	/**
	 * For users who are not model administrators, lists each "dim|member" pair that has no
	 * permission by member rule or by member class, comma-joined, for example
	 * "Entity|E01,Account|A1". It returns `null` for administrators or when every member is
	 * allowed.
	 */
	public static String checkDimMemberPerm (Map<String, String> commonMember, Long modelId) {
		boolean modelManage = MemberPermHelper.isModelAdmin(modelId);
		StringBuilder noPremMember = new StringBuilder();
		if (!modelManage) {
			commonMember.forEach((dimNumber, memNumber) -> {
				if (PermEnum.NOPERM == getMemePerm(modelId, dimNumber, memNumber)
						|| PermEnum.NOPERM == getMemeClassPerm(modelId, dimNumber, memNumber)) {
					noPremMember.append(dimNumber).append("|").append(memNumber).append(",");
				}
			});
		}
		if (noPremMember.length() > 0) {
			// Drops the trailing comma that the loop leaves after the last pair.
			return noPremMember.substring(0, noPremMember.length() - 1);
		}
		return null;
	}
	/**
	 * Reads the member-level permission of `member` through the permission cache of the named
	 * dimension.
	 */
	public static PermEnum getMemePerm(Long modelId, String dimNumber, String member) {
		// 成员权限
		Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
		MembPermCacheItem permCache = new MembPermCacheItem(modelId, dimId);
		return permCache.getMembPermControlType(dimNumber, member);
	}

	/**
	 * Reads the permission granted through member classes for `member` in the named dimension.
	 */
	public static PermEnum getMemeClassPerm(Long modelId, String dimNumber, String member) {
		// 成员分类权限
		MemPermClassCacheManager memPermClass = new MemPermClassCacheManager(modelId);
		return memPermClass.getMemPermClassType(dimNumber, member);
	}

	/**
	 * For every single relation that targets Entity, finds the source organization for the context
	 * organization and resolves its id and number. When the source dimension is also Entity, the
	 * member is loaded by number; otherwise the scheme's configured custom service is called. It
	 * throws when the organization maps to IGNORE, or when no pair yields both "orgid" and
	 * "orgnumber"; later pairs overwrite earlier ones.
	 */
	public static Map<String, Object> getSrcOrgProfitCenter(IIntegrateContext _ctx, SingleMapModel singleMapModel) {
		Map<String, Object> srcOrgMap = new HashMap<>(4);
		String tarDimNum = DimTypesEnum.ENTITY.getNumber();
		List<DimMappedRelation.SingleDimRelationPair> entity2Pairs = _ctx.getMappedRelation().getTarDim2Pairs().get(tarDimNum);
		for (DimMappedRelation.SingleDimRelationPair pair : entity2Pairs) {
			String srcOrgNum = "";
			String srcDimNum = pair.getSourceDimItem().getDimItem().getNumber();
			Pair<Long, String> pairSrc = singleMapModel.getFromMultiSrc(tarDimNum, srcDimNum, _ctx.getOrg().p2);
			// 没有直接映射时，判断是否有 * 通配映射
			if (pairSrc == null) {
				Pair<Long, String> pairSrcIgnore = singleMapModel.getFromMultiSrc(tarDimNum, srcDimNum, ALL);
				if (pairSrcIgnore != null) {
					// A "*" mapping means the source uses the same number, so the context
					// organization's own number is taken.
					srcOrgNum = _ctx.getOrg().p2;
				}
			} else {
				srcOrgNum = pairSrc.p2;
			}
			DynamicObject srcMemDyn = null;
			Map<String, Object> srcProfitCenter = null;
			if (kd.bos.util.StringUtils.isNotEmpty(srcOrgNum)) {
				String formId = pair.getSourceDimItem().getDimItem().getEntityNumb();
				if (tarDimNum.equals(srcDimNum)) {
					srcMemDyn = BusinessDataServiceHelper.loadSingle(formId, "id",
							new QFilter[]{new QFilter("number", "=", srcOrgNum)});
				}else {
					DynamicObject schemeDyn =
							BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id, customservice",
							new QFilter[]{new QFilter("id", "=", _ctx.getSchema().p1)});
					// The custom service is needed only when the source dimension differs from
					// Entity; without one configured, this throws.
					DynamicObject service = schemeDyn.getDynamicObject("customservice");
					if (service == null) {
						throw new KDBizException(ResManager.loadKDString("未获取到定制服务，请检查方案设置。",
								"IntegrationUtil_3", "fi-bcm-business"));
					}
					ISCustomServiceConfig serviceConfig = new ISCustomServiceConfig(service.getString("cloudid"),
							service.getString("appid"), service.getString("number"), service.getString("method")
							, service.getString("classpath"));
					Map<String, Object> param = new HashMap<>(4);
					param.put("formId", formId);
					param.put("dimNumber", srcDimNum);
					param.put("memberNumberStr", srcOrgNum);
					try {
						// A configured class path selects the class-path invocation; otherwise the
						// service is invoked by cloud, app, service and method alone.
						if (kd.bos.util.StringUtils.isNotEmpty(serviceConfig.getClazzPath())) {
							srcProfitCenter = (Map<String, Object>) MsServiceHelper.
									invokeBizServiceByGivenClassPath(serviceConfig.getCloudId(),
											serviceConfig.getAppId(), serviceConfig.getClazzPath(),
											serviceConfig.getService(), serviceConfig.getMethod(),
											new Object[]{param});
						} else {
							srcProfitCenter = (Map<String, Object>) MsServiceHelper.
									invokeService(serviceConfig.getCloudId(),
											serviceConfig.getAppId(), serviceConfig.getService(),
											serviceConfig.getMethod(), new Object[]{param});
						}
					} catch (Exception e) {
						// A failing service call is only logged, which leaves `srcProfitCenter`
						// `null`, so this pair is skipped by the check below.
						log.info(String.format(
								ResManager.loadKDString("未获取到%s对应的核算组织，请检查。"
										, "IntegrationUtil_4", "fi-bcm-business"), srcOrgNum));
					}
				}
			}
			// Pairs with no source number, or whose lookup found nothing, contribute nothing.
			if ((srcMemDyn == null) && (srcProfitCenter == null)) {
				continue;
			}
			// 判断是否映射为ignore。如果为ignore，则抛出异常
			Pair<Long, String> ignorePair = singleMapModel.getFromMultiSrc(tarDimNum, srcDimNum, IGNORE);
			// Throws only when the IGNORE row's `p2` equals the resolved source organization
			// number.
			if (ignorePair != null) {
				String ignoreOrg = ignorePair.p2;
				if (ignoreOrg.equals(srcOrgNum)) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("集成选择的组织[%s]映射目标为IGNORE，无需集成"
									, "GLBalanceDataProvider_6", "fi-bcm-business"), _ctx.getOrg().p2));
				}
			}

			if (tarDimNum.equals(srcDimNum)) {
				srcOrgMap.put(ORGID, srcMemDyn.getLong("id"));
				srcOrgMap.put(ORGNUMBER, srcOrgNum);
			}else {
				// The service result is expected to carry the "orgid" and "orgnumber" keys that
				// the final check requires.
				srcOrgMap.putAll(srcProfitCenter);
			}
		}

		if ((srcOrgMap.get(ORGID) == null) || (srcOrgMap.get(ORGNUMBER) == null)) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"未查询到集成选择的组织[%s]对应的源组织"
					, "GLBalanceDataProvider_3", "fi-bcm-business"), _ctx.getOrg().p2));
		}
		return srcOrgMap;
	}

	/**
	 * 请求上游系统接口获取NG数据
	 * @param ngModel 模型
	 * @param filter 查询条件
	 * @return 数据
	 */
	public static Map<String, Object> getOtherSourceOlapData(DynamicObject ngModel,
			Map<String, Object> filter, Boolean isWithName) {
		String userUrl = ngModel.getString("userurl");

		Map<String, Object> params = new HashMap<>(4);
		params.put("modelShowNumber", ngModel.getString("number"));
		params.put("modelName", ngModel.getString("name"));
		params.put("filter", filter);
		// 通用本地集成请求参数
		if (isWithName) {
			params.put("isWithName", "1");
		}
		try{
			// 登陆remote2 NG ，获得token。
			String loginToken = getLoginToken(ngModel);
			Map<String, String> requestHeader = new HashMap<>(2);
			requestHeader.put("accessToken", loginToken);
			String fullUrl = userUrl+"/kapi/app/cm/olapData";
			String paramStr = JSON.toJSONString(params);
			log.info("ModelDataProvider queryOlap fullUrl:" + fullUrl + ", begin:");
			String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, HTTP_CONN_TIMEOUT,
					HTTP_READ_TIMEOUT);
			ApiResult res = JSON.parseObject(response, ApiResult.class);
			if (!res.getSuccess()) {
				throw new Exception(res.getMessage());
			}
			log.info("ModelDataProvider olap fullUrl:" + fullUrl + ", begin:");
			return (Map<String, Object>)((Map<String, Object>)(res.getData())).get("dataList");
		} catch (Exception ex) {
			throw new KDException(ex, BosErrorCode.systemError, ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
		}
	}

	/**
	 * 外系统登录NG获取扩展维度信息
	 * @param ngModel 模型
	 * @param params 查询参数
	 * @return 返回值
	 * @throws IOException 抛出异常
	 */
	public static List<Map<String, Object>> getOtherSourceExDimData(DynamicObject ngModel,
			Map<String, Object> params) throws IOException {
		params.put("modelnumber", ngModel.getString("number"));
		// 登陆remote2 NG ，获得token。
		String loginToken = getLoginToken(ngModel);
		Map<String, String> requestHeader = new HashMap<>(2);
		requestHeader.put("accessToken", loginToken);
		// 上游系统的userurl
		String userUrl = ngModel.getString("userurl");
		// userUrl+"/kapi/app/cm/extdimensionInfo"固定调用上游系统的接口
		String fullUrl = userUrl+"/kapi/app/cm/extdimensionInfo";
		String paramStr = JSON.toJSONString(params);
		log.info("ModelDataProvider exdimensionInfo fullUrl:" + fullUrl + ", begin:");
		String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, HTTP_CONN_TIMEOUT,
				HTTP_READ_TIMEOUT);
		ApiResult res = JSON.parseObject(response, ApiResult.class);
		if (!res.getSuccess()) {
			throw new KDException(res.getMessage());
		}
		log.info("ModelDataProvider exdimensionInfo fullUrl:" + fullUrl + ", begin:");
		return (List<Map<String, Object>>)res.getData();
	}

	/**
	 * 登录NG获取token
	 * @param ngModel
	 * @return
	 */
	public static String getLoginToken(DynamicObject ngModel) {
		String phoneNumber = ngModel.getString("phonenumber");
		String userUrl = ngModel.getString("userurl");
		String dataSource = ngModel.getString("datasource");
		String passWord = ngModel.getString("password");
		KAESEncrypter ken = new KAESEncrypter();
		String pw = ken.decode(passWord);
		return DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, pw);
	}

	/**
	 * Replaces the stored initialization rules of a scheme: it deletes all existing rows, then
	 * inserts one row per string with type "1" and `ordernum` equal to its index. `null` input is
	 * a no-op; otherwise `returnData` must be a `List<String>`.
	 */
	public static void saveIniRule(Object returnData, Long schemeId) {
		if(returnData == null) {
			return;
		}
		//删除原有数据
		QFilter qf = new QFilter("scheme", QCP.equals, schemeId);
		// Delete and insert share one new transaction, so a failing insert also rolls back the
		// delete; the exception is rethrown as a `KDBizException`.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				DeleteServiceHelper.delete("bcm_iniruledata", new QFilter[] { qf });
				DynamicObject saveData = null;
				List<String> dataList = (List<String>)returnData;
				DynamicObject[] doArr = new DynamicObject[dataList.size()];
				// The request context returns the user id as text; it is parsed to a `long`, and
				// one timestamp is used for every row.
				long userId = Long.parseLong(RequestContext.get().getUserId());
				Date date = new Date();
				for(int i = 0;i < dataList.size(); i++) {
					saveData = BusinessDataServiceHelper.newDynamicObject("bcm_iniruledata");
					saveData.set("scheme", schemeId);
					saveData.set("type", "1");
					saveData.set("value", dataList.get(i));
					saveData.set("ordernum", i);
					saveData.set("creater",userId);
					saveData.set("createdate", date);
					saveData.set("modifier", userId);
					saveData.set("modifydate", date);
					doArr[i] = saveData;
				}
				SaveServiceHelper.save(doArr);
			} catch(Exception e){
				tx.markRollback();
				throw new KDBizException(e.toString());
			}
		}
	}

	/**
	 * Resolves the dimension id for `dimtype` in the model and returns its `bcm_dimension` object
	 * from the cache, or `null` when the cache holds nothing for it.
	 */
	public static DynamicObject getDimPair(Long modelId, String dimtype) {
		long dimId = MemberReader.getDimensionIdByNum(modelId, dimtype);
		Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(new Long[] { dimId }, "bcm_dimension");
		for (DynamicObject dynamicObject : dimMap.values()) {
			if (dynamicObject != null) {
				return dynamicObject;
			}
		}
		return null;
	}
	
	/**
	 * Builds a map whose "getData" key holds a JSON array with one fixed account row of debit,
	 * credit, local and foreign amounts.
	 */
	public static Map<String,Object> getGLReturn() {
		Map<String,Object> glMap = new HashMap<String,Object>();
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("account", "1121");
		data.put("debitlocal", 100);
		data.put("creditlocal", 200);
		data.put("local", 100);
		data.put("for", 100);
		List list = new ArrayList();
		list.add(data);
		try {
			glMap.put("getData", JSONUtils.toString(list));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return glMap;
		
	}

	/**
	 * Appends "interface, elapsed milliseconds" text to the context's `servicefailMsg` map, under
	 * the organization, scheme and currency numbers followed by "timeUser". Nothing happens when
	 * the context or the map is missing. For example, a start of 1000 and an end of 1250 record
	 * 250 milliseconds.
	 */
	public static void addTimeUse(IIntegrateContext _ctx, Long startTime, String interfaceName) {
		// The end time is taken before the early returns, so the measured time does not include
		// the map lookups.
		Long endTime = System.currentTimeMillis();
		if(_ctx == null) return;
		Map<String, String> servicefailMsg = (Map<String, String>) _ctx.getCustomParam("servicefailMsg");
		if (servicefailMsg == null) {
			return;
		}
		String serviceSchemeKey = _ctx.getOrg().p2+_ctx.getSchema().p2+_ctx.getCurrency().p2;

		String useStr = String.format(ResManager.loadKDString("调用接口:[%1$s],耗时[%2$s]毫秒;"
				,"IntegrationNewServiceHelper_18", "fi-bcm-business"),interfaceName,(endTime-startTime));
		String timeUserKey = serviceSchemeKey+"timeUser";
		// Appends to the existing text for the key, so repeated calls within one integration
		// accumulate their timings in a single entry.
		servicefailMsg.put(timeUserKey,(servicefailMsg.get(timeUserKey)==null?"":servicefailMsg.get(timeUserKey))+useStr);
	}
}
