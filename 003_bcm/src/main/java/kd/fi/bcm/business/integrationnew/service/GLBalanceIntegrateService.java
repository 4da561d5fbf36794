/*
 * Loads general-ledger balance rows through GLBalanceDataProvider, maps each row onto target
 * dimension members using the scheme's mapping rows and single-dimension mappings, and hands the
 * resulting value items to an OLAP output. execute() runs the steps in a fixed order:
 * beforeExecute() loads the scheme metadata into the instance maps, then the provider loads the
 * data, then initPriorityList() splits the mapping rows into high-priority account rows and
 * ordinary rows, and then match() runs per data row. Calls to match() within one data row
 * coordinate through the context parameters "matched", "priority" and "break". Accepted values
 * accumulate in the context result, keyed by mapping row, until _output.output() writes them.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.EqualsFilter;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.OlapOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.eas2my.GLBalanceDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 总账集成服务
 */
public class GLBalanceIntegrateService extends AbstractIntegrateService {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(GLBalanceIntegrateService.class);

	/**
	 * Base-entity number to display name, filled by initSrcInfo and used only to label data-trace
	 * details.
	 */
	private final Map<String, String> srcNumNameMap = new HashMap<>(16);
	/**
	 * Target dimension number to the fallback member used when a single-mapped auxiliary source
	 * dimension has no value, for example "ICNone" or shortnumber plus "None".
	 */
	private final Map<String, String> targetDimMemberMap = new HashMap<>(16);
	/**
	 * Source dimension number to its single-dimension mapping records, grouped by the source
	 * dimension of each record's first entry.
	 */
	private Map<String, DynamicObjectCollection> singleMap;

	/**
	 * Mapped keys of every source dimension in the multi-dimension relation; match() compares a
	 * mapping row against this list to find the source dimensions the row leaves out.
	 */
	private final List<String> allSourceKey = new ArrayList<>();


	//单目映射记录key是源维度，value目标维度
	private Map<String, String> singleDimMap;

	//源维度顺序
	private Map<String, Integer> srcDimIndex;

	//有单目映射目标维度对应源最后一个维度
	private Map<String, String> lastSrc;

	/**
	 * Source dimension number to the member numbers allowed as defaults; a data row whose
	 * auxiliary value for such a dimension is outside the list is rejected.
	 */
	private Map<String, List<String>> srcDefaultMap;

	/**
	 * Entity, period and currency labels that seed the trace info of every match; rebuilt once per
	 * execute after the data is loaded.
	 */
	private Map<String, String> commonSrcInfo;


	//账号角色优先级处理 存的数据是 那行映射
	private final Multimap<String, MappedRow> accountHighPriority = ArrayListMultimap.create();
	/**
	 * Mapping rows whose account condition can match the loaded data but which are not account
	 * high-priority rows; they are tried in list order.
	 */
	private final List<MappedRow> notHighPriorityMappedRows = new ArrayList<>();
	/**
	 * Context key that is reset per data row and set once any mapping row passes every condition,
	 * so ordinary rows are skipped after a high-priority match.
	 */
	private static final String MATCHED = "matched";
	private static final String ALL = "*";
	private static final String IGNORE = "IGNORE";

	/**
	 * Priority that match() uses when the mapping row has no AccountView source; otherwise the
	 * account source's priority replaces it.
	 */
	private static final int srcAccountNotExist_priority = -2;

	/**
	 * A ChangeType ending in this suffix yields two values: the column with "local" in its place
	 * and the column with "for" in its place.
	 */
	private static final String ALL_SUFFIX = "all";

	private static final String LOCAL_SUFFIX = "local";

	private static final String FOR_SUFFIX = "for";

	//是否启用多币种
	private boolean multiCurrency = false;

	//多币种单目映射ID
	private Long currencyMapId = 0L;

	public GLBalanceIntegrateService(IIntegrateContext ctx) {
		super(ctx);
	}

	/**
	 * 获取服务使用的映射信息，变动类型只取编码的第一段并转为小写
	 */
	@Override
	public List<MappedGroup> getServiceMappedGroup() {
		// Mutates the shared mapped groups in place, so later readers see the normalised numbers;
		// for example "BeginLocal|x" becomes "beginlocal". Every mapping row must carry a
		// ChangeType source item, otherwise getNumber() fails. Repeating the call is harmless
		// because the result holds no "|" and is already lower case.
		List<MappedGroup> groups = _ctx.getCombineMappedGroup();

		groups.forEach(g -> g.forEach(row -> {
			MappedSourceItem fetchType = row.getSrcMapped().get("ChangeType");
			String number = fetchType.getNumber().split("\\|")[0].toLowerCase(Locale.ENGLISH);
			fetchType.setNumber(number);
		}));
		return groups;
	}

	/**
	 * 集成之前的预处理
	 */
	@Override
	protected void beforeExecute() {
		// multiCurrency has to be set before initSrcInfo runs, because that method drops or keeps
		// currency mappings based on it.
		currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(_ctx);
		this.multiCurrency = currencyMapId != 0L;
		super.beforeExecute();
		//初始化源维度成员基础信息
		initSrcInfo();
		initSrcDefaultMap();

		// Must follow initSrcInfo, since it walks singleDimMap, which initSrcInfo fills.
		initTargetDimMemberMap();

		initAllSourceKey();
	}

	@Override
	protected void check() {
		super.check();
		// Multi-currency integration is refused unless the model's "CM031" parameter is on, so
		// foreign-currency values are never produced for a model that does not accept them.
		if (this.multiCurrency && !ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "CM031")) {
			throw new KDBizException(ResManager.loadKDString("体系未开启系统参数“CM031|是否启用原币”，无法集成原币数据", "GLBalanceIntegrateService_1", "fi-bcm-business",
					new Object[0]));
		}
	}

	/**
	 * 执行集成
	 */
	@Override
	public void execute() {
		log.startWatch();
		beforeExecute();
		String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
		log.info(String.format("集成方案[%s]预处理耗时", schemeAndOrg));
		// The data set is iterated twice, once by initPriorityList to collect accounts and once
		// for matching, so the provider's set must support repeated iteration.
		IDataSet<IRow> ds = _provider.loadData();
		initCommonSrcInfo();
		initPriorityList(ds);
		log.info(String.format("集成方案[%s]查询总账数据耗时", schemeAndOrg));
		/*
		 * 如果通过在账号维度上设置了角色高优先级，那么这一行数据先匹配账号角色高优先级的映射行进行
		 * 如果不匹配，再走之前的代码逻辑
		 */
		ds.forEach(row -> {
			// Per-row context state: "matched" starts false and "priority" starts empty, so the
			// priority comparison in match() only concerns mapping rows matched for this data row.
			_ctx.putCustomParam(MATCHED,false);
			_ctx.putCustomParam("priority",null);
			// Every high-priority account row is tried with no early stop, so several of them can
			// contribute values for the same data row.
			Collection<MappedRow> accountHigh = accountHighPriority.values();
			if(accountHigh!=null && accountHigh.size()>0){
				for (MappedRow maprow: accountHigh){
					match(row,maprow);
				}
			}
			if(!(Boolean) _ctx.getCustomParam(MATCHED)){
				for(MappedRow mrow: notHighPriorityMappedRows){
					match(row,mrow);
					// match() sets "break" when a row passes all conditions but has a different
					// priority than the first row matched for this data row; the flag is cleared
					// here and the remaining ordinary rows are skipped.
					if(_ctx.getCustomParam("break")!=null){
						_ctx.putCustomParam("break", null);
						break;
					}
				}
			}
		});
		log.info(String.format("集成方案[%s]匹配过程耗时", schemeAndOrg));
		_output.output();
		log.info(String.format("集成方案[%s]输出耗时", schemeAndOrg));
		afterExecute();
	}


	private void initCommonSrcInfo() {
		commonSrcInfo = new HashMap<>();
		commonSrcInfo.put("Entity", _ctx.getMapOrg().p2);
		commonSrcInfo.put("Period", _ctx.getMapPeriod().p2);
		// Falls back to a localized label when the mapped currency number is empty, so the trace
		// never shows a blank currency.
		commonSrcInfo.put("Currency",
				StringUtils.isEmpty(_ctx.getMapCurrency().p2) ?
						ResManager.loadKDString("综合本位币", "GLBalanceIntegrateService_0", "fi-bcm-business", new Object[0]) :
						_ctx.getMapCurrency().p2);
	}

	/**
	 * 获取总账数据提供器
	 *
	 * @return 提供器
	 */
	@Override
	protected IDataProvider<IDataSet<IRow>> getDataProvider() {
		return new GLBalanceDataProvider(_ctx);
	}

	/**
	 * 获取olap针对当前服务的输出
	 *
	 * @return 输出
	 */
	@Override
	protected IOutput getOutput() {
		return new OlapOutput(_ctx);
	}

	/**
	 * 单行数据的匹配计算
	 *
	 * @param realRow 一行数据
	 * @param mappedRow 映射行
	 */
	@Override
	public void match(IRow realRow, MappedRow mappedRow) {
		// Set from the ChangeType source; if the mapping row has none, the row can still be
		// flagged as matched but produces no value.
		String fetchType = null;

		// Auxiliary dimension key to a map holding "number"; a present key with a null entry means
		// the data row has the dimension but no member.
		Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>) realRow.get("assgrp");

		Map<String, Boolean> flagMap = new HashMap<>(3);
		flagMap.put("isIgnore", false);
		flagMap.put("targetMemberExist", true);

		ValueItem valueItem = new ValueItem();

		// Default priority for rows without an account source; the AccountView branch replaces it
		// with the source's own priority.
		int priority = srcAccountNotExist_priority;

		Map<String, String> srcInfo = new HashMap<>(commonSrcInfo);
		for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {

			String mappedKey = src.getMappedDim().getMappedKey();
			String srcNumber = src.getNumber();

			String value = null;

			//账簿
			if ("AccountBookType".equalsIgnoreCase(mappedKey)) {
				value = (String) realRow.get("booktype");
			//币种
			} else if ("Currency".equalsIgnoreCase(mappedKey)) {
				value = (String) realRow.get("currency");
			//变动类型
			} else if ("ChangeType".equalsIgnoreCase(mappedKey)) {
				fetchType = srcNumber;

				// Except for the "all" form, the row must hold a non-null column named exactly by
				// the ChangeType number, else this mapping row does not apply.
				if (!fetchType.endsWith(ALL_SUFFIX)) {
					if (realRow.get(fetchType) == null) {
						return;
					}
				}
				value = fetchType;
			//账号
			} else if ("AccountView".equals(mappedKey)) {
				value = (String) realRow.get("account");
				priority = src.getPriority();
			//辅助维度
			} else {
				//分录包含辅助维的条件下
				if (assgrp != null && assgrp.containsKey(mappedKey)) {
					if (assgrp.get(mappedKey) == null) {
						if (!ALL.equals(srcNumber)) {
							return;
						}
					} else {
						value = assgrp.get(mappedKey).get("number");
					}
				}

			}
			//不满足条件
			if (value != null) {
				// A source number of "*" accepts any value; otherwise the scope-specific filter
				// decides, and one failed dimension rejects the whole mapping row.
				if (!ALL.equals(srcNumber)) {
					if (!FilterFactory.getFilter(src, _ctx).isMatched(src, value, _ctx)) {
						return;
					}
				}
				srcInfo.put(mappedKey, value);
			}
			//单目维度mapped
			DimMappedRelation.SingleDimRelationPair singlePair = _ctx.getMappedRelation()
					.getSingeDimRelationByDimId(src.getMappedDim().getId());
			// Only source dimensions tied to a single-dimension relation set target members here;
			// the rest only filter.
			if (singlePair == null) {
				continue;
			}
			String targetDimension = singlePair.getTargetDimItem().getDimItem().getNumber();
			String targetMember = mappedRow.getTargMapped().get(targetDimension).getNumber();
			// IGNORE does not stop matching: the value and trace are still built, but the flag
			// keeps the value out of the result.
			if (IGNORE.equalsIgnoreCase(targetMember)) {
				flagMap.put("isIgnore", true);
			} else if (ALL.equals(targetMember)) {
				//源维度成员不存在
				if (value == null) {
					flagMap.put("targetMemberExist", false);
					continue;
				}
				//根据源值到目标中查询
				IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDimension,
						value);
				if (m == null) {
					flagMap.put("targetMemberExist", false);
				}
				valueItem.setProperty(targetDimension, m == null ? value : m.getNumber());
			} else {
				valueItem.setProperty(targetDimension, targetMember);
			}
		}
		//存在未在映射行中出现的源维度时
		int allSourceSize = allSourceKey.size();
		// Fills in source dimensions the mapping row does not mention, through the
		// single-dimension mappings; the disjunction is the symmetric difference of the two key
		// lists.
		if (allSourceSize > mappedRow.getSrcMapped().size()) {
			List<String> mappedRowKey = new ArrayList<>(10);
			for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
				mappedRowKey.add(src.getMappedDim().getMappedKey());
			}
			// In this ordered mode, source dimensions are visited in dimension-map sequence, with
			// unknown ones last at 9999. Once one source resolves a target, other sources of the
			// same target are skipped. A failed lookup rejects the row only if this source is the
			// last one for its target. Example: sources A (seq 1) and B (seq 2) both feed T; A
			// misses, B hits, T is set; if B also misses, the row is rejected.
			if(isDataTransUseDimMapOrder){
				Map<String, Boolean> targetFlagMap = new HashMap<>(16);
				ArrayList<String> emptySrc = new ArrayList<>(CollectionUtils.disjunction(allSourceKey, mappedRowKey));
				emptySrc.sort(Comparator.comparingInt(dim -> srcDimIndex.getOrDefault(dim,9999)));
				for (String srcDim: emptySrc){
					String srcMember = null;
					String targetDimension = singleDimMap.get(srcDim);
					boolean existTarget = singleDimMap.containsKey(srcDim);
					if (targetFlagMap.getOrDefault(targetDimension,false)) {
						continue;
					}
					if ("Currency".equals(srcDim)) {
						srcMember = (String) realRow.get("currency");
					} else if (assgrp != null && assgrp.containsKey(srcDim)) {
						if (assgrp.get(srcDim) != null) {
							srcMember = assgrp.get(srcDim).get("number");
						} else if (existTarget) {
							if (valueItem.getProperty(targetDimension) == null) {
								valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
							}
						}
					} else if (existTarget) {
						if (valueItem.getProperty(targetDimension) == null) {
							valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
						}
					}
					// A null entry is recorded so the default-value check below skips this
					// dimension and the trace leaves it out.
					if (srcMember == null) {
						srcInfo.put(srcDim, null);
						continue;
					}
					if (existTarget) {
						DynamicObjectCollection col = singleMap.get(srcDim);
						if (matchSingleMemMap(srcMember, col, valueItem, targetDimension, flagMap)) {
							targetFlagMap.put(targetDimension,true);
						} else if (srcDim.equals(lastSrc.get(targetDimension))) {
							return;
						}
					}
					srcInfo.put(srcDim, srcMember);
				}
			}else {
				Collection<String> emptySrc = CollectionUtils.disjunction(allSourceKey, mappedRowKey);
				for (String srcDim : emptySrc) {
					String srcMember = null;
					String targetDimension = singleDimMap.get(srcDim);
					boolean existTarget = singleDimMap.containsKey(srcDim);
					if ("Currency".equals(srcDim)) {
						srcMember = (String) realRow.get("currency");
					} else if (assgrp != null && assgrp.containsKey(srcDim)) {
						if (assgrp.get(srcDim) != null) {
							srcMember = assgrp.get(srcDim).get("number");
						} else if (existTarget) {
							if (valueItem.getProperty(targetDimension) == null) {
								valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
							}
						}
					} else if (existTarget) {
						if (valueItem.getProperty(targetDimension) == null) {
							valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
						}
					}
					if (srcMember == null) {
						srcInfo.put(srcDim, null);
						continue;
					}
					// In the unordered mode, a source dimension with a member but no single-map
					// records rejects the row even when it has no target dimension, and any failed
					// single lookup rejects it.
					DynamicObjectCollection col = singleMap.get(srcDim);
					if (col == null) {
						return;
					}
					if (existTarget) {
						if (!matchSingleMemMap(srcMember, col, valueItem, targetDimension, flagMap)) {
							return;
						}
					}
					srcInfo.put(srcDim, srcMember);
				}
			}
		}
		// Defaults only constrain dimensions not already handled and present in the row's
		// auxiliary data: an empty entry or a member outside the default list rejects the row.
		for (Map.Entry<String, List<String>> entry : srcDefaultMap.entrySet()) {
			String key = entry.getKey();
			if (srcInfo.containsKey(key)) {
				continue;
			}
			//数据的辅助维中没有该源维度时跳过
			if (assgrp == null || !assgrp.containsKey(key)) {
				continue;
			}
			if (assgrp.get(key) != null) {
				String srcMember = assgrp.get(key).get("number");
				if (!entry.getValue().contains(srcMember)) {
					return;
				}
				srcInfo.put(key, srcMember);
			} else {
				return;
			}
		}
		//标记已匹配
		_ctx.putCustomParam(MATCHED, true);
		//获取是否已经匹配到，并且priority跟已匹配到的不相等 结束程序
		if(_ctx.getCustomParam("priority")!=null&& priority!= (Integer) _ctx.getCustomParam("priority")){
			_ctx.putCustomParam("break", true);
			return ;
		}
		_ctx.putCustomParam("priority", priority);

		ValueItem newItem = null;
		boolean isNegate = mappedRow.isNegate();
		if (fetchType == null) {
			return;
		}
		// Example: "xall" reads column "xlocal" into an item in the context currency and column
		// "xfor" into a copy in currency "OC". The copy inherits the target properties set so far.
		// ChangeType in the trace info is rewritten before each trace, so each trace names its own
		// column.
		if (fetchType.endsWith(ALL_SUFFIX)) {
			String fetchLocal = fetchType.replace(ALL_SUFFIX, LOCAL_SUFFIX);
			BigDecimal amount = new BigDecimal(realRow.get(fetchLocal).toString());
			valueItem.setValue(isNegate ? amount.negate() : amount);
			valueItem.setProperty("Currency", _ctx.getCurrency().p2);
			srcInfo.put("ChangeType", fetchLocal);
			buildDataTrace(valueItem, isNegate, amount, srcInfo);

			String fetchFor = fetchType.replace(ALL_SUFFIX, FOR_SUFFIX);
			newItem = new ValueItem(valueItem);
			//取原币金额
			amount = new BigDecimal(realRow.get(fetchFor).toString());
			newItem.setValue(isNegate ? amount.negate() : amount);
			newItem.setProperty("Currency", "OC");
			srcInfo.put("ChangeType", fetchFor);
			buildDataTrace(newItem, isNegate, amount, srcInfo);
		} else {
			BigDecimal amount = new BigDecimal(realRow.get(fetchType).toString());
			valueItem.setValue(isNegate ? amount.negate() : amount);
			// A single column ending in "for" is the foreign amount and is tagged "OC"; any other
			// column uses the context currency.
			if (fetchType.endsWith(FOR_SUFFIX)) {
				valueItem.setProperty("Currency", "OC");
			} else {
				valueItem.setProperty("Currency", _ctx.getCurrency().p2);
			}
			buildDataTrace(valueItem, isNegate, amount, srcInfo);
		}

		// Values are appended per mapping row, so several data rows matched by the same mapping
		// row accumulate in one ValueList.
		if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
			ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, k -> new ValueList());
			vl.addValue(valueItem);
			if (newItem != null) {
				vl.addValue(newItem);
			}
		}
	}

	private void buildDataTrace(ValueItem item, boolean isNegate, BigDecimal amount, Map<String, String> srcInfo) {
		// Does nothing unless tracing is on. The single trace item holds the unsigned source
		// amount, while the trace's own value is the signed value from the item, and the symbol
		// shows whether it was negated.
		if (!isOpenTrace) {
			return;
		}
		String detail = getDataTraceDetail(srcInfo);

		DataTraceFrom dataTraceFrom = new DataTraceFrom();
		String m = item.getValue() instanceof BigDecimal ?
				((BigDecimal) item.getValue()).toPlainString() :
				item.getValue().toString();
		dataTraceFrom.setM(m);
		String symbol = isNegate ? ComputeOprtEnum.SUBTRACT.getSymbol() : ComputeOprtEnum.PLUS.getSymbol();
		dataTraceFrom.setSymbol(symbol);

		List<DataTraceFromItem> ld = new ArrayList<>();
		dataTraceFrom.setDf(ld);
		DataTraceFromItem dci = new DataTraceFromItem();
		dci.setS(1);
		dci.setD(detail);
		dci.setV(amount.toPlainString());
		dci.setOprt(symbol);
		ld.add(dci);
		item.setDataTraceFrom(dataTraceFrom);

	}

	private String getDataTraceDetail(Map<String, String> srcInfo) {
		StringBuilder sb = new StringBuilder();
		// Null entries are skipped. Each entry becomes "key|name：value" followed by a full-width
		// comma, and the final comma is cut off; for example, Entity E1 named Org gives
		// "Entity|Org：E1".
		srcInfo.forEach((k, v) -> {
			if (v == null) {
				return;
			}
			sb.append(k).append("|").append(srcNumNameMap.get(k)).append("：").append(v);
			sb.append("，");
		});
		if (sb.length() != 0) {
			return sb.substring(0, sb.length() - 1);
		}
		return sb.toString();
	}

	private boolean matchSingleMemMap(String srcMember, List<DynamicObject> issinglemap, ValueItem valueItem, String targetDim, Map<String, Boolean> flagMap) {
		boolean matchSingle = false;
		if (issinglemap == null) {
			return false;
		}
		// Priority rank to the target chosen at that rank. Only the first record that resolves
		// each rank is kept, and the highest rank wins at the end.
		Map<Integer, String> tempTargetMap = new HashMap<>(16);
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
			int isPriority = 0;
			// The rank comes from the record's scope: EQUALS on "*" is LOW and other EQUALS is
			// HIGH, RANGE is BETWEEN, INCLUDE is IN, LIKE is LIKE, and any other scope is 0.
			if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
				isPriority = (sourceItem != null && ALL.equals(sourceItem.getNumber())) ?
						ValueItemPriorityEnum.LOW.getValue() : ValueItemPriorityEnum.HIGH.getValue();
			} else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
				isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
			} else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
				isPriority = ValueItemPriorityEnum.IN.getValue();
			} else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
				isPriority = ValueItemPriorityEnum.LIKE.getValue();
			}
			if (tempTargetMap.get(isPriority) != null) {
				continue;
			}
			// An empty source member never matches, even against a "*" record.
			if (StringUtils.isEmpty(srcMember)) {
				return false;
			}
			//sourceItem为null代表匹配所有
			if (sourceItem == null || ALL.equals(sourceItem.getNumber())) {
				String targetMemNum = isObject.getString("targmembnumber");
				if (IGNORE.equalsIgnoreCase(targetMemNum)) {
					tempTargetMap.put(isPriority, IGNORE);
					continue;
				}
				// For a "*" target the source member is looked up in the target dimension; a miss
				// is stored as "", which later marks the target as missing instead of failing the
				// lookup.
				if (ALL.equals(targetMemNum)) {
					IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDim,
							srcMember);
					if (m != null) {
						tempTargetMap.put(isPriority, m.getNumber());
					} else {
						tempTargetMap.put(isPriority, "");
					}
					continue;
				}
				tempTargetMap.put(isPriority, targetMemNum);
				continue;
			}
			if (FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, srcMember, _ctx)) {
				String targetMemNum = isObject.getString("targmembnumber");
				if (IGNORE.equalsIgnoreCase(targetMemNum)) {
					tempTargetMap.put(isPriority, IGNORE);
					continue;
				}
				if (ALL.equals(targetMemNum)) {
					IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDim,
							srcMember);
					if (m != null) {
						tempTargetMap.put(isPriority, m.getNumber());
					} else {
						tempTargetMap.put(isPriority, "");
					}
					continue;
				}
				tempTargetMap.put(isPriority, targetMemNum);
			}
		}
		if (tempTargetMap.size() > 0) {
			// The largest rank key decides the target; "" and IGNORE still set the property but
			// raise the matching flag, and the method reports success.
			String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();

			if ("".equals(targetNumber)) {
				flagMap.put("targetMemberExist", false);
			} else if (IGNORE.equals(targetNumber)) {
				flagMap.put("isIgnore", true);
			}
			valueItem.setProperty(targetDim, targetNumber);
			matchSingle = true;
		}
		return matchSingle;
	}

	/**
	 * Turns one single-map entry into a source item that carries the parent record's scope, so
	 * FilterFactory can test it like a mapping-row source.
	 */
	private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
		String membNum = srcEntry.getString("srcmemnumber");
		long membId = srcEntry.getLong("srcmembid");
		long dimId = srcEntry.getLong("srcdim");
		int seq = srcEntry.getInt("seq");
		return new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);
	}

	/**
	 * 初始化源维度成员信息
	 */
	private void initSrcInfo() {
		// Base entities give both the id-to-number map used to resolve dimension ids below and the
		// number-to-name map used in traces.
		QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
		DynamicObject[] baseents = BusinessDataServiceHelper.load("bcm_isbaseentlist", "id,number,name",
				new QFilter[]{filter});
		Map<Long, String> baseentMap = new HashMap<>(16);
		for (DynamicObject ent : baseents) {
			baseentMap.put(ent.getLong("id"), ent.getString("number"));
			srcNumNameMap.put(ent.getString("number"), ent.getString("name"));
		}
		// 按sequence排序取出维度映射
		DynamicObject[] dimMap = BusinessDataServiceHelper.load("bcm_isdimmap", "sequence,mappedtype,isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension", new QFilter[] { filter },"sequence");
		singleDimMap = new HashMap<>();
		srcDimIndex = new HashMap<>(16);
		lastSrc = new HashMap<>(16);
		// Records with mappedtype 1 feed the single-dimension maps, using only their first source
		// and first target entry. Because the records come sorted ascending by sequence, lastSrc
		// ends up holding the highest-sequence source for each target.
		for (DynamicObject dimMapObj : dimMap) {//从前往后遍历
			if (1 == dimMapObj.getInt("mappedtype")) {
				long targetId = (dimMapObj.getDynamicObjectCollection("isdimmaptargentry").get(0).getLong("tagdimension_id"));
				long srcId = (dimMapObj.getDynamicObjectCollection("isdimmapsrcentry").get(0).getLong("srcdimension_id"));
				String src = baseentMap.get(srcId);
				String target = MemberReader.getDimensionNumById(targetId);
				//多币种时跳过源和目标都是币种的单目映射
				if (!this.multiCurrency || !"Currency".equals(src) || !"Currency".equals(target)) {
					singleDimMap.put(src, target);
					srcDimIndex.put(src,dimMapObj.getInt("sequence"));
					lastSrc.put(target,src);
				}
			}
		}
		filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
		DynamicObject[] allSingleMap = BusinessDataServiceHelper.load("bcm_issinglemap",
				"scope,dimmapid,targmembnumber,srcmembnumber,issinglemapentry.srcdim,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid,issinglemapentry.seq",
				new QFilter[]{filter});
		singleMap = new HashMap<>();
		for (DynamicObject e : allSingleMap) {

			Long srcDimId = (e.getDynamicObjectCollection("issinglemapentry").get(0).getLong("srcdim"));
			String srcDimNum = baseentMap.get(srcDimId);
			//多币种时，币种维度只保留原币单目映射中的记录
			if(!this.multiCurrency || !"Currency".equals(srcDimNum) || this.currencyMapId.equals(e.getLong("dimmapid"))){
				singleMap.computeIfAbsent(srcDimNum, k -> new DynamicObjectCollection());
				DynamicObjectCollection col = singleMap.get(srcDimNum);
				col.add(e);
			}

		}
	}

	/**
	 * Fallback members exist only for single-mapped sources that are auxiliary dimensions,
	 * compared case-insensitively. Example: a target whose shortnumber is C1 gets "C1None", and
	 * InternalCompany always gets "ICNone".
	 */
	private void initTargetDimMemberMap() {
		QFilter filter = new QFilter("model", "=", _ctx.getModel().p1);
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber",
				new QFilter[]{filter});
		Map<String, String> number2Short = new HashMap<>();
		dims.forEach(e -> {
			String s = number2Short.put(e.getString("number"), e.getString("shortnumber"));
		});
		Set<String> asstNums = IntegrationUtil.getAsstInSingle(_ctx);
		singleDimMap.forEach((src, target) -> {
			//单目范围内的辅助维
			if (asstNums.stream().anyMatch(p -> p.equalsIgnoreCase(src))) {
				//公司比较特殊， InternalCompany    ICNone：未指定的内部单位
				if (target.equals("InternalCompany")) {
					targetDimMemberMap.put(target, "ICNone");
				} else {
					targetDimMemberMap.put(target, number2Short.get(target) + "None");
				}
			}
		});
	}

	private void initSrcDefaultMap() {
		srcDefaultMap = new HashMap<>();
		// Members of several default entries for the same dimension are merged into one list;
		// duplicates are kept.
		_ctx.getSourceDefaultValsMap().values().forEach(e -> {
			String key = e.getDimItem().getNumber();
			srcDefaultMap.computeIfAbsent(key, k -> new ArrayList<>());
			List<String> members = srcDefaultMap.get(key);
			e.getDefVals().forEach(p -> members.add(p.getNumber()));
		});
	}

	private void initAllSourceKey() {
		for (Map.Entry<Long, MappedDimItem> aSource : _ctx.getMappedRelation().getMultiDimRelaionPair()
				.getSourceDimMap().entrySet()) {
			allSourceKey.add(aSource.getValue().getMappedKey());
		}
	}

	/**
	 * 初始化是否有账号维度优先级映射行
	 */
	private void initPriorityList(IDataSet<IRow> dataSet){
		// Also normalises the ChangeType numbers through getServiceMappedGroup before matching
		// starts.
		List<MappedGroup> serviceMappedGroup = getServiceMappedGroup();
		if(null == serviceMappedGroup || serviceMappedGroup.size() == 0){
			return;
		}
		Set<String> accounts = new HashSet<>(16);
		dataSet.forEach(row->{
			accounts.add(row.get("account").toString());
		});
		// A mapping row whose account condition matches no account in the data goes into neither
		// list, so it is never tried. A row counts as high priority when its AccountView source
		// uses EQUALS with priority 999; it is keyed by that account number.
		serviceMappedGroup.forEach(g -> g.forEach(row -> {
			//判断账号是否在accounts中
			if(!accountInDataSet(accounts,row)){
				return;
			}
			boolean accountHigh = false;
			for(MappedSourceItem src:row.getSrcMapped().values()){
				//账号维度匹配条件为等于，并且优先级为999
				if("AccountView".equals(src.getMappedDim().getNumber())
						&& MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(src.getScope())
						&& src.getPriority()==999){
					accountHighPriority.put(src.getNumber(),row);
					accountHigh = true;
					break;
				}
			}
			if(!accountHigh){
				notHighPriorityMappedRows.add(row);
			}
		}));

	}

	//判断映射行的账号源是否能匹配到数据中的账号
	private boolean accountInDataSet(Set<String> accounts,MappedRow row){
		boolean isMatch = false;
		// Every mapping row must have an AccountView source. With "*" any data qualifies. An
		// equals filter is checked by a direct, case-sensitive set lookup, and any other filter is
		// tried against each account until one matches.
		MappedSourceItem srcAccount=row.getSrcMapped().get("AccountView");
		String srcNumber = srcAccount.getNumber();
		if(ALL.equals(srcNumber)){
			return true;
		}
		//是否等于
		IFilter<String> filter = FilterFactory.getFilter(srcAccount,_ctx);
		if(filter instanceof EqualsFilter){
			isMatch = accounts.contains(srcNumber);
		}else {
			for(String account: accounts){
				if(FilterFactory.getFilter(srcAccount,_ctx).isMatched(srcAccount,account,_ctx)){
					isMatch = true;
					break;
				}
			}
		}
		return isMatch;
	}

}
