/*
 * Static helpers for consolidation-model dimensions and their members. They cover single-value
 * lookups, checks for whether a dimension is used in report templates, assignment of free storage
 * fields for custom dimensions, resolution of organization currencies, the next sort sequence,
 * tree ordering and subtree collection, rules for adding fiscal years, and filling a change-type
 * combo. Most queries are scoped by model id through the platform query and load helpers. The only
 * shared state is the array of six mapping field names used by getMappedSeq. getOrderedMembers and
 * getOrderedMemberIds both group members by parent and then hand the groups to the recursive
 * getAllChildren walk, starting from parent id 0.
 */
package kd.fi.bcm.formplugin.dimension.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

/**
 * 
 * 维度的工具类
 *
 */
public class DimensionUtil {

	public final static int rootLevel = 1;

	/**
	 * Storage field names for custom dimensions, in the order getMappedSeq hands them out; the six
	 * entries match the limit of six that isViable checks.
	 */
	private static String[] fieldmappeds = new String[] { "dim1","dim2","dim3","dim4","dim5","dim6" };

	public static void deleteDynDimensionMeta(IFormView view, String dimid, String mid) {

	}

	/**
	 * 查询单个值，减少查询
	 * 
	 * @param selectField
	 * @param filter
	 * @param filvalue
	 * @param form
	 * @return
	 */
	public static String search(String selectField, String filter, Object filvalue, String form) {
		String selectFields = selectField;
		QFilter fmodelid = new QFilter(filter, "=", filvalue);
		QFilter[] filters = new QFilter[] { fmodelid };
		// No sort order is given, so when several rows match, which row supplies the value depends
		// on the row order the query returns.
		DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", form, selectFields, filters, null);
		// An empty string means no row matched. A null column value becomes the text "null"
		// through String.valueOf.
		String result = "";
		if (dcs != null && dcs.size() > 0) {
			result = String.valueOf(dcs.get(0).get(0));
		}
		return result;
	}

	/**
	 * 判断一个维度是否被模板引用
	 * 
	 * @param dimId
	 * @return 引用true 未引用false
	 */
	public static boolean isExistTemplate(long dimId) {
		boolean is = false;
		// The model is read from the dimension's own record, so only templates of that same model
		// are scanned.
		long mid = QueryDimensionServiceHelper.getMsgByDimId(dimId).getLong("model");
		QFilter fmodelid = new QFilter("model", "=", mid);
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_templateentity", "id",
				new QFilter[] { fmodelid });
		List<Long> ids = new ArrayList<>();
		for (DynamicObject dd : dcs) {
			ids.add(dd.getLong("id"));
		}
		// 遍历所有模板，检查维度是否被引用
		DynamicObject[] templateObjs = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType("bcm_templateentity"));

		// A single TemplateModel instance is reloaded from each template object in turn, rather
		// than being created once per template.
		TemplateModel template = new TemplateModel();

		for (DynamicObject templateObj : templateObjs) {
			template.loadDynaObj2Model(templateObj);
			// 检查视角、页面以及区域的行列维度
			is = template.getViewPointDimensionEntries().stream()
					.anyMatch(p -> p.getDimension().getId() == dimId)
					|| template.getPageDimensionEntries().stream()
							.anyMatch(p -> p.getDimension().getId() == dimId)
					|| template.getAreaRangeEntries().stream().anyMatch(
							p -> p.getColDimEntries().stream().anyMatch(c -> c.getDimension().getId() == dimId)
									|| p.getRowDimEntries().stream().anyMatch(r -> r.getDimension().getId() == dimId));
			// The loop stops at the first template that references the dimension, so the result
			// stays true.
			if (is) {
				break;
			}
		}

		return is;
	}

	/**
	 * 是否展二级组织、实体、报表科目、交易类型
	 * 
	 * @param membermodel
	 * @return
	 */
	public static boolean isExpand2SecondLevel(String membermodel) {
		boolean is = false;
		// The argument is the receiver of equals, so a null membermodel throws
		// NullPointerException.
		if (membermodel.equals("bcm_entitymembertree") || membermodel.equals("bcm_accountmembertree")
				|| membermodel.equals("bcm_changetypemembertree") || membermodel.equals("bcm_userdefinedmembertree")) {
			is = true;
		}
		return is;
	}

	/**
	 * 是否展二级组织、实体、报表科目、交易类型、内部单位多选F7
	 * 
	 * @param membermodel
	 * @return
	 */
	public static boolean isExpand2SecondLevel4MultiMemberF7(String membermodel) {
		boolean is = false;
		// Same list as isExpand2SecondLevel, plus the intercompany member tree used by the
		// multi-select F7.
		if (membermodel.equals("bcm_entitymembertree") || membermodel.equals("bcm_accountmembertree")
				|| membermodel.equals("bcm_changetypemembertree") || membermodel.equals("bcm_icmembertree")
				|| membermodel.equals("bcm_userdefinedmembertree")) {
			is = true;
		}
		return is;
	}

	/**
	 * 是否可添加维度
	 * 
	 * @param modelId
	 * @return
	 */
	public static boolean isViable(String modelId) {
		String selectFields = "id";
		QFilter fmodelid = new QFilter("model", "=", LongUtil.toLong(modelId));
		// Only non-system dimensions count toward the limit.
		QFilter fmodelid2 = new QFilter("issysdimension", "=", "0");
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters,
				null);
		boolean is = false;
		// With five custom dimensions the result is true; with six it is false, matching the six
		// storage fields in fieldmappeds.
		if (dcs.size() < 6) {
			is = true;
		}
		return is;
	}

	/**
	 * 获取可用的动态映射实体寄存字段
	 * 
	 * @return
	 */
	public static String getMappedSeq(String modelId) {
		String selectFields = "fieldmapped";
		QFilter fmodelid = new QFilter("model.id", "=", LongUtil.toLong(modelId));
		QFilter fmodelid2 = new QFilter("issysdimension", "=", "0");
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_dimension", selectFields, filters, null);
		// dim1 is returned when the model has no custom dimension yet.
		String fieldmapped = "dim1";
		Set<String> mapSet = new HashSet<>();
		if (dcs != null && dcs.length > 0) {
			for (DynamicObject dynamicObject : dcs) {
				mapSet.add(dynamicObject.getString("fieldmapped"));
			}
			// Picks the first name in dim1..dim6 order that no dimension uses. For example, if
			// dim1 and dim3 are used, the result is dim2.
			for (String fieldName : fieldmappeds) {
				if (!mapSet.contains(fieldName)) {
					fieldmapped = fieldName;
					break;
				}
			}
		}
		return fieldmapped;
	}

	/**
	 * 获取组织相关动态值，如币别
	 * 
	 * @param currency
	 * @param orgId
	 * @param yearId
	 * @param periodId
	 * @return
	 */
	public static Object getOrgCurrency(DynamicObject currency, Long orgId, Long yearId, Long periodId) {
		// Only the DC and EC currency members are resolved to the organization's actual currency;
		// any other currency member's own id is returned.
		if (CurrencyEnum.DC.number.equals(currency.getString("number"))
				|| CurrencyEnum.EC.number.equals(currency.getString("number"))) {
			DynamicObject dycurrency = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
			// Fails with a business exception naming the org id when no currency is found for that
			// org, year and period.
			Optional.ofNullable(dycurrency).orElseThrow(() -> new KDBizException(
					String.format(ResManager.loadKDString("当前组织%s没有默认币别。", "DimensionUtil_0", "fi-bcm-formplugin"), orgId)));
			return dycurrency.get("id");
		} else {
			return currency.get("id");
		}
	}

	/**
	 * 根据模型id、账期id、组织id，获取组织相关的币别实体
	 * 
	 * @param modelid
	 * @param orgrange
	 * @param periodId
	 * @param yearId
	 * @return
	 */
	public static Map<Long, DynamicObject> getCurrencyDynasByModelId(long modelid, Set<Long> orgrange, Long yearId,
			Long periodId) {
		// The result maps org id to the model's currency member. An org whose currency number has
		// no member in this model is left out.
		Map<Long, DynamicObject> orgCurr = new HashMap<>();

		QFilter modelFilter = new QFilter("model", "=", modelid);
		Map<Long, String> orgMap = new HashMap<>();
		DynamicObjectCollection orgCurrencys = OrgCurrencyServiceHelper.getOrgModelAndCurrency(orgrange, yearId,
				periodId);
		for (DynamicObject orgCurrency : orgCurrencys) {
			// Each org's currency is kept as its number, so it can be matched to the model's
			// currency members by number.
			orgMap.put(orgCurrency.getLong("id"), orgCurrency.getString("currency.number"));
		}

		// Returning early avoids running an "in" query with an empty value list.
		if (orgMap.isEmpty()) {
			return orgCurr;
		}

		Map<String, DynamicObject> currencyMap = new HashMap<>(16);

		// Loads, through the cache, the model's currency members whose number is any org currency
		// number.
		QFilter numberFilter = new QFilter("number", "in", orgMap.values());
		Collection<DynamicObject> dyCurrencyCol = BusinessDataServiceHelper
				.loadFromCache("bcm_currencymembertree", "id,number", new QFilter[] { modelFilter, numberFilter })
				.values();

		for (DynamicObject item : dyCurrencyCol) {
			currencyMap.put(item.getString("number"), item);
		}

		// If the model has none of the org currencies, the result is empty.
		if (currencyMap.isEmpty()) {
			return orgCurr;
		}

		Long orgId = 0L;
		for (Map.Entry<Long, String> orgEntry : orgMap.entrySet()) {
			orgId = orgEntry.getKey();
			// For example, org 10 with CNY maps to the model's CNY member, while org 11 with USD
			// is skipped when the model has no USD member.
			if (!orgCurr.containsKey(orgId) && currencyMap.get(orgEntry.getValue()) != null) {
				orgCurr.put(orgId, currencyMap.get(orgEntry.getValue()));
			}
		}
		return orgCurr;
	}

	/**
	 * 根据编码获取id，查不到时返回0
	 * 
	 * @param entity 实体编码
	 */
	public static long getIdByNum(String entity, long modelId, String number) {
		QFBuilder qfBuilder = new QFBuilder();
		// The number lookup is limited to the given model, because the same number can exist in
		// other models.
		qfBuilder.add("model.id", "=", modelId);
		qfBuilder.add("number", "=", number);
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity, "id", qfBuilder.toArray());
		// Zero is returned when no record matches.
		if (dy == null) {
			return 0;
		}
		return dy.getLong("id");
	}

	/**
	 * 查询下一个dseq
	 * 
	 * @param id
	 * @param entity
	 * @return
	 */
	public static int getDSeq(long id, String entity) {
		QFilter filter = new QFilter("parent", "=", id);
		QFilter[] filters = new QFilter[] { filter };
		// Fetches the children of the parent sorted ascending by dseq, so the last row holds the
		// largest value.
		DynamicObjectCollection dcs = QueryServiceHelper.query(DimensionUtil.class.getName(), entity, "dseq", filters,
				"dseq");
		if (dcs != null) {
			if (dcs.size() == 0) {
				return 1;
			} else {
				// For example, existing children with dseq 1, 2 and 5 give a next value of 6. A
				// parent with no children gives 1.
				return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
			}
		} else {
			return 1;
		}
	}

	/**
	 * 初始化模型与维度
	 * 
	 * @param dy
	 * @param number
	 * @param modelId
	 */
	public static void initModelAndDimension(DynamicObject dy, String number, long modelId) {
		// Both objects are created new and carry only an id, so they act as references rather than
		// loaded records.
		DynamicObject modelOb = BusinessDataServiceHelper.newDynamicObject("bcm_model");
		DynamicObject dimensionOb = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
		modelOb.set("id", modelId);
		String selectFields = "id";
		QFilter filter1 = new QFilter("number", "=", number);
		QFilter filter2 = new QFilter("model.id", "=", modelId);
		QFilter[] filters = new QFilter[] { filter1, filter2 };
		DynamicObjectCollection dcs = QueryServiceHelper.query(DimensionUtil.class.getName(), "bcm_dimension",
				selectFields, filters, "");

		// 只有查询到唯一一行时，才去获取bcm_dimension的单头id
		if (dcs != null && dcs.size() == 1) {
			String dimensionId = dcs.get(0).getString("id");
			// With zero or several matching dimensions the dimension object keeps no id.
			dimensionOb.set("id", dimensionId);
		}
		dy.set("model", modelOb); // 设置单头
		dy.set("dimension", dimensionOb); // 设置单头
	}


	/**
	 * 根据维度编码获取维度成员实体
	 * 
	 * @param dimNum
	 * @return
	 */
	public static String getDimMembEntityNumByDimNum(String dimNum) {
		// Delegates to ChkCheckServiceHelper to map the dimension number to its member entity.
		return ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dimNum);
	}

	public static boolean isUserDefinedDim(String dimNum) {
		// A dimension counts as user-defined when its member entity is bcm_userdefinedmembertree.
		if (getDimMembEntityNumByDimNum(dimNum).equals("bcm_userdefinedmembertree"))
			return true;
		return false;
	}

	/**
	 * 查询模型下实体的key字段到value字段的映射
	 * 
	 * @return
	 */
	public static Map<Object, Object> getDimMap(String entity, String key, String value, long modelid) {
		QFilter qFilter = new QFilter("model", "=", modelid);
		Map<Object, Object> map = new HashMap<>();
		// try-with-resources closes the DataSet even when reading fails. If rows repeat a key, the
		// later row's value overwrites the earlier one.
		try (DataSet col = QueryServiceHelper.queryDataSet("queryDimension", entity, key + "," + value,
				new QFilter[] { qFilter }, null)) {
			while (col.hasNext()) {
				Row row = col.next();
				map.put(row.get(key), row.get(value));
			}
		} catch (Exception e) {
			// Any failure is rethrown as a KDBizException that carries only the original message.
			throw new KDBizException(e.getMessage());
		}
		return map;
	}
	/**
	 * 查询维度忽略大小写编码的映射关系
	 * @param modelId
	 * @return 忽略大小写编码:正常编码
	 */
	public static Map<String,String> getDimIgnoreCaseMapByModelId(long modelId){
		Map<String,String> dimIgnoreCaseMap = new HashMap<>(16);
		QFilter qf = new QFilter("model", "=", modelId);
		Map<Object,DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id,name,number", new QFilter[]{qf});
		// Callers must handle null as well as an empty map.
		if(dcs==null){
			return null;
		}
		for(Map.Entry<Object,DynamicObject> entry:dcs.entrySet()){
			String number =entry.getValue().getString("number");
			// Lower-casing with Locale.ENGLISH keeps the key independent of the server's default
			// locale. If two numbers differ only in case, the one read last wins.
			dimIgnoreCaseMap.put(number.toLowerCase(Locale.ENGLISH), number);
		}
		
		return dimIgnoreCaseMap;
	}

	/**
	 * 获取有序的实体成员集合
	 * @param modelId
	 * @param entityNum
	 * @param filterIds
	 * @return
	 */
	public static List<DynamicObject> getOrderedMembers(long modelId, String entityNum, Set<Long> filterIds) {
		// 排序：层级+dseq
		DynamicObject[] members = BusinessDataServiceHelper.load(entityNum,
				"id,number,parent.id,isleaf,isadjust,useyear,dseq",
				new QFilter("model.id", "=", modelId).toArray(), "level,dseq");
		// 按父节点id分组的子成员集合
		Map<Long, List<DynamicObject>> parentMap = new LinkedHashMap<>(16);
		// Members arrive sorted by level and then dseq, so each parent's child list is in dseq
		// order.
		for (DynamicObject member : members) {
			long parentId = member.getLong("parent.id");
			parentMap.computeIfAbsent(parentId, k -> new LinkedList<>());
			parentMap.get(parentId).add(member);
		}
		// 依据父子关系排序后的最新成员集合
		List<DynamicObject> afterFilter = new LinkedList<>();
		// The walk starts at parent id 0. It outputs depth-first in pre-order: each parent before
		// its children, and siblings in dseq order. Only ids in filterIds are kept.
		getAllChildren(parentMap, 0L, afterFilter, filterIds);
		return afterFilter;
	}

	/**
	 * Same grouping and walk as getOrderedMembers, but returns only the ids in tree order.
	 */
	public static List<Long> getOrderedMemberIds(long modelId, String entityNum, Set<Long> filterIds) {
		DynamicObject[] members = BusinessDataServiceHelper.load(entityNum, "id,number,parent.id,isleaf,isadjust,useyear,dseq",
				new QFilter("model.id", "=", modelId).toArray(), "level,dseq");

		Map<Long,List<DynamicObject>> parentMap = new LinkedHashMap<>(16);
		// 按父节点id分组的子成员集合
		for (DynamicObject member : members) {
			long parentId = member.getLong("parent.id");
			parentMap.computeIfAbsent(parentId, k->new LinkedList<>());
			parentMap.get(parentId).add(member);
		}

		//有序成员(作用：做递归排序算法时接收过滤排序的数据，最终输出)
		List<DynamicObject> afterFilter = new LinkedList<>();
		//剔除无效成员并排序
		getAllChildren(parentMap, 0L, afterFilter, filterIds);

		return afterFilter.stream().map(after->{
			return after.getLong("id");
		}).collect(Collectors.toList());
	}

	/**
	 * 依据父子关系排序
	 * @param parentMap
	 * @param parent
	 * @param result
	 * @param filterIds
	 */
	private static void getAllChildren(Map<Long,List<DynamicObject>> parentMap,long parent,List<DynamicObject> result,Set<Long> filterIds){
		List<DynamicObject> members = parentMap.get(parent);
		// The walk stops once the result holds as many members as filterIds. An empty filterIds
		// therefore returns nothing right away.
		if(filterIds.size() == result.size() || members == null) {
			return;
		}
		for(DynamicObject member : members){
			// Non-matching members are still descended through. For example, with filterIds {A,
			// C}, root R, children A and B, and C under B, the walk skips R, adds A, skips B, then
			// adds C.
			if(filterIds.contains(member.getLong("id"))){
				result.add(member);
			}
			// Only members not flagged as leaf are searched for children.
			if(!member.getBoolean("isleaf")){
				//递归调用
				getAllChildren(parentMap,member.getLong("id"),result,filterIds);
			}
		}
	}


	/**
	 * 是否新增一般年
	 * 
	 * @param algoKey
	 * @param actionName
	 * @param id
	 * @return
	 */
	public static boolean isAddGeneralFY(String algoKey, String actionName, long id) {
		String selectFields = "parent,number";
		QFilter fdimenId = new QFilter("id", "=", id);
		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, "bcm_fymembertree", selectFields, filters, "");
		if (dcs != null && dcs.size() == 1) {
			String number = dcs.get(0).getString("number");
			// The node numbered Year itself always allows adding.
			if ("Year".equals(number)) {
				return true;
			}
			selectFields = "number,level";
			// Reads the parent's number and level to decide by position in the tree.
			fdimenId = new QFilter("id", "=", LongUtil.toLong(dcs.get(0).get("parent")));
			filters = new QFilter[] { fdimenId };
			dcs = QueryServiceHelper.query(algoKey, "bcm_fymembertree", selectFields, filters, "");
			if (dcs != null && dcs.size() == 1) {
				int level = dcs.get(0).getInt("level");
				if (level == 1) {
					// Under a level-1 parent, adding a sub-item is allowed for any node except
					// AllYear, while adding a level is allowed only on AllYear.
					if ("baritemaddsub".equals(actionName)) {
						if (!"AllYear".equals(number)) {
							return true;
						} else {
							return false;
						}
					} else if ("baritemaddlevel".equals(actionName)) {
						if ("AllYear".equals(number)) {
							return true;
						}
					}
				} else if (level == 2) {
					// Under a level-2 parent the parent's own number decides: adding is refused
					// when it starts with FY or is AllYear.
					number = dcs.get(0).getString("number");
					if (!number.startsWith("FY") && !"AllYear".equals(number)) {
						return true;
					}
				}
			}
		}
		// Also reached when the node or its parent is not found as exactly one row.
		return false;
	}

	public static String getParentid(String model, String entityform, String number, String algoNmae) {
		String parentid = "";
		String selectFields = "id";
		QFilter filter1 = new QFilter("number", "=", number);
		QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(model));
		QFilter[] filters = new QFilter[] { filter1, filter2 };
		DynamicObjectCollection dcs = QueryServiceHelper.query(algoNmae, entityform, selectFields, filters, "");
		// Returns an empty string unless exactly one member in the model has this number.
		if (dcs != null && dcs.size() == 1) {
			parentid = dcs.get(0).getString("id");
		}
		return parentid;
	}

	/**
	 * 获取节点及其所有下级节点的id
	 * 
	 * @param nodeId
	 * @param algoName
	 * @return
	 */
	public static List<String> getpks(String nodeId, String algoName) {
		// No filter is applied, so every entity member row is loaded, not only those of one model.
		DynamicObjectCollection dcs = QueryServiceHelper.query(algoName, "bcm_entitymembertree", "id,parent", null,
				null);
		List<Map<String, String>> treeList = new ArrayList<>();
		for (DynamicObject dynamicObject : dcs) {
			Map<String, String> map = new HashMap<>();
			// Values are read by position, following the order in the select string: id, then
			// parent.
			map.put("id", String.valueOf(dynamicObject.get(0)));
			map.put("parent", String.valueOf(dynamicObject.get(1)));
			treeList.add(map);
		}
		List<String> allnodelist = new ArrayList<>();
		// 结果包含当前节点
		allnodelist.add(nodeId);
		return queryAllChildNodeList(nodeId, treeList, allnodelist);
	}

	/**
	 * 递归获取所有的pk
	 * 
	 * @param treeList
	 * @param allnodelist
	 * @return
	 */
	public static List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList,
			List<String> allnodelist) {
		for (Map<String, String> m : treeList) {
			// Each call scans the whole list, and every match is followed by a recursive call, so
			// descendants are added depth-first.
			if (m.get("parent").equals(nodeid)) {
				allnodelist.add(m.get("id"));
				queryAllChildNodeList(m.get("id"), treeList, allnodelist);
			}
		}

		return allnodelist;
	}

	/**
	 * 
	 * 查询模型中年的开始日期设置
	 * 
	 * @param className
	 * @return
	 */
	public static DynamicObjectCollection queryFYFirstDay(String className, long modelId) {
		String selectFields = "startfy,beginyearofmonth,beginperiod";
		QFilter filter1 = new QFilter("id", "=", modelId);
		QFilter[] filters = new QFilter[] { filter1 };
		// Filters on the model's own id, so at most the settings row of that one model is
		// returned.
		DynamicObjectCollection dcs = QueryServiceHelper.query(className, "bcm_model", selectFields, filters, "");
		return dcs;
	}

	public static void initBizChangeType(Long modelId, ComboEdit comboEdit) {
		QFilter filter = new QFilter("model", "=", modelId);
		// Selects enabled change types of this model whose change value is not 0, together with
		// enabled default types stored under model 0.
		filter.and("enable", "=", "1").and("change", "!=", "0").or(new QFilter("isdefault", "=", "1").and(new QFilter("model", "=", 0l).and("enable", "=", "1")));
		String selectFields = "id,name,number,isdefault";
		DynamicObject[] dyc = BusinessDataServiceHelper.load("bcm_invchangetype", selectFields,
				filter.toArray(), "number");
		
		
		//去重
		List<DynamicObject> dcs = Arrays.stream(dyc).collect(
			    Collectors.collectingAndThen(
			        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(x -> x.getString("number")))),
			        ArrayList::new));
			
		
		//剔除模板配置引用过的交易类型
		dcs = dcs.stream().filter(x -> !TreeEntryEntityUtil.isContainsNumber(x.getString("number")))
				.collect(Collectors.toList());
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invchangetype");
		dy.set("name", LanguageUtil.getValue("禁用", "OpItemEnum_26", "fi-bcm-formplugin"));
		dy.set("number", "BD000");
		// An unsaved entry numbered BD000 with the localized disabled caption is appended last, so
		// the combo always receives at least this item.
		dcs.add(dy);
		if (dcs.size() > 0) {
			List<ComboItem> items = new ArrayList<>(dcs.size());
			for (DynamicObject dynamicObject : dcs) {
				String name = dynamicObject.getString("name");
				String number = dynamicObject.getString("number");
				// The number becomes the item value and the name its caption.
				items.add(new ComboItem(new LocaleString(name), number));
			}
			comboEdit.setComboItems(items);
		}
	}

	/**
	 * 获取成员表的编码
	 * @param entityName
	 * @return
	 */
	public static String getMemberName(String entityName) {
		String member = entityName;
		// Intercompany entities map to bcm_intercompanymember. Any other name loses its last four
		// characters; for example, bcm_accountmembertree becomes bcm_accountmember.
		if ("bcm_icmembertree".equals(entityName) || "bcm_icmember".equals(entityName)) {
			member = "bcm_intercompanymember";
		}else {
			member = entityName.substring(0, entityName.length() - 4);
		}
		// A name that lacks the member suffix gets it appended; for example, bcm_entitytree
		// becomes bcm_entity and then bcm_entitymember.
		if(!member.endsWith("member")) {
			member += "member";
		}
		return member;
	}

}
