/*
 * Finds which investment paper templates are distributed to an entity member and which of them are
 * in force for a period, and lists non-independent parent members by tree position or custom
 * property. A member id is first resolved to its storage id, and then its copies, long numbers and
 * up to ten property values are gathered. Assignment records are matched on the member itself and
 * on its ancestors, and excluded templates are removed from the union. The resulting numbers are
 * then narrowed by scene and validity dates. Every member query here adds one filter: not a leaf,
 * not an exchange-rate member and not an independent organisation.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetDistributeConstant;
import kd.fi.bcm.common.constant.invest.invtemplate.InvDistributeConstant;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;

public class InvTemplateDistributionService {

	private static final String ID = "id";
	private static final String COPY_FROM = "copyfrom";
	private static final String IS_LEAF = "isleaf";
	private static final String IS_INDEPENDENT_ORG = "isindependentorg";
	private static final String IS_EXCHANGE_RATE = "isexchangerate";
	/**
	 * Prefix of the property reference fields dpropertyid1 to dpropertyid10 read in
	 * collectIdsAndLongNumbersAndPros.
	 */
	private static final String PROPERTY_ID_PREFIX = "dpropertyid";
	private static final String LONG_NUMBER = "longnumber";
	private static final String TEMPLATE_NUMBER = "template.number";
	private static final String TEMPLATE_ISEXCEPT = "isexcept";
	private static final int ZERO = 0;

	/**
	 * 根据组织成员查找相关分配模板（包含分配到上级且含全部下级的情况）
	 */
	public static DynamicObjectCollection queryTemplateByEntityId(long modelId
			, long entityId, long year, long period, long scenario) {

		// Passing null as entity type selects the bcm_templateassignrecord entity and the
		// investment-sheet range codes.
		Set<String> distributionTmpNumbers = queryTemplateByEntityId(modelId, entityId, null);

		// Returns an empty collection when no template matched or when year or period is zero.
		return enableTemplate(modelId, year, period, scenario, distributionTmpNumbers);


	}

	/**
	 * Returns numbers of templates assigned directly to the member, its copies or its properties,
	 * or assigned with an all-subordinates range to an ancestor member or ancestor property. Any
	 * number in an exclusion record at either level is then removed. entityType names the
	 * assignment entity to query: null means bcm_templateassignrecord with the investment-sheet
	 * range codes, and any other value uses the template range codes.
	 */
	public static Set<String> queryTemplateByEntityId(long modelId, long entityId, String entityType){
		Set<String> emptySet = Collections.emptySet();
		if (Objects.isNull(entityId)) {
			return emptySet;
		}


		long storageId;
		// Zero means the id does not match a non-independent parent member. A copied member is
		// replaced by the member it was copied from, so copies and their source share one set of
		// assignments.
		if ((storageId = getStorageId(entityId)) == ZERO) {
			return emptySet;
		}

		Triple<Set<Object>, Set<String>, Set<Long>> objects = collectIdsAndLongNumbersAndPros(storageId);
		Set<Object> entityIds = objects.getLeft();
		Set<String> longNumbers = objects.getMiddle();
		Set<Long> pros  = objects.getRight();


		//模板分配含有当前节点的
		Pair<Set<String>, Set<String>> currentPair = getCurrentLevelDistributeTemplate(entityIds, pros,modelId,entityType);

		//模板分配含有上级节点的
		Set<Long> upParentEntityIds = findParentByLongNumber(longNumbers, modelId, "bcm_entitymembertree");
		// Ancestors of each property value are found through the property value's own long number.
		Set<Long> parentProIds = findParentProIds(pros, modelId);
		Pair<Set<String>, Set<String>> parentPair = parentIncludeSonDistribute(modelId, upParentEntityIds, parentProIds,entityType);

		// The current-level inclusion set is reused and mutated as the result. Exclusions win at
		// either level: a template excluded on the member is removed even if an ancestor includes
		// it, and the other way round.
		Set<String> distributionTmpNumbers = currentPair.p1;
		distributionTmpNumbers.addAll(parentPair.p1);
		distributionTmpNumbers.removeIf(currentPair.p2::contains);
		distributionTmpNumbers.removeIf(parentPair.p2::contains);
		return distributionTmpNumbers;
	}

	/**
	 * Looks up which field of the member entity holds the given custom property
	 * (propertyid.propertyn). It then returns the model's non-independent parent members whose
	 * field equals that property value. An unknown property id yields an empty list.
	 */
	public static List<SimpleItem> getSelfNonIndependentParentByCustom(String entityNum,
			Long cusPropId, Object modelId){
		List<SimpleItem> result = new ArrayList<>();
		String propertyN = "propertyid.propertyn";
		// Only the first row is needed, hence the limit of 1.
		try (DataSet ds = QueryServiceHelper.queryDataSet("getSelfNonIndependentParentByCustom",
				"bcm_definedpropertyvalue", propertyN,
				new QFilter[]{new QFilter("id", "=", cusPropId)},
				null, 1)) {

			if (ds.hasNext()) {
				Row row = ds.next();
				QFBuilder qfBuilder = new QFBuilder(row.getString(propertyN),
						"=", cusPropId).and(new QFilter("model", "=", modelId));
				queryFromDB(entityNum, result, () -> qfBuilder);
			}
		}
		return result;
	}

	/**
	 * Appends the id and number of each entityNum record that matches the supplied builder plus
	 * the non-independent-parent filter; the builder is extended in place by and.
	 */
	private static void queryFromDB(String entityNum, List<SimpleItem> resultCollection,
			Supplier<QFBuilder> qFBuilderSupplier) {
		DynamicObjectCollection result =
				QueryServiceHelper.query(entityNum, "id,number",
						qFBuilderSupplier.get().and(nonDependentParentQF()).toArray());
		for (DynamicObject e : result) {
			resultCollection.add(SimpleItem.newOne(e.get("id"), e.getString("number")));
		}
	}

	/**
	 * True when the id exists and is not a leaf, not an exchange-rate member and not an
	 * independent organisation.
	 */
	public static boolean isSelfNonIndependentParent(String entityNum, Long entityId){
		return QueryServiceHelper.exists(entityNum,new QFilter[]{new QFilter("id", "=", entityId),nonDependentParentQF()});

	}

	/**
	 * Collects the property value itself (when isIncludeSelf is true) and every descendant value
	 * in the same dimension. It then returns the model's non-independent parent members that
	 * reference any of them. When the property id is not found, the result is empty even if
	 * isIncludeSelf is true.
	 */
	public static List<SimpleItem> getAllChildNonIndependentParentByCustom(String entityNum, Object cusPropId,
			String cusPropLongNum, Object modelId, boolean isIncludeSelf){
		List<SimpleItem> result = new ArrayList<>();
		List<Object> propIds = new ArrayList<>();
		if (isIncludeSelf){
			propIds.add(cusPropId);
		}

		DynamicObject cusPropDyna =
				QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
						"propertyid.propertyn,dimension",
						new QFilter[]{new QFilter(ID, "=", cusPropId)});
		if (cusPropDyna==null){
			return result;
		}
		String dimId = cusPropDyna.getString("dimension");
		// Descendants are matched by long-number prefix: for cusPropLongNum P1, the pattern P1!%
		// matches P1!P2 and P1!P2!P3 but not P1 itself or P10.
		DynamicObjectCollection children = QueryServiceHelper.query("bcm_definedpropertyvalue","id",
				new QFilter[]{
						new QFilter(LONG_NUMBER, "like",
								cusPropLongNum + '!' + '%'),
						new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimId))
				});
		children.forEach(e ->propIds.add(e.get(ID)));
		if (!propIds.isEmpty()){
			QFBuilder qfBuilder = new QFBuilder(cusPropDyna.getString("propertyid.propertyn"), "in", propIds.toArray()).and("model", "=", modelId);
			queryFromDB(entityNum, result, () -> qfBuilder);
		}
		return result;
	}



	/**
	 * Walks the cached tree for entityNum to collect every descendant id, adds the member itself
	 * when asked, and keeps only those that are non-independent parents. If the id is not in the
	 * tree and isIncludeSelf is false, no query runs and the list is empty.
	 */
	public static List<SimpleItem> getAllChildNonIndependentParent(String entityNum, Long entityId, Object modelId, boolean isIncludeSelf){
		Map<Long, IDNumberTreeNode> nodes = TreeStructureServiceHelper.getAllNode(entityNum, modelId);
		IDNumberTreeNode node = nodes.get(entityId);
		List<SimpleItem> result = new ArrayList<>();
		Set<Long> allNode = new HashSet<>();
		if (node!=null){
			node.getAllChildren().forEach(e -> allNode.add(e.getId()));
		}
		if (isIncludeSelf){
			allNode.add(entityId);
		}

		if (!allNode.isEmpty()) {
			QFBuilder qfBuilder = new QFBuilder(InvTemplateDistributionService.ID, "in", allNode.toArray());
			queryFromDB(entityNum, result, () ->  qfBuilder);
		}
		return result;
	}



	/**
	 * Turns template numbers into rows of templates active for the period. Ids are resolved by
	 * number within the model, narrowed to those PaperTemplateHelper reports for the INVELIM type
	 * and scenario, then kept when effective strictly before the period's end date and expiring on
	 * or after it, or never expiring.
	 */
	private static DynamicObjectCollection enableTemplate(
			long modelId, long year, long period, long scenario, Set<String> tmpNumbers
	) {
		if (!tmpNumbers.isEmpty()
				&& year != ZERO
				&& period != ZERO) {
			Set<Long> tmplIds = QueryServiceHelper.query("bcm_papertemplate", ID,
							new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", tmpNumbers)}).stream()
					.map((e) -> e.getLong(ID)).collect(Collectors.toSet());

			Set<Long> filterIds = PaperTemplateHelper.findTmplIdsByScene(modelId, PaperTemplateTypeEnum.INVELIM, scenario, tmplIds);

			// Index 1 of the computed pair is the end date of the period.
			Date endDate = PeriodUtils.calcStartAndEndDate(0L, year, period)[1];

			QFilter expiringFilter = new QFilter("expiringdate", ">=", endDate).or("expiringdate", "is null", null);
			QFilter[] qFilters = new QFBuilder(ID, "in", filterIds).and("model", "=", modelId)
					.and("effectivedate", "<", endDate).and(expiringFilter).toArray();

			String selectFields = new StringJoiner(",").add(ID).add("name").add("number").add("spreadjson").add("data")
					.add("spreadtype").add("versionnumber").add("templatecatalog").add("extdimid")
							.add("process").add("process.number")
					.add("floatfieldorder").add("status").toString();
			return QueryServiceHelper.query("bcm_papertemplate", selectFields, qFilters);
		} else {
			return new DynamicObjectCollection();
		}
	}

	/**
	 * 查询分配到上级节点且包含下级的模板，以及其中被排除的模板
	 */
	private static Pair<Set<String>, Set<String>> parentIncludeSonDistribute(
			long modelId, Set<Long> upParentEntityIds, Set<Long> parentProIds,String entityType) {

		// Only all-subordinates ranges count here, since an assignment to an ancestor that covers
		// only the ancestor itself does not reach this member.
		String[] rangs = entityType == null ? (new String[]{InvSheetDistributeConstant.MemRangeComboEnum.INDEPENDENT_LEGAL_PERSON_ALL_SUB.getCode()}) :
				(new String[]{String.valueOf(InvDistributeConstant.MemRangeComboEnum.ALL_SUB_NONBASE.getCode())});

		entityType = entityType == null ? "bcm_templateassignrecord" : entityType;

		Set<String> tmpNumbers = new HashSet<>(16);
		// buildEntityProQFilter returns null when both sets are empty. In that case no parent-level
		// assignment can apply.
		QFilter entityProFilter = buildEntityProQFilter(upParentEntityIds, parentProIds);
		if (entityProFilter == null) {
			return Pair.onePair(tmpNumbers, new HashSet<>(16));
		}
		QFilter[] filters = new QFBuilder("range", "in", rangs)
				.and("model", "=", modelId).and(entityProFilter).toArray();

		Collection<DynamicObject> dynamicObjects = QueryServiceHelper.query(entityType,
				"template.number,isexcept", filters);
		Set<String> filterNumber = new HashSet<>(16);
		// A blank or "0" isexcept marks an inclusion; any other value marks an exclusion.
		for (DynamicObject value : dynamicObjects) {
			String except = value.getString(TEMPLATE_ISEXCEPT);
			if (StringUtils.isBlank(except) || "0".equals(except)) {
				tmpNumbers.add(value.getString(TEMPLATE_NUMBER));
			} else {
				filterNumber.add(value.getString(TEMPLATE_NUMBER));
			}

		}
		return Pair.onePair(tmpNumbers, filterNumber);
	}

	/**
	 * Builds "entity in ancestors OR propertyvalue in ancestor properties", using only the sets
	 * that are non-empty.
	 */
	private static QFilter buildEntityProQFilter(Set<Long> upParentEntityIds, Set<Long> parentProIds) {
		QFilter qFilter = null;
		if (!upParentEntityIds.isEmpty()) {
			qFilter = new QFilter("entity", "in", upParentEntityIds);

		}
		if (!parentProIds.isEmpty()) {
			if (qFilter == null) {
				qFilter = new QFilter("propertyvalue", "in", parentProIds);
			}
			else {
				qFilter.or("propertyvalue", "in", parentProIds);
			}
		}
		return qFilter;
	}

	private static Pair<Set<String>, Set<String>> getCurrentLevelDistributeTemplate(Set<Object> entityIds,
			Set<Long> pros, long modelId, String entityType) {
		Set<String> tmpNumbers = new HashSet<>(16);
		Set<String> filterNumber = new HashSet<>(16);

		// At the member's own level, both the all-subordinates and the self-only ranges apply.
		String[] rangs = entityType == null ? (new String[]{InvSheetDistributeConstant.MemRangeComboEnum.INDEPENDENT_LEGAL_PERSON_ALL_SUB.getCode(),
				InvSheetDistributeConstant.MemRangeComboEnum.INDEPENDENT_LEGAL_PERSON_SELF.getCode()}):
				(new String[]{String.valueOf(InvDistributeConstant.MemRangeComboEnum.ALL_SUB_NONBASE.getCode()),String.valueOf(InvDistributeConstant.MemRangeComboEnum.ONLY_SELF.getCode())});

		QFBuilder qfBuilder = new QFBuilder("range", "in", rangs)
				.and("model", "=", modelId);
		// Property matches are ORed with entity matches, so an assignment made by property value
		// also reaches the member.
		QFilter qFilter = new QFilter("entity", "in", entityIds);
		if (!pros.isEmpty()) {
			qFilter.or("propertyvalue","in", pros);
		}
		qfBuilder.and(qFilter);
		entityType = entityType == null ? "bcm_templateassignrecord" : entityType;
		Collection<DynamicObject> dynamicObjects = QueryServiceHelper.query(entityType,
				"template.number,isexcept", qfBuilder.toArray());

		for (DynamicObject value : dynamicObjects) {
			String except = value.getString(TEMPLATE_ISEXCEPT);
			if (StringUtils.isBlank(except) || "0".equals(except)) {
				tmpNumbers.add(value.getString(TEMPLATE_NUMBER));
			} else {
				filterNumber.add(value.getString(TEMPLATE_NUMBER));
			}

		}
		return Pair.onePair(tmpNumbers, filterNumber);
	}

	/**
	 * @return 实体成员id 长编码 实体成员属性
	 */
	private static Triple<Set<Object>, Set<String>, Set<Long>> collectIdsAndLongNumbersAndPros(long storageId) {
		// Property fields are numbered 1 to 10; end is exclusive.
		int start = 1 ;
		int end = 11;
		Set<Long> pros = new HashSet<>(16);
		Set<String> parentEntityIds = new HashSet<>(16);
		// Loads the storage member and every member copied from it, keyed by id; the key set
		// becomes the entity ids used for matching.
		QFilter[] qFilters1 = new QFBuilder().add(nonDependentParentQF()).and(new QFilter(ID, "=",
				storageId).or(COPY_FROM, "=", storageId)).toArray();
		StringJoiner selectFieldsJoiner = new StringJoiner(",").add(LONG_NUMBER);

		for (int i = start; i < end; i++) {
			selectFieldsJoiner.add(buildPropertyIdFieldName(i));
		}
		String selectFields1 = selectFieldsJoiner.toString();
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
				"bcm_entitymembertree", selectFields1, qFilters1);
		Set<Object> entityIds = objectDynamicObjectMap.keySet();
		for (DynamicObject dy : objectDynamicObjectMap.values()) {

			String parent = dy.getString(LONG_NUMBER);
			parentEntityIds.add(parent);
			for (int i = start; i < end; i++) {
				long propertyId = dy.getLong(buildPropertyIdFieldName(i));
				// Zero marks an empty property slot and is skipped.
				if(propertyId!=ZERO) {
					pros.add(propertyId);
				}
			}
		}
		return new MutableTriple(entityIds,parentEntityIds,pros);
	}

	private static String buildPropertyIdFieldName(int i) {
		return PROPERTY_ID_PREFIX + i + ".id";
	}

	private static long getStorageId(long entityId) {
		QFilter[] qFilters = new QFBuilder(ID, "=", entityId).and(nonDependentParentQF()).toArray();

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree",
				COPY_FROM, qFilters);
		if (Objects.isNull(dynamicObject)) {
			return ZERO;
		} else {
			// A non-zero copyfrom id means the member is a copy, so its source is used instead.
			long copyFromId = dynamicObject.getLong("copyfrom.id");
			if(copyFromId != ZERO) return copyFromId;
			else return entityId;
		}
	}

	/**
	 * Returns ids of every proper ancestor named by the long numbers, within the model. For A!B!C
	 * the prefixes A and A!B are looked up, but not A!B!C itself, because the outer loop stops
	 * before the last segment. A long number without ! contributes nothing.
	 */
	private static Set<Long> findParentByLongNumber(Set<String> longNumbers, long modelId, String entityName) {
		Set<String> parentLongNumbers = new HashSet<>(16);
		for (String longNumber : longNumbers) {
			String[] split = longNumber.split("!") ;
			for (int i = 0; i < split.length - 1; i++) {
				StringJoiner parentLongNumber = new StringJoiner("!");
				for (int j = 0; j <= i; j++) {
					parentLongNumber.add(split[j]);
				}
				parentLongNumbers.add(parentLongNumber.toString());
			}
		}
		QFilter[] qFilters2 = new QFBuilder("longnumber", "in", parentLongNumbers).and("model",
				  "=", modelId).toArray();
		return  BusinessDataServiceHelper.loadFromCache(entityName, "id", qFilters2).keySet().stream()
				.map(Long.class::cast).collect(Collectors.toSet());
	}

	/**
	 * Reads the long numbers of the given property values and returns the ids of their ancestor
	 * property values.
	 */
	private static Set<Long> findParentProIds(Set<Long> pros, long modelId) {
		Set<String> longNumbers = new HashSet<>(16);

		QFilter[] qFilters = new QFBuilder(ID, "in", pros).add("model", "=", modelId).toArray();
		Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue",
				LONG_NUMBER, qFilters).values();
			for (DynamicObject dynamicObject : values) {
				String longNumber = dynamicObject.getString(LONG_NUMBER);
				longNumbers.add(longNumber);
			}
		return findParentByLongNumber(longNumbers, modelId, "bcm_definedpropertyvalue");
	}

	/**
	 * A non-independent parent has isleaf, isexchangerate and isindependentorg all equal to "0".
	 */
	private static QFilter nonDependentParentQF(){
		return new QFilter(IS_LEAF, "=", "0").and(IS_EXCHANGE_RATE, "=", "0")
				.and(IS_INDEPENDENT_ORG, "=", "0");
	}

	private InvTemplateDistributionService() {
	}
}
