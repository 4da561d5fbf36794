/*
 * Runs a model-to-model integration scheme. It loads source rows from a ModelDataProvider, matches
 * each row against mapping rules, adds up values per matched MappedRow in the context result, and
 * hands that result to ModelOutPut. The constructor caches dimension-name translations,
 * single-member mapping records and the full list of source dimension keys. beforeExecute then
 * splits the rules into account-priority-999 rules, keyed by account member, and an ordered list
 * of all other rules. For each row, match checks a rule's own source items and then fills the
 * remaining target dimensions through matchSingleMemMap. Per-row state travels through context
 * custom params (matched, priority, break and the single-only value trio), which execute resets or
 * flushes after every row.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation.SingleDimRelationPair;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.ModelOutPut;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.ModelDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

public class ModelIntegrationService extends AbstractIntegrateService {

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ModelIntegrationService.class);

	/**
	 * Maps a lower-cased target dimension number to its source dimension number, only for single
	 * relations of mapping type 1; it gives the column name under which a row carries that target
	 * dimension's value.
	 */
	private Map<String,String> mapkey;

	/**
	 * Single-member mapping records grouped by dimmapid. They are preloaded for the scheme,
	 * extended lazily in match when an id is missing, and also published to the context as
	 * singleMap.
	 */
	private Map<Long,List<DynamicObject>> singleMap;
	/**
	 * User-defined dimension numbers plus a fixed set of system dimensions; single mappings are
	 * resolved in match only for dimensions in this list.
	 */
	private List<String> dimNumber = new ArrayList<>(10);
	/**
	 * Entity, year, period, currency and BudgetPeriod. These never receive extra source keys in
	 * initAllSourceKey or automatic wildcard targets in getServiceMappedGroup.
	 */
	private Set<String> preNumber = new HashSet<>(10);

	/**
	 * Keys of context custom params that hold per-row state; handleAllFromSingleValue clears this
	 * one and the next two after every row.
	 */
	private static final String EXISTNORMALMAPPING = "exist_normal_mapping";

	private static final String AllSINGLE_VALUE = "allFromSingle_Value";

	private static final String AllSINGLE_MAPPEDROW = "allFromSingle_MappedRow";

	private static final String MATCHED = "matched";

	private static final String ALL = "*";

	private static final String IGNORE = "IGNORE";

	/**
	 * For each model dimension, maps member number to its leaf flag; in this class only its key
	 * set is read, to build lowerKeyMap.
	 */
	private Map<String, Map<String, Boolean>> memberCollection;
	/**
	 * Mapped keys of every source dimension, including those added from single relations; match
	 * compares a rule's own keys against it.
	 */
	private List<String> allSourceKey = new ArrayList<>();
	/**
	 * Maps a dimension number to its lower-case form using Locale.ENGLISH, so lookups do not
	 * depend on the default locale; a number that is not in the model yields null.
	 */
	private Map<String, String> lowerKeyMap;
	//账户组件高优先级映射表
	private Multimap<String, MappedRow>  accountHighPriority = ArrayListMultimap.create();
	//非高优先级映射规则
	private List<MappedRow> notHighPriorityMappedRows = new ArrayList<>();
	// 源账户未映射的优先级做最小优先级处理
    private static int srcAccountNotExist_priority = -2;

    /**
     * Fields loaded for single-mapping records, shared by the preload and the lazy load in match
     * so both give records of the same shape.
     */
    private String selectField = "dseq,dimmapid,scope,targmembid,targmembnumber,targmembname,srcmembnumber,srcmembname,issinglemapentry.seq,issinglemapentry.srcdim,issinglemapentry.srcmembid,issinglemapentry.srcmemnumber";
    /**
     * User-defined dimensions (issysdimension 0) of the model, ordered by dseq; read by
     * initDimNumber.
     */
    DynamicObjectCollection userdefinedDims;
	/**
	 * The order of initialisation matters: preNumber must exist before initAllSourceKey,
	 * userdefinedDims before initDimNumber, and memberCollection before initLowerKeyMap.
	 */
	public ModelIntegrationService(IIntegrateContext ctx) {
		super(ctx);
		initPreNumber();
		mapkey = new HashMap<String, String>(16);
		ctx.getMappedRelation().getSingleMappedRelationPair().values().forEach(v -> {
			if(v.getMappedType() == 1) {
				mapkey.put(v.getTargetDimItem().getDimItem().getNumber().toLowerCase(Locale.ENGLISH), v.getSourceDimItem().getDimItem().getNumber());
			}
		});
		initSingleMap();
		userdefinedDims = QueryServiceHelper.query("bcm_dimension",
				"id,name,fieldmapped,membermodel,number,dseq",
				new QFBuilder().add("model", "=", _ctx.getModel().p1).add("issysdimension","=" , "0").toArray(),
				"dseq");
		initDimNumber();
		initMemberCollection();
		initAllSourceKey();
		initLowerKeyMap();
	}

	private void initPreNumber()
    {
        preNumber.add(DimEntityNumEnum.ENTITY.getNumber());
		preNumber.add(DimEntityNumEnum.YEAR.getNumber());
		preNumber.add(DimEntityNumEnum.PERIOD.getNumber());
		preNumber.add(DimEntityNumEnum.CURRENCY.getNumber());
		preNumber.add("BudgetPeriod");
    }
	private void initLowerKeyMap() {
		lowerKeyMap = new HashMap<>();
		memberCollection.keySet().forEach(dim-> lowerKeyMap.put(dim,dim.toLowerCase(Locale.ENGLISH)));
	}

	/**
	 * Runs only while the list is empty, so a second call keeps the existing list unchanged.
	 */
	private void initDimNumber() {
		if (dimNumber.isEmpty()) {
			dimNumber = userdefinedDims.stream().map((d -> d.getString("number"))).collect(Collectors.toList());
			dimNumber.add(DimEntityNumEnum.INTERCOMPANY.getNumber());
			dimNumber.add(DimEntityNumEnum.CHANGETYPE.getNumber());
			dimNumber.add(DimEntityNumEnum.ACCOUNT.getNumber());
			dimNumber.add(DimEntityNumEnum.PROCESS.getNumber());
			dimNumber.add(DimEntityNumEnum.AUDITTRIAL.getNumber());
			dimNumber.add(DimEntityNumEnum.DATASORT.getNumber());
			dimNumber.add(DimEntityNumEnum.SCENARIO.getNumber());
			dimNumber.add(DimEntityNumEnum.MULTIGAAP.getNumber());
			dimNumber.add(DimEntityNumEnum.MYCOMPANY.getNumber());
		}
	}

	/**
	 * Collects source dimension keys. These are the keys of the multi-dimension relation plus, for
	 * each type-1 single relation whose source number is neither already present nor in preNumber,
	 * every bcm_isbaseentlist record of this scheme with that number, added under its record id.
	 * Entries are put into the map obtained from the context before all their mapped keys are
	 * copied into allSourceKey.
	 */
	private void initAllSourceKey() {
		//全映射中源维度数据
		Map<Long, MappedDimItem> sourceDimMap = _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap();
		Set<String> hasNumber = new HashSet<>(16);
		for (Map.Entry<Long, MappedDimItem> map : sourceDimMap.entrySet()) {
			hasNumber.add(map.getValue().getNumber());
		}
		Collection<SingleDimRelationPair> values = _ctx.getMappedRelation().getSingleMappedRelationPair().values();
		String srcNumber = null;
		QFilter schemeQf = new QFilter("scheme", "=", _ctx.getSchema().p1);
		Map<Object, DynamicObject> baseMap = null;
		DynamicObject baseDy = null;
		MappedDimItem mdi = null;
		Long baseId =0L;
		for (SingleDimRelationPair singleDimRelationPair : values) {
			srcNumber = singleDimRelationPair.getSourceDimItem().getDimItem().getNumber();
			if (singleDimRelationPair.getMappedType() == 1 && ((!hasNumber.contains(srcNumber)) && (!preNumber.contains(srcNumber)))) {
				QFilter numberQf = new QFilter("number", "=", srcNumber);
				baseMap = BusinessDataServiceHelper.loadFromCache("bcm_isbaseentlist",new QFilter[]{schemeQf, numberQf});
				for (Map.Entry<Object, DynamicObject> map : baseMap.entrySet()) {
					baseId = (Long) map.getKey();
					baseDy = map.getValue();
					mdi = new MappedDimItem(baseId, srcNumber, srcNumber, baseDy.getString("entitynumber"));
					sourceDimMap.put(baseId, mdi);
				}
			}
		}
		for(Map.Entry<Long, MappedDimItem> aSource : sourceDimMap.entrySet()) {
			allSourceKey.add(aSource.getValue().getMappedKey());
		}
	}

	/**
	 * Reads every dimension of the model and caches each member's number together with its leaf
	 * flag.
	 */
	private void initMemberCollection() {
		memberCollection = new HashMap<>(16);
		List<String> dimNumbs = DimensionServiceHelper.getDimensionNumListByModel(_ctx.getModel().p1);
		dimNumbs.forEach(number -> {
			Map<String,Boolean> members = new HashMap<>(16);
			MemberReader.getAllNodeByDimNum(number,_ctx.getModel().p2).forEach(node-> members.put(node.getNumber(),node.isLeaf()));
			memberCollection.put(number,members);
		});
	}



	/**
	 * Loads the scheme's bcm_issinglemap records ordered by entry seq. Grouping keeps that order
	 * inside each dimmapid list, and matchSingleMemMap depends on it because the first record that
	 * fills a priority bucket wins.
	 */
	private void initSingleMap() {
		singleMap = new HashMap<>(16);
		QFilter filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
		DynamicObject[] col = BusinessDataServiceHelper.load("bcm_issinglemap", selectField, new QFilter[] { filter },
				"issinglemapentry.seq");
		for (DynamicObject dot : col) {
			Long id = dot.getLong("dimmapid");
			singleMap.computeIfAbsent(id, k -> new ArrayList<>(10));
			List<DynamicObject> objs = singleMap.get(id);
			objs.add(dot);
		}
		_ctx.putCustomParam("singleMap", singleMap);

	}

	/**
	 * Times each phase (preparation, loading, matching, output) into spendTimeMessage, which is
	 * left in the context afterwards.
	 */
	@Override
	public void execute() {
		log.startWatch();
		final StringBuilder spendTimeMessage = new StringBuilder();
		StopWatch sw = new StopWatch();
		sw.start();
		beforeExecute();
		log.info(String.format(ResManager.loadKDString("集成方案[%s]预处理耗时",
				"MiddleLibIntegrationService_0", "fi-bcm-business"), this._ctx.getSchema().p2));
		appendSpendTimeMessage(sw, spendTimeMessage,
				ResManager.loadKDString("预处理耗时:", "MiddleLibIntegrationService_10", "fi-bcm-business"));
		// The size is logged through a StdMdDataSet cast, so the provider has to return that type.
		IDataSet<IRow> ds = this._provider.loadData();
		log.info(String.format(ResManager.loadKDString("集成方案[%s]查询数据耗时,源数据条数为%s",
				"MiddleLibIntegrationService_1", "fi-bcm-business"), this._ctx.getSchema().p2,
				((StdMdDataSet) ds).getSize()));
		appendSpendTimeMessage(sw, spendTimeMessage,
				ResManager.loadKDString("查询数据耗时:", "MiddleLibIntegrationService_11", "fi-bcm-business"));
		ds.forEach(row -> {
			// Resets per-row match state; a null priority lets the first matching rule set the
			// priority level for this row.
			_ctx.putCustomParam(MATCHED, false);
			_ctx.putCustomParam("priority", null);
			// 先匹配账户优先级是999的
			Collection<MappedRow> accountHigh = accountHighPriority.get(row.get(mapkey.get("account")));
			if(accountHigh != null && accountHigh.size()>0) {
				for (MappedRow maprow : accountHigh) {
					match(row, maprow);
				}
			}
			// 账户优先级999 匹配之后如果没匹配到，则先匹配全部映射
			if(!(Boolean) _ctx.getCustomParam(MATCHED)) {
				for (MappedRow mrow : notHighPriorityMappedRows) {
					match(row, mrow);
					if(_ctx.getCustomParam("break") != null) {
						_ctx.putCustomParam("break",null);
						break;
					}
				}
			}
			handleAllFromSingleValue();
		});
		log.info(String.format(ResManager.loadKDString("集成方案[%s]匹配过程耗时", "MiddleLibIntegrationService_2", "fi-bcm-business"),
				_ctx.getSchema().p2));
		appendSpendTimeMessage(sw, spendTimeMessage,
				ResManager.loadKDString("匹配过程耗时:", "MiddleLibIntegrationService_12", "fi-bcm-business"));
		_output.output();

		log.info(String.format(ResManager.loadKDString("集成方案[%s]输出olap耗时", "MiddleLibIntegrationService_4", "fi-bcm-business"),
				_ctx.getSchema().p2));
		appendSpendTimeMessage(sw, spendTimeMessage,
				ResManager.loadKDString("校验检查过程及输出olap耗时:", "MiddleLibIntegrationService_13", "fi-bcm-business"));
		afterExecute();
		sw.stop();
		_ctx.putCustomParam("spendTimeMessage", spendTimeMessage.toString());
	}

	/**
	 * Records the time since the previous split and then restarts the watch, so each message
	 * covers one phase only.
	 */
	private void appendSpendTimeMessage(final StopWatch sw, final StringBuilder sb, final String message) {
		sw.split();
		sb.append(message).append(sw.toSplitString()).append(';');
		sw.reset();
		sw.start();
	}

	/**
	 * Runs after each row. A rule with no source items, built purely from single mappings,
	 * contributes only when no rule with source items matched the row. The three params are then
	 * cleared so nothing carries over into the next row.
	 */
	private void handleAllFromSingleValue() {
		/*
		 * 如果存在普通映射，都在内部通过addValue()方法累加，如果不存在普通映射，取第一条单对单因子匹配的结果输出
		 */
		if (null == _ctx.getCustomParam(EXISTNORMALMAPPING) && _ctx.getCustomParam(AllSINGLE_VALUE) != null) {
			ValueList vl = _ctx.getResult().computeIfAbsent((MappedRow) _ctx.getCustomParam(AllSINGLE_MAPPEDROW),
					k -> new ValueList());
			vl.addValue((IValueItem) _ctx.getCustomParam(AllSINGLE_VALUE));
		}
		_ctx.putCustomParam(EXISTNORMALMAPPING, null);
		_ctx.putCustomParam(AllSINGLE_VALUE, null);
		_ctx.putCustomParam(AllSINGLE_MAPPEDROW, null);
	}

	/**
	 * Evaluates one rule against one row and returns early, recording nothing, when any required
	 * dimension fails. It first checks the rule's own source items, then resolves the dimensions
	 * the rule leaves unmapped through single mappings, and finally applies the per-row priority
	 * rule before storing the value.
	 */
	@Override
	public void match(IRow r, MappedRow mappedRow) {
		ValueItem valueItem = new ValueItem();
		int priority = srcAccountNotExist_priority;
		// isIgnore marks a target of IGNORE, and targetMemberExist turns false when a wildcard
		// target finds no model member. Either flag suppresses the value, but the rule still
		// counts as matched.
		Map<String, Boolean> flagMap = new HashMap<String, Boolean>(3);
		flagMap.put("isIgnore", false);
		flagMap.put("targetMemberExist", true);
		for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
			String upperKey = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId())
					.getTargetDimItem().getDimItem().getNumber();
			// Translates the target dimension number into the row's column name: first to lower
			// case, then to the source dimension number when a type-1 relation exists.
			String key = lowerKeyMap.get(upperKey);
			if ("account".equals(key)) {
				priority = src.getPriority();
			}
			if (mapkey.containsKey(key)) {
				key = mapkey.get(key);
			}
			String v = (String) r.get(key);
			if (StringUtils.isEmpty(v)) {
				// 源未映射的为必须，表示必须存在不能为空，源已映射的取个交集
				return;
			}
			// 如果为*表示除了源映射对应的情况外，都是全部映射
			if (!ALL.equals(src.getNumber())) {
				// 源已映射的取个交集
				if (!FilterFactory.getFilter(src, _ctx).isMatched(src, v, _ctx)) {
					return;
				}
			}
			// 基于二开需要，需要忽略集成过程中单对单映射为Ignore的数据
			String targetMemNum = mappedRow.getTargMapped().get(upperKey).getNumber();
			if (IGNORE.equalsIgnoreCase(targetMemNum)) {
				flagMap.put("isIgnore", true);
				continue;
			}
			// A wildcard target copies the source member: it uses the model member with the same
			// number ignoring case, or else the raw value with targetMemberExist cleared. Example:
			// source value acc01 and model member ACC01 give the property ACC01.
			if(ALL.equals(targetMemNum)) {
				// 输出应根据源返回
				IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, upperKey, v);
				if (m == null) {
					flagMap.put("targetMemberExist", false);
				}
				valueItem.setProperty(upperKey, m == null ? v : m.getNumber());
			}
		}

		// 如果mappedRow的全部映射规则个数 小于 源维度数，则考虑源维度那几个从单对单关系里找映射关系
		int allSourceSize = _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap().size();
		if (allSourceSize > mappedRow.getSrcMapped().size()) {
			List<String> mappedRowKey = new ArrayList<>(10);
			for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
				mappedRowKey.add(src.getMappedDim().getMappedKey());
			}
			// 已配置映射规则的源维度 差集 全部源维度 = 未配置映射规则的源维度
			Collection<?> c = CollectionUtils.disjunction(allSourceKey, mappedRowKey);
			// 遍历未配置映射规则的源维度
			for (Object key : c) {
				for (Entry<MappedDimItem, Map<MappedDimItem, SingleDimRelationPair>> rowKey : _ctx.getMappedRelation()
						.getSingleMappedRelationPair().rowMap().entrySet()) {
					// 未配置映射规则的源维度 key值 和 单对单关系key值一致 告诉我要单对单
					if (key.equals(rowKey.getKey().getMappedKey())) {
						// 根据源维度找到单对单的目标映射
						for (Entry<MappedDimItem, SingleDimRelationPair> dim : rowKey.getValue().entrySet()) {

							// Only dimensions listed in dimNumber are resolved on this path.
							if (!dimNumber.contains(dim.getKey().getMappedKey())) {
								continue;
							}
							// 判断行数据是否有对应的key值(用户维度只匹配数据包含的维度，不包含的维度不处理)
							String dimKey = lowerKeyMap.get(dim.getKey().getMappedKey());
							if (null != mapkey.get(dimKey)) {
								dimKey = mapkey.get(dimKey);
							}
							// When the row lacks this dimension, only this dimension is skipped;
							// the rule itself is still evaluated.
							if (null == r.get(dimKey)) {
								continue;
							}
							// Missing ids are loaded and cached in singleMap, so later rows reuse
							// the records.
							List<DynamicObject> issinglemap = singleMap.get(dim.getValue().getDimMappedId());
							if (null == issinglemap) {
								QFilter qf1 = new QFilter("schemeid", "=", _ctx.getSchema().p1)
										.and(new QFilter("dimmapid", "in", dim.getValue().getDimMappedId()));
								DynamicObject[] temp = BusinessDataServiceHelper.load("bcm_issinglemap",selectField,new QFilter[] { qf1 },"issinglemapentry.seq");
								issinglemap = new ArrayList<>(temp.length);
								Collections.addAll(issinglemap, temp);
								singleMap.put(dim.getValue().getDimMappedId(), issinglemap);
							}
							// Failing to resolve any one dimension rejects the whole rule for this
							// row.
							if (!matchSingleMemMap(dimKey, issinglemap, r, valueItem,dim,flagMap)) {
								return;
							}
						}
					}
				}
			}
		}

		// Reaching this point means every check passed; MATCHED stops execute from trying the
		// non-999 rules.
		_ctx.putCustomParam(MATCHED, true);
		//  优先级相同才进行数据累加
		if(_ctx.getCustomParam("priority") != null) {
			if(priority != (int)_ctx.getCustomParam("priority")) {
				_ctx.putCustomParam("break", true);
				return;
			}
		}
		_ctx.putCustomParam("priority", priority);
		ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, k -> new ValueList());
		// The amount is rebuilt from its string form, so the amount column must be present. A
		// non-empty text replaces the amount, and negation does not apply to it.
		BigDecimal amount = new BigDecimal(String.valueOf(r.get("amount").toString()));
		String txt = (String) r.get("txt");
		if (StringUtils.isEmpty(txt)) {
			if (mappedRow.isNegate()) {
				valueItem.setValue(amount.negate());
			} else {
				valueItem.setValue(amount);
			}
		} else {
			valueItem.setValue(txt);
		}
		// Rules with source items add their value directly and mark that a normal mapping matched,
		// even when the value itself was suppressed. Rules without source items only park their
		// value for handleAllFromSingleValue, and a later one overwrites an earlier one.
		if (mappedRow.getSrcMapped().size() != 0) {
			if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
				vl.addValue(valueItem);
			}
			_ctx.putCustomParam(EXISTNORMALMAPPING, true);
		} else {
			if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
				_ctx.putCustomParam(AllSINGLE_VALUE, valueItem);
				_ctx.putCustomParam(AllSINGLE_MAPPEDROW, mappedRow);
			}
		}
	}

	/**
	 * Resolves one target dimension from its single-mapping records and writes the chosen member
	 * onto valueItem. Returns false when the row value is empty or no record matches.
	 */
	private boolean matchSingleMemMap(String dimKey, List<DynamicObject> issinglemap, IRow r, ValueItem valueItem,
			Entry<MappedDimItem, SingleDimRelationPair> dim, Map<String, Boolean> flagMap) {
		boolean matchSingle = false;
		Map<Integer, String> tempTargetMap = new HashMap<>(16);
		String v = (String) r.get(dimKey);
		for (DynamicObject isObject : issinglemap) {
			int scope = isObject.getInt("scope");
			MappedSourceItem sourceItem = null;
			for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
				if (sourceItem == null) {
					sourceItem = buildSourceMapped(srcDyn, scope);
				} else {
					sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
				}
			}
			// Buckets each record by scope: EQUALS splits into low (wildcard source) and high
			// (specific source), the other scopes use their own ValueItemPriorityEnum value, and
			// an unknown scope stays 0.
			int isPriority = 0;
			if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
				isPriority = ((sourceItem != null) && ALL.equals(sourceItem.getNumber())) ? ValueItemPriorityEnum.LOW.getValue() : ValueItemPriorityEnum.HIGH.getValue();
			} else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
				isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
			} else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
				isPriority = ValueItemPriorityEnum.IN.getValue();
			} else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
				isPriority = ValueItemPriorityEnum.LIKE.getValue();
			}
			// Only the first record in seq order that fills a bucket is kept; later records for
			// the same bucket are not evaluated.
			if(tempTargetMap.get(isPriority) == null) {
				if (StringUtils.isEmpty(v)) {
					// 源未映射的为必须，表示必须存在不能为空，源已映射的取个交集
					return false;
				}
				// 如果是*表示除了源映射对应的情况外，都是全部映射
				if (sourceItem == null || ALL.equals(sourceItem.getNumber())) {
					// An absent or wildcard source matches any non-empty value without a filter
					// check.
					String targetMemNum = isObject.getString("targmembnumber");
					// 基于二开需要，需要忽略集成过程中单对单映射为Ignore的数据
					if (IGNORE.equalsIgnoreCase(targetMemNum)) {
						tempTargetMap.put(isPriority, IGNORE);
					} else if(ALL.equals(targetMemNum)) {
						// 输出应根据源返回
						IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, dim.getKey().getNumber(), v);
						if(m != null) {
							tempTargetMap.put(isPriority, m.getNumber());
						}else {
							// An empty string marks a wildcard target whose member is missing; it
							// is turned into targetMemberExist false below.
							tempTargetMap.put(isPriority, "");
						}
					}else {
						tempTargetMap.put(isPriority, targetMemNum);
					}
				} else {
					// 源已映射的取个交集
					if (FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, v, _ctx)) {
						String targetMemNum = isObject.getString("targmembnumber");
						// 基于二开需要，需要忽略集成过程中单对单映射为Ignore的数据
						if (IGNORE.equalsIgnoreCase(targetMemNum)) {
							tempTargetMap.put(isPriority, IGNORE);
						} else if(ALL.equals(targetMemNum)) {
							// 输出应根据源返回
							IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, dim.getKey().getNumber(), v);
							if(m != null) {
								tempTargetMap.put(isPriority, m.getNumber());
							}else {
								tempTargetMap.put(isPriority, "");
							}
						}else {
							tempTargetMap.put(isPriority, targetMemNum);
						}
					}
				}
			}

		}
		// The bucket with the largest enum value wins. Example: if an EQUALS record with a
		// specific source and a LIKE record both match, the one whose ValueItemPriorityEnum value
		// is greater supplies the target number.
		if (tempTargetMap.size() > 0) {
			String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
			if("".equals(targetNumber)) {
				flagMap.put("targetMemberExist", false);
			}else if(IGNORE.equals(targetNumber)) {
				flagMap.put("isIgnore", true);
			}
			// The property is set even for IGNORE or the empty marker; the flags are what keep
			// match from adding the value.
			valueItem.setProperty(dim.getKey().getNumber(), targetNumber);
			matchSingle = true;
		}
		return matchSingle;
	}

	@Override
	protected void afterExecute() {

	}

	/**
	 * Every entry takes the scope of its parent record, and the two trailing flags are always
	 * false here.
	 */
	private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
		String membNum = srcEntry.getString("srcmemnumber");
		long membId = srcEntry.getLong("srcmembid");
		long dimId = srcEntry.getLong("srcdim");
		int seq = srcEntry.getInt("seq");
		int scope = mainscope;
		MappedSourceItem item = new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq, scope,
				false, false);
		return item;
	}

	/**
	 * Adds, to every rule of every group, a wildcard target for each type-1 single relation whose
	 * target dimension is not in preNumber and is not targeted by any group's first rule. It
	 * creates an empty group or rule when needed, so the dimension still gets a target. The groups
	 * are the context's own list, changed in place and returned.
	 */
	@Override
	public List<MappedGroup> getServiceMappedGroup() {
		List<MappedGroup> combineMappedGroup = _ctx.getCombineMappedGroup();
		// 所有存在的目标维度number
		Set<String> numberSet = new HashSet<>();
		Iterator<MappedRow> iterator = null;
		// Only the first rule of each group is inspected when collecting existing target
		// dimensions.
		for (MappedGroup mappedGroup : combineMappedGroup) {
			iterator = mappedGroup.iterator();
			if (iterator.hasNext()) {
				MappedRow next = iterator.next();
				Map<String, MappedTargetItem> targMapped = next.getTargMapped();
				for (Map.Entry<String, MappedTargetItem> map : targMapped.entrySet()) {
					numberSet.add(map.getKey());
				}
			}
		}

		// 单对单内存全部单对单关系
		Table<MappedDimItem, MappedDimItem, SingleDimRelationPair> singleMappedRelationPair = _ctx.getMappedRelation()
				.getSingleMappedRelationPair();

		Collection<SingleDimRelationPair> values = singleMappedRelationPair.values();

		MappedRow mr = null;
		MappedTargetItem mti = null;
		String dimTempNumber = null;
		MappedDimItem mdi = null;
		DynamicObject dimension = null;
		String memberform = null;
		for (SingleDimRelationPair singleDimRelationPair : values) {
			// 需要处理userdefined维度或maindim维度
			dimTempNumber = singleDimRelationPair.getTargetDimItem().getDimItem().getNumber();
			// 查找那些包含之外的单对单岛没有源映射也没有目标映射
			if (singleDimRelationPair.getMappedType() == 1 && ((!preNumber.contains(dimTempNumber)) && (!numberSet.contains(dimTempNumber)))) {
				// 如果所有mappedGroup都没有MappedRows，就新建一个
				if (combineMappedGroup.size() == 0) {
					MappedGroup mg = new MappedGroup();
					combineMappedGroup.add(mg);
				}
				for (MappedGroup mg : combineMappedGroup) {
					// MappedGroup里没有MappedRows，就新建一个
					if (mg.rowSize() == 0) {
						mr = new MappedRow(false, false);
						mg.addMappedRow(mr);
					}
					Iterator<MappedRow> mrIterator = mg.iterator();
					while (mrIterator.hasNext()) {
						mr = mrIterator.next();
						long dimensionId = MemberReader.getDimensionIdByNum(_ctx.getModel().p1, dimTempNumber);
						dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "bcm_dimension");
						memberform = dimension.getString("memberform");
						mdi = new MappedDimItem(dimensionId, dimTempNumber, dimTempNumber, memberform);
						mti = new MappedTargetItem(0, ALL, mdi);
						mr.addMappedTargetItem(mti);
					}
				}
			}
		}
		return combineMappedGroup;
	}

	@Override
	protected IDataProvider<IDataSet<IRow>> getDataProvider() {
		return new ModelDataProvider(_ctx);
	}

	@Override
	protected IOutput getOutput() {
		return new ModelOutPut(_ctx);
	}

	/**
	 * Splits the rules that execute uses. With no groups, a default rule is the only rule.
	 * Otherwise, a rule with an account source item of EQUALS scope and priority 999 goes into
	 * accountHighPriority under that source member number, and all other rules go into
	 * notHighPriorityMappedRows.
	 */
	@Override
	protected void beforeExecute() {
		super.beforeExecute();
		List<MappedGroup> serviceMappedGroup = getServiceMappedGroup();
		if (null == serviceMappedGroup || serviceMappedGroup.size() == 0) {
			MappedRow mg = getMappedRow();
			notHighPriorityMappedRows.add(mg);
		} else {
			List<MappedRow> srcIsEmpty = new ArrayList<>();
			serviceMappedGroup.forEach(g -> g.forEach(row -> {
				boolean accountHigh = false;
				// 找到账户999权重优先级映射表，并且找一下源是空的映射规则
				for (MappedSourceItem src : row.getSrcMapped().values()) {
					String upperKey = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId())
							.getTargetDimItem().getDimItem().getNumber();
					// 账户 && 等于 && 999
					if (DimEntityNumEnum.ACCOUNT.getNumber().equals(upperKey)
							&& MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(src.getScope())
							&& src.getPriority() == 999) {
						accountHighPriority.put(src.getNumber(), row);
						accountHigh = true;
						break;
					}
				}
				if (!accountHigh) {
					// Rules without source items are held back and appended after all others, so
					// they are tried after every rule that has source conditions.
					if(row.getSrcMapped().size() == 0) {
						srcIsEmpty.add(row);
						return;
					}
					notHighPriorityMappedRows.add(row);
				}
			}));
			notHighPriorityMappedRows.addAll(srcIsEmpty);
		}
	}

	/**
	 * Builds the fallback rule: wildcard targets for entity and account and no source items, so
	 * match resolves its dimensions only through single mappings.
	 */
	private MappedRow getMappedRow() {
		long entityDimId = MemberReader.getDimensionIdByNum(_ctx.getModel().p1,
				DimEntityNumEnum.ENTITY.getNumber());
		MappedDimItem mdiEntity = new MappedDimItem(entityDimId, DimEntityNumEnum.ENTITY.getNumber(),
				DimEntityNumEnum.ENTITY.getNumber(), "bcm_entitymembertree");
		MappedTargetItem mtiEntity = new MappedTargetItem(0, ALL, mdiEntity);

		long accountDimId = MemberReader.getDimensionIdByNum(_ctx.getModel().p1,
				DimEntityNumEnum.ACCOUNT.getNumber());
		MappedDimItem mdiAccount = new MappedDimItem(accountDimId, DimEntityNumEnum.ACCOUNT.getNumber(),
				DimEntityNumEnum.ACCOUNT.getNumber(), "bcm_accountmembertree");
		MappedTargetItem mtiAccount = new MappedTargetItem(0, ALL, mdiAccount);

		MappedRow mg = new MappedRow(false, false);

		mg.addMappedTargetItem(mtiEntity);
		mg.addMappedTargetItem(mtiAccount);
		return mg;
	}

}
