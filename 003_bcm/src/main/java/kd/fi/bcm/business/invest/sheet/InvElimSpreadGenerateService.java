/*
 * Generates elimination adjustments from investment working papers for one model, scenario, year,
 * period and entity. generate runs a fixed sequence. It loads each paper template's sheet data and
 * entry rules into InvElimTemplateModel objects. It reads shareholder/investee pairs from the
 * sheet cells and looks up each entry's value in extended-dimension data, keyed by rule expression
 * and relation key. It then groups the resulting InvCalcLine objects into adjustment headers and
 * entries, adding a balancing line. Finally, inside a new transaction, it deletes previously
 * generated adjustments for the same scope and saves and submits the new ones. The instance fields
 * carry state from step to step and are never reset.
 */
package kd.fi.bcm.business.invest.sheet;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.elimination.InvElimRecorderGenHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class InvElimSpreadGenerateService {

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimSpreadGenerateService.class);

	/**
	 * Counts one per template model built in buildInvElimTemplateModel and is updated once after
	 * all processes are loaded.
	 */
	protected AdjRecordLog adjLog = new AdjRecordLog();

	protected GenerateContext ctx;

	protected List<InvElimTemplateModel> templates;

	/**
	 * A set, so a message raised for several templates appears only once in the newline-joined
	 * text that generate returns.
	 */
	private Set<String> errMsg = new HashSet<>();

	/**
	 * When null, getProcesses falls back to the unit elimination processes of the model.
	 */
	protected List<String> specifiedProcess = null;

	/**
	 * Every shareholder/investee pair found by getSheetRefRelaModel; buildElimRecord uses their
	 * company numbers to initialise the context before building entries.
	 */
	protected Set<RelaModel> relaModels = new HashSet<>(16);

	/**
	 * Keyed by InvElimTemplateModel.getTemplateId(); the linked multimap keeps each key's lines in
	 * the order calculateExpression added them.
	 */
	protected LinkedHashMultimap<Long, InvCalcLine> calcPool;

	protected CalculateService calcService;

	protected List<DynamicObject> elims = new ArrayList<>();

	protected List<DynamicObject> elimEntries = new ArrayList<>();
	/**
	 * Set to the number of saved headers and returned as the first tuple element.
	 */
	private int generatCount = 0;
	/**
	 * Holds the "extend" value, the paper template id, of each saved header.
	 */
	private Set<Long> sucessesIds = new HashSet<>();

	/**
	 * Ids of headers whose debit and credit did not balance and that had no balance line; saveData
	 * leaves these out of submission.
	 */
	private final Set<Long> noBlElimIds = new HashSet<>(16);

	protected List<DynamicObject> elimEntriesLinkMapping = new ArrayList<>();

	/**
	 * Cache per paper template id of relation pairs, keyed inside by
	 * "templateId_categorized_relationType", so each template's sheet JSON is parsed only once.
	 */
	protected Map<Long, HashMultimap<String, RelaModel>> templRefModelMap = new HashMap<>(16);


	public InvElimSpreadGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId) {
		this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId);
		this.templates = new ArrayList<>();
	}

	/**
	 * With a non-empty sheets list, generation and deletion are limited to those sheets'
	 * templates, and the sheets' own "data" is used instead of the stored sheet rows.
	 */
	public InvElimSpreadGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId,
			List<DynamicObject> sheets) {
		this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId, sheets);
		this.templates = new ArrayList<>();
	}


	/**
	 * Takes effect only if called before generate; getProcesses returns a copy of this list.
	 */
	public void setSpecifiedProcess(List<String> process) {
		this.specifiedProcess = process;
	}
	/**
	 * 生成消除分录数据
	 */
	public Tuple<Integer, Set<Long>, String> generate() {
		// 初始化参数
		beforeInitParam();
		// 参数准备
		buildInvElimTemplateModel();
		// 初始化calc service
		initCalService();
		// 计算表达式取值
		calculateExpression();
		// 组装消除分录
		buildElimRecord();
		// Deletion and saving run together in a new transaction. saveData catches its own
		// exceptions, so a failure reaches the caller only as text in the returned tuple.
		PlatUtil.executeWithTXNew(tx -> {
			// 清除已有数据
			deleteOldData();
			// 保存消除系统调整
			saveData();
		});

		// The third element is null when no message was collected.
		return Tuple.create(generatCount, sucessesIds,
				(errMsg == null || errMsg.isEmpty()) ? null : Joiner.on("\n").join(errMsg));
	}


	public GenerateContext getCtx() {
		return ctx;
	}

	// 预留的参数初始化，当前为空
	private void beforeInitParam() {
	}

	private void initCalService() {
		CalContext calContext = new CalContext(ctx.getModelNum(), null, ctx.getFyNum(), ctx.getPeriodNum(), ctx.getScenariodNum(), ctx.getUnitCurrency());
		calContext.setProperty("orgUnitId", ctx.getOrgUnitId());
		calContext.setProperty("orgUnitNumber", ctx.getOrgUnitNumber());
		calcService = new CalculateService(calContext);
	}

	/**
	 * 构建抵消分录计算公式
	 */
	private void buildInvElimTemplateModel() {
		//参数单据对应的底稿请数据，template为底稿根，非实体
		Map<Long,String> tmp2spread = new HashMap<>(16);
		// Selects the sheet instances of this exact model, scenario, year, period and entity,
		// limited to the processes in scope.
		QFBuilder tempQF = new QFBuilder("model", "=", ctx.getModelId());
		tempQF.add("scenario", "=", ctx.getScenarioId());
		tempQF.add("year", "=", ctx.getFyId());
		tempQF.add("period", "=", ctx.getPeriodId());
		tempQF.add("entity.number", "=", ctx.getOrgUnitNumber());
		List<String> processes = getProcesses();
		tempQF.add("template.process.number", "in", processes);
		// Without preset sheets, the stored sheet JSON is read per template. Otherwise the given
		// sheets supply it, keyed by "template.id". Either way a later row for the same template
		// replaces an earlier one.
		if (Objects.isNull(ctx.getSheets()) || ctx.getSheets().size() == 0) {
			try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invlimsheetentity", "data,template", tempQF.toArray(), null)) {
				ds.forEachRemaining(p -> tmp2spread.put(p.getLong("template"),p.getString("data")));
			}
		} else {
			ctx.getSheets().forEach(p -> tmp2spread.put(p.getLong("template.id"), p.getString("data")));
		}

		//底稿模板
		Map<Object, DynamicObject> tempDyMap = BusinessDataServiceHelper.loadFromCache(tmp2spread.keySet().toArray(), "bcm_papertemplate");
		Map<String, List<DynamicObject>> tempGroupByProcess = tempDyMap.values().stream().collect(Collectors
				.groupingBy(k -> k.getString("process.number")));

		// Row is the template id and column the extended member id. For flow-row templates
		// (spreadtype "2") the value is point.x of the layout position; otherwise it is point.y.
		Table<Long,String, Integer> accountPos = HashBasedTable.create();
		QFBuilder tempLayoutQF = new QFBuilder("template", "in", tempDyMap.keySet());
		try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invsheetacclayout", "template,position,extdimid", tempLayoutQF.toArray(), null)) {
			ds.forEachRemaining(p -> {
				Point point = ExcelUtils.pos2Point(p.getString("position"));
				DynamicObject templateDy = tempDyMap.get(p.getLong("template"));
				if(templateDy!=null) {
					String spreadtype = templateDy.getString("spreadtype");
					accountPos.put(p.getLong("template"),p.getString("extdimid"),isFlowRow(spreadtype)?point.x:point.y);
				}
			});
		}

		// Iterating processes in getProcesses order fixes the order of the templates list, and
		// with it the order of headers built later.
		for (String process : processes) {
			List<DynamicObject> tempByProcess = tempGroupByProcess.get(process);
			if (CollectionUtils.isEmpty(tempByProcess))
				continue;
			// 抵消分录模板分组
			Set<Long> tempIds = tempByProcess.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
			QFBuilder tempEntrysQF = new QFBuilder("sheettemplate", "in", tempIds);
			DynamicObjectCollection entrys = QueryServiceHelper.query("bcm_invsheetttplentrys", "id,number,name",
					tempEntrysQF.toArray());
			Object[] idList = entrys.stream().map(id->id.getLong("id")).toArray();
			DynamicObject[] sheetSet = BusinessDataServiceHelper.load(idList,
					BusinessDataServiceHelper.newDynamicObject("bcm_invsheetttplentrys").getDynamicObjectType());
			Arrays.stream(sheetSet).forEach(dy -> {
				DynamicObject tmpDy = tempDyMap.get(dy.getLong("sheettemplate.id"));
				InvElimTemplateModel model = InvElimTemplateModel.trans2ModelFromSheetSet(dy);
				// Categorized goes first and the relation number second; getSheetRefRelaModel
				// builds its lookup key in this same order.
				Pair relaType = Pair.onePair(dy.getLong("relationtype.categorized"),
						dy.getString("relationtype.number"));
				model.setRelaType(relaType);
				model.setProcess(tmpDy.getString("process.number"));
				model.setProperty("isFlowRow",isFlowRow(tmpDy.getString("spreadtype")));
				model.setProperty("data",tmp2spread.get(dy.getLong("sheettemplate.id")));
				model.setProperty("accountPos",accountPos.row(dy.getLong("sheettemplate.id")));
				model.setProperty("templateid",tmpDy.getLong("id"));
				model.setProperty("templatenumber",tmpDy.getString("number"));
				model.setProperty("tempstatus",tmpDy.getString("status"));
				model.setProperty("dataModel",tmpDy.getString("extdimid.number"));
				templates.add(model);
				adjLog.addCount();
			});
		}
		adjLog.update();
	}

	private boolean isFlowRow(String spreadtype) {
		return "2".equalsIgnoreCase(spreadtype);
	}

	private void calculateExpression() {
		Map<String, Integer> accountScale = CurrencyScaleHandler.getAccountScale(ctx.getModelId());
		calcPool = LinkedHashMultimap.create();
		int precision = getCurrencyPrecision();
		// Grouping by data model means the extended data is queried once per data model rather
		// than once per template.
		Map<String, List<InvElimTemplateModel>> dataModelGroup = templates.stream().collect(Collectors.groupingBy(m->(String)m.getProperty("dataModel")));
		for(String dataModel : dataModelGroup.keySet()) {
			List<InvElimTemplateModel> templateList = dataModelGroup.getOrDefault(dataModel,new ArrayList<>());
			Table<String, String, Object> calValueTable = getTemp2CalValueTable(dataModel);
			for (InvElimTemplateModel template : templateList) {
				Set<RelaModel> relaModels = getSheetRefRelaModel(template);
				for (RelaModel relaModel : relaModels) {

					// Each entry produces one line per relation pair. For example, 3 pairs and 4
					// entries give 12 lines under this template id.
					for (InvElimTemplateEntry entry : template.getEntries()) {
						InvCalcLine line = new InvCalcLine();
						line.entryId = entry.getEntryId();
						line.relaModel = relaModel;
						line.relaType = template.getRelaType();
						line.entry = entry;
						line.seq = entry.getSeq();
						String relationType = relaModel.getRelationType();
						String categorized = relaModel.getCategorized();
						// The row key is the entry's rule expression, matched against the extended
						// member id that getTemp2CalValueTable uses as row. The column is the
						// relation key built with the current org unit as unit company.
						Object value = calValueTable.get(entry.getRuleExpression(),packRelaKey(ctx.getOrgUnitNumber(),relaModel.holdCompanyNum,relaModel.invCompanyNum,relationType,categorized));
						Object elimEntryId = calValueTable.get(entry.getRuleExpression(),packRelaKeyEid(ctx.getOrgUnitNumber(),relaModel.holdCompanyNum,relaModel.invCompanyNum,relationType,categorized));
						// A stored Exception value counts as zero instead of failing the whole
						// generation.
						if(value instanceof  Exception){
							value = BigDecimal.ZERO;
						}
						line.value = InvestUtils.convertToBigDecimal(value);
						String accountNumber = line.getEntry().getAcct();
						int linePrecision = precision;
						// An account scale overrides the currency precision. With precision 2 and
						// an account scale of 4, 12.345678 becomes 12.3457 under HALF_UP; a
						// missing value becomes zero.
						if(accountScale.get(accountNumber)!=null){
							linePrecision = accountScale.get(accountNumber);
						}
						line.value = line.value!=null ? line.value.setScale(linePrecision,RoundingMode.HALF_UP): BigDecimal.ZERO;
						line.elimEntryId = (Long)elimEntryId;
						calcPool.put(template.getTemplateId(), line);
					}
				}
				// The sheet JSON and layout are no longer needed once the relation pairs are
				// cached in templRefModelMap.
				template.clearProperty("data");
				template.clearProperty("isFlowRow");
				template.clearProperty("accountPos");
			}
		}

	}

	/**
	 * Fills a table whose rows are extended member ids. For each data row it stores two cells: the
	 * value under packRelaKey and the data row id under packRelaKeyEid.
	 */
	public Table<String, String, Object> getTemp2CalValueTable(String dataModel) {
		Table<String, String, Object> calValueTable = HashBasedTable.create();
		//取出模型下的扩展模型及其扩展维度组
		QFBuilder qfExtendsModel = new QFBuilder("model", "=", ctx.getModelId()).and("number","=",dataModel);
		DynamicObject extendsModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "number,extendsgroup.number,extendsgroup.id", qfExtendsModel.toArray());
		Map<String,String> number2Id = queryExtendNumber2IdMap(extendsModel);
		queryModelData(extendsModel, InvExtDataConstant.getSelectField(), (InvEDResultSet row) -> {
			String extendsNumber = row.getExtendMember();
			String extendsId = number2Id.get(extendsNumber);
			String unitCompany = row.getUnitCompany();
			String holdCompanyNum = row.getHoldCompany();
			String invCompanyNum = row.getInvCompany();
			String relationType = row.getRelationType();
			String categorized = row.getCategorized();
			Object value = row.getValue();
			long id = row.getId();
			// Rows whose member is not in the extended group, or whose value is null, are skipped,
			// so lookups for them return null.
			if (Objects.isNull(extendsId) || Objects.isNull(value)) {
				return;
			}
			calValueTable.put(extendsId,packRelaKey(unitCompany,holdCompanyNum,invCompanyNum,relationType,categorized),value);
			calValueTable.put(extendsId,packRelaKeyEid(unitCompany,holdCompanyNum,invCompanyNum,relationType,categorized),id);
		});
		return calValueTable;

	}

	private Map<String,String> queryExtendNumber2IdMap(DynamicObject extendsModel) {
		QFBuilder qfExtendMember = new QFBuilder("model", "=", ctx.getModelId()).and("parent","=",extendsModel.getLong("extendsgroup.id"));
		DynamicObjectCollection extendMember = QueryServiceHelper.query("bcm_structofextend","id,number",qfExtendMember.toArray());
		// Collectors.toMap throws IllegalStateException if two members in the group share a
		// number.
		return extendMember.stream().collect(Collectors.toMap(dy -> dy.getString("number"),dy->dy.getString("id")));
	}

	/**
	 * Filters the extended data by the context's scenario, year and period only and passes each
	 * row to the consumer before closing the result set.
	 */
	private void queryModelData(DynamicObject dataModelDy,String[] selectField, Consumer<InvEDResultSet> consumer) {
		String showNumber = ctx.getModelShowNum();
		String extGroup = dataModelDy.getString("extendsgroup.number");
		String dataModel = dataModelDy.getString("number");
		EdQueryComInfo edQueryComInfo = new EdQueryComInfo(showNumber, extGroup, dataModel);
		edQueryComInfo.setExtselects(selectField);
		edQueryComInfo.addDimFilter("Scenario", ctx.getScenariodNum());
		edQueryComInfo.addDimFilter("Year", ctx.getFyNum());
		edQueryComInfo.addDimFilter("Period", ctx.getPeriodNum());
		InvEDResultSet re = InvExtDataServiceHelper.queryData(edQueryComInfo);
		while (re.next()){
			consumer.accept(re);
		}
		re.close();
	}

	/**
	 * 构建抵消分录记录
	 */
	private void buildElimRecord() {
		// Collects the company numbers of every pair that getSheetRefRelaModel found, including
		// pairs of templates that are skipped below.
		Set<String> companyNums = new HashSet<>();
		relaModels.forEach(r -> {
			companyNums.add(r.holdCompanyNum);
			companyNums.add(r.invCompanyNum);
		});
		ctx.initMyOrICCompany(companyNums);

		int groupNum = 0;
		InvCalcLine balanceLine = null;
		BigDecimal debitSum = BigDecimal.ZERO;
		BigDecimal creditSum = BigDecimal.ZERO;
		boolean isDebugModel = DebugServiceHelper.isDebugInvElim();
		Map<Long, List<DynamicObject>> groupElimEntries = new HashMap<>(100);

		Set<Long> tempIds = templates.stream().map(InvElimTemplateModel::getTemplateId).collect(Collectors.toSet());
		// Templates whose adjustments are already audited are skipped, so regeneration leaves them
		// untouched.
		Set<Long> noNeedCreateTemplate = collectNoNeedCreateTemplate(tempIds);
		for (InvElimTemplateModel template : templates) {
			Collection<InvCalcLine> entries = calcPool.get(template.getTemplateId());
			// A template is skipped when it has no lines, when its status is not ENABLE, or when
			// it already has an audited adjustment.
			if (entries.isEmpty() || !template.getProperty("tempstatus").equals(InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode()) || noNeedCreateTemplate.contains(template.getTemplateId()))
				continue;
			// Lines are grouped per shareholder/investee/relation key. Collecting into a HashMap
			// means the order of groups is not fixed.
			Map<String, List<InvCalcLine>> groupByCal = entries.parallelStream()
					.collect(Collectors.groupingBy(line -> packRelaKey(ctx.getOrgUnitNumber(), line.relaModel.holdCompanyNum,
							line.relaModel.invCompanyNum, line.relaModel.getRelationType(),
							line.relaModel.getCategorized())));
			DynamicObject elim = null;
			// Templates not using the investment-adjustment template share one header across all
			// groups, with group numbers 1, 2, 3 and so on. The others get a new header per group,
			// always numbered 1.
			if(!template.isUsedInvAdjElimTmpl()){
				elim = genInvElimHeadDyna(template);
				elims.add(elim);
			}
			for (Map.Entry<String, List<InvCalcLine>> group : groupByCal.entrySet()) {
				List<InvCalcLine> groupCals = group.getValue();

				if(template.isUsedInvAdjElimTmpl()){
					elim = genInvElimHeadDyna(template);
					elims.add(elim);
					groupNum = 1;
				}else {
					groupNum++;
				}
				for (InvCalcLine line : groupCals) {
					// The balance line is held back until the group's sums are known. If a group
					// has several, the last one wins.
					if (line.entry.isBalanceLine()) {
						balanceLine = line;
						continue;
					}
					// Zero values are dropped unless debug mode is on; null values are always
					// dropped.
					if (line.value == null || (line.value.compareTo(BCMConstant.Zero) == 0 && !isDebugModel))
						continue;

					DynamicObject entry = genInvElimEntryDyna(elim, line, template, groupNum);
					if (entry != null) {
						long id = 0;
						if(elim!=null){
							id = elim.getLong("id");
						}
						groupElimEntries.computeIfAbsent(id, e -> new ArrayList<>(16)).add(entry);
						// A direction of 0 counts as debit; any other value counts as credit.
						if (line.entry.getDc() == 0) {
							debitSum = debitSum.add(line.value);
						} else {
							creditSum = creditSum.add(line.value);
						}
						//如果关联到抵消分录，记录关联关系
						Long elimEntryId = line.elimEntryId; //抵消分录id
						// Records a link between the new entry and the extended data row that
						// supplied its value.
						if(ObjectUtils.isNotEmpty(elimEntryId)) {
							elimEntriesLinkMapping.add(genInvElimEntriesLickMapping(ctx.getModelId(), entry, elim,
									elimEntryId));
						}
					}
				}
				// 处理余额平衡项
				BigDecimal balinceValue = creditSum.subtract(debitSum);
				// With no balance line, an unbalanced BALANCE template leaves its header in
				// temporary-save status and keeps it out of submission.
				if (balanceLine == null) {
					if (template.getBalanceType() == BalanceTypeEnum.BALANCE
							&& BCMConstant.Zero.compareTo(balinceValue) != 0 && elim != null) {
						elim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
						noBlElimIds.add(elim.getLong("id"));
					}
				} else if (isDebugModel || BCMConstant.Zero.compareTo(balinceValue) != 0) {
					// In the example, a debit balance line gets -30, bringing debit to 70. A
					// credit balance line gets +30, bringing credit to 100. Either way both sides
					// match.
					balanceLine.value = balanceLine.entry.getDc() == 0 ? balinceValue : balinceValue.negate();
					DynamicObject entry = genInvElimEntryDyna(elim, balanceLine, template, groupNum);
					if (entry != null && elim != null) {
						groupElimEntries.computeIfAbsent(elim.getLong("id"), e -> new ArrayList<>(16)).add(entry);
					}
				}
				// Sums and the balance line are reset so each group balances on its own.
				debitSum = BigDecimal.ZERO;
				creditSum = BigDecimal.ZERO;
				balanceLine = null;
			}
			groupNum = 0;
		}

		// One code is requested per header, including headers that may be removed next; codes are
		// assigned in the iteration order of the returned set.
		Iterator<String> numbers = genBizRuleCode(elims.size()).iterator();
		// 将消除单别名与分录设置
		elims.removeIf(elim -> {
			List<DynamicObject> tempResult = groupElimEntries.remove(elim.getLong("id"));
			if (tempResult != null && tempResult.size() > 0) {
				AdjustConvertUtil.resetSeq(tempResult);
				elimEntries.addAll(tempResult);
				elim.set("number", numbers.next());
				tempResult.clear();
				return false;
			}
			return true;
		});
	}

	/**
	 * 不需要推单已审核的投资底稿单据
	 * @param tempPks
	 */
	private Set<Long> collectNoNeedCreateTemplate(Set<Long> tempPks) {
		// 过滤掉创建投资调整审核中的被引用相关的数据
		HashSet<Long> noNeedCreateTemplate = new HashSet<>(16);
		// Finds audited manual adjustments created from investment sheets for this entity whose
		// checkrecord points at one of the given template ids. Those ids are returned as templates
		// not to regenerate.
		if (CollectionUtils.isNotEmpty(tempPks)) {
			QFilter auditQf = new QFilter("entrysource", "=", EntrySourceEnum.INVSHEETCREATE.getValue() + "")
					.and("adjust.sourcetype", "=", ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "")
					.and("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status())
					.and("adjust.entity.number", "=", ctx.getOrgUnitNumber())
					.and("adjust.checkrecord", "in", tempPks);
			Map<Long, Set<Object>> adjustMap = AdjustmentServiceHelper.collectAdjust(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
					ctx.getPeriodId(), null, auditQf);
			Set<Long> adjustIdSet = new HashSet<>(16);
			adjustMap.values().forEach(idSet -> idSet.stream().forEach(id -> adjustIdSet.add((Long) id)));
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryNoCreateInvAdj", "bcm_rptadjust",
					"id,extendfrom,process,checkrecord", new QFilter("id", "in", adjustIdSet).toArray(), null)) {
				ds.forEachRemaining(row -> {
					String checkrecord = row.getString("checkrecord");
					// checkrecord is stored as text and converted back to a long id; empty values
					// are ignored.
					if (!StringUtils.isEmpty(checkrecord)) {
						noNeedCreateTemplate.add(LongUtil.toLong(checkrecord));
					}
				});
			}
		}
		return noNeedCreateTemplate;
	}

	/**
	 * 查询底稿关联的关系类型，多个取第一个
	 * @param template
	 */
	private Set<RelaModel> getSheetRefRelaModel(InvElimTemplateModel template) {
		// Returns the pairs of this template model's relation type. The sheet scan runs only on
		// the first call for a paper template id; later calls read the cache.
		Long templateId = (Long) template.getProperty("templateid");
		Pair relaType = template.getRelaType();
		String key = templateId+"_"+relaType.p1+"_"+relaType.p2;
		HashMultimap<String, RelaModel> sheetModelMap = templRefModelMap.get(templateId);
		//根据模板，关系类型取出持股数据
		if(Objects.isNull(sheetModelMap)) {
			List<DynamicObject> relationTypes = PaperTemplateService.buildTemp2RelationBy(Sets.newHashSet(templateId))
					.getOrDefault(templateId, Collections.emptyList());
			// Keys are relation number plus categorized value. If the same key appears twice, the
			// first one is kept.
			Map<String, DynamicObject> collect = relationTypes.stream()
					.collect(Collectors.toMap(k -> k.getString("invrelationtype.fbasedataid.number") + k.get("invrelationtype.fbasedataid.categorized"), v -> v, (v1, v2) -> v1));
			String data = (String)template.getProperty("data");
			SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(data);
			Sheet sheet = spreadManager.getBook().getSheet(0);
			// A sheet without the "NEWDATA_2.0" marker records a localized error and yields no
			// pairs. Nothing is cached in that case, so each model of the template repeats the
			// check, and the error set removes the duplicates.
			if(!sheet.getUserObject().containsKey("NEWDATA_2.0")){
				String templateNumber = (String) template.getProperty("templatenumber");
				String msgStr = ResManager.loadKDString("模板【%1$s】在【%2$s】【%3$s】【%4$s】下底稿未升级，请返回底稿详情页完成升级操作！", "InvElimSpreadGenerateService_1",
						"fi-bcm-business", new Object[0]);
				String msg = String.format(msgStr,templateNumber,ctx.getScenariodNum(),ctx.getFyNum(),ctx.getPeriodNum());
				WatchLoggerUtil.debug(log,msg);
				this.errMsg.add(msg);
				return new HashSet<>(10);
			}
			String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, templateId);
			HashMultimap<String, RelaModel> sheetAndModelMap = HashMultimap.create();
			InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
			invPaperSheetIteratorService.iterationRelationCell((rltCell, orgCell, shareholderCell, investedCell) -> {
				// Relation cells whose shareholder or investee has no number are ignored.
				if(Objects.isNull(shareholderCell.getUserObject("number")) ||
						Objects.isNull(investedCell.getUserObject("number"))) {
					return;
				}
				//单元格未设置关系类型时取模板的第一个关系类型
				String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
				// A cell without its own relation type takes the number of the template's first
				// configured relation type.
				relationType = relationType==null?relationTypes.get(0).getString("invrelationtype.fbasedataid.number"):relationType;
				String categorized = getCategorized(rltCell);
				//只保留模板中设置的关系类型
				if (collect.containsKey(relationType + categorized)) {
					RelaModel model = buildRelaModel(shareholderCell, investedCell);
					model.setCategorized(categorized);
					model.setRelationType(relationType);
					String relaKey = templateId+"_"+categorized+"_"+relationType;
					sheetAndModelMap.put(relaKey,model);
				}
			});
			templRefModelMap.put(templateId,sheetAndModelMap);
		}
		Set<RelaModel> relaModel = Optional.ofNullable(templRefModelMap.get(templateId)).map(t -> t.get(key)).orElseGet(()-> Collections.emptySet());
		// The pairs are also added to the shared relaModels set that buildElimRecord reads.
		relaModels.addAll(relaModel);
		return relaModel;
	}

	private RelaModel buildRelaModel(Cell shareholderCell, Cell investeeCompanyCell) {
		RelaModel model = new RelaModel();
		model.holdCompanyId = (Long)shareholderCell.getUserObject("id");
		model.holdCompanyNum = (String)shareholderCell.getUserObject("number");
		model.holdCompanyName = (String)shareholderCell.getUserObject("name");
		model.invCompanyId = (Long)investeeCompanyCell.getUserObject("id");
		model.invCompanyNum = (String)investeeCompanyCell.getUserObject("number");
		model.invCompanyName = (String)investeeCompanyCell.getUserObject("name");
		return model;
	}

	/**
	 * Removes adjustments from two sources. The first is system ones generated from investment
	 * sheets for this scope. The second is manual ones created from investment sheets whose status
	 * is not audited.
	 */
	private void deleteOldData() {
		QFilter tempQF = new QFilter("model", "=", ctx.getModelId());
		tempQF.and("scenario", "=", ctx.getScenarioId());
		tempQF.and("year", "=", ctx.getFyId());
		tempQF.and("period", "=", ctx.getPeriodId());
		tempQF.and("entity.number", "=", ctx.getOrgUnitNumber());
		tempQF.and("process", "in", getProcesses());
		tempQF.and("sourcetype", "=", ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "");
		// 过滤掉创建投资调整审核中的被引用相关的数据
		QFilter auditQf = new QFilter("entrysource", "=", EntrySourceEnum.INVSHEETCREATE.getValue() + "")
				.and("adjust.sourcetype", "=", ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "")
				.and("adjust.status", "!=", RptAdjustStatusEnum.AUDIT.status())
				.and("adjust.process", "in", getProcesses())
				.and("adjust.entity.number", "=", ctx.getOrgUnitNumber());
		List<Long> pks = new ArrayList<>(16);
		// Without preset sheets, all matching adjustments of the scope are deleted. Otherwise both
		// filters are narrowed to headers whose "extend" is one of the given templates.
		if (Objects.isNull(ctx.getSheets()) || ctx.getSheets().size() == 0) {
			try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust", "id,extend", tempQF.toArray(), null)) {
				ds.forEachRemaining(p -> pks.add(p.getLong("id")));
			}
			Map<Long, Set<Object>> adjustMap = AdjustmentServiceHelper.collectAdjust(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
					ctx.getPeriodId(), null, auditQf);
			adjustMap.values().forEach(idSet -> idSet.stream().forEach(id -> pks.add((Long)id)));
		} else {
			List<Long> temppks = new ArrayList<>();
			ctx.getSheets().forEach(template-> temppks.add(template.getLong("template.id")));
			tempQF.and("extend", "in", temppks);
			DynamicObjectCollection entryInfos=QueryServiceHelper.query("bcm_rptadjust", "id,sourcetype,status", tempQF.toArray());
			entryInfos.forEach(entry-> pks.add(entry.getLong("id")));
			auditQf.and("adjust.extend", "in", temppks);
			Map<Long, Set<Object>> adjustMap = AdjustmentServiceHelper.collectAdjust(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
					ctx.getPeriodId(), null, auditQf);
			adjustMap.values().forEach(idSet -> idSet.stream().forEach(id -> pks.add((Long)id)));
		}
		// batchDeleteAutoAdjust runs only when at least one id was found.
		if (!pks.isEmpty())
			AdjustClearServiceHelper.batchDeleteAutoAdjust("InvElimSpreadGenerateService.deleteOldData", ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(),
					pks);
	}

	private void saveData() {
		// Headers are written first, then entries, then auto-linkage and link mappings, then
		// submission. Any exception marks the transaction for rollback and is stored as a message
		// instead of being rethrown.
		try (TXHandle tx = TX.required()) {
			try {
				if (elims.size() > 0) {
					BusinessDataWriter.save(elims.get(0).getDataEntityType(), elims.toArray());
					this.generatCount = elims.size();
					// The "extend" value of each header, the paper template id, is reported back
					// as a successfully generated id.
					this.elims.forEach(elim -> sucessesIds.add((Long) elim.get("extend")));
				}
				if (elimEntries.size() > 0) {
					SaveServiceHelper.save(elimEntries.toArray(new DynamicObject[0]));
					// 执行生成调整的动作
					List<Long> autoCreateAdjust = elims.stream().filter(
							dy -> InvSheetEntryConstant.LinkCreateTypeEnum.AUTOCREATEADJUST.getValue().equals(
									dy.getString("linkcreatetype"))).map(e -> e.getLong("id"))
							.collect(Collectors.toList());
					// Headers whose link create type is AUTOCREATEADJUST trigger linkage
					// generation after their entries exist.
					if (!autoCreateAdjust.isEmpty())
						LinkageMappingService.newObject(autoCreateAdjust, EntrySourceEnum.INVLINKAGECREATE)
								.buildAutoElimLinkage();
					//保存关联关系
					if (elimEntriesLinkMapping.size() > 0) {
						SaveServiceHelper.save(elimEntriesLinkMapping.toArray(new DynamicObject[0]));
					}
				}
				// 提交数据
				List<Long> auditElimIds = elims.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
				// Unbalanced headers stay in temporary-save status; all other new headers are
				// submitted through doSysToMdd.
				auditElimIds.removeAll(noBlElimIds);
				if (auditElimIds.size() > 0) {
					AdjustCheckServiceHelper.doSysToMdd(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
							ctx.getPeriodId(), auditElimIds, true);
				}
			} catch (Exception e) {
				tx.markRollback();
				this.errMsg.add(e.getMessage());
			}
		}
	}

	/**
	 * Reads the decimal scale configured for the unit's currency on the scenario; without one, 2
	 * is used.
	 */
	private int getCurrencyPrecision() {
		String selectFields = "scaleentry.scale as scale";
		QFilter modelFilter = new QFilter("model.id", "=", ctx.getModelId());
		QFilter scenarioFilter = new QFilter("id", "=", ctx.getScenarioId());
		QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", ctx.getUnitCurrency());
		QFilter[] filters = new QFilter[] { modelFilter, scenarioFilter, currencyFilter };
		DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
		if (dimObj != null && dimObj.get("scale") != null)
			return dimObj.getInt("scale");
		else
			return 2;
	}

	/**
	 * Returns a copy of the specified processes, or else the model's unit elimination processes
	 * flattened into one list.
	 */
	private List<String> getProcesses() {
		if (specifiedProcess != null) {
			return new ArrayList<>(specifiedProcess);
		} else {
			List<List<String>> elimProcess = MergeControlHelper.getUnitElimProcesses(ctx.getModelId());
			List<String> process = new ArrayList<>(10);
			elimProcess.stream().forEach(prolist -> prolist.stream().forEach(pro -> process.add(pro)));
			return process;
		}
	}

	/**
	 * Asks the code rule service for a batch of bcm_rptadjust numbers, based on a blank adjustment
	 * stamped with the current time.
	 */
	private Set<String> genBizRuleCode(int size) {
		ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
		dy.set("createtime", TimeServiceHelper.now());
		String[] number = service.getBatchNumber("bcm_rptadjust", dy, null, size);
		return Sets.newHashSet(number);
	}

	private DynamicObject genInvElimHeadDyna(InvElimTemplateModel template) {
		DynamicObject elim = InvElimRecorderGenHelper.genInvElimHeadDyna(template, null, ctx);
		elim.set("journaltype", template.getJournaltype()); // 凭证类型
		elim.set("sourcetype", ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "");
		// "extend" holds the paper template id; deleteOldData and the success id set both rely on
		// it.
		elim.set("extend", template.getProperty("templateid"));
		elim.set("extendfrom", template.getNumber() + "(" + ctx.getOrgUnitNumber() + ")");
		return elim;
	}

	private DynamicObject genInvElimEntryDyna(DynamicObject elim, InvCalcLine line,
			InvElimTemplateModel template, int groupNumber) {
		DynamicObject entry = InvElimRecorderGenHelper.genInvElimEntryDyna(ctx, line, template, elim, 0,
				String.valueOf(groupNumber));
		if (entry != null) {
			entry.set("entrysource", 0); // 系统生成
			// The merge field is filled from the header's entity only when the generated entry has
			// an entity.
			if(entry.get("entity") != null){
				entry.set("merge", elim.get("entity"));
			}
			return entry;
		}
		return null;
	}

	/**
	 * For unit U1, holder H1, investee I1, relation R1 and category C1 this gives
	 * "U1-H1->I1->R1->C1".
	 */
	public static String packRelaKey(String unitOrg, String holder, String invest, String relationType, String categorized) {
		return String.format("%s-%s->%s->%s->%s", unitOrg, holder, invest,relationType,categorized);
	}

	/**
	 * Adds the suffix "_eid", for example "U1-H1->I1->R1->C1_eid", so the data row id sits in a
	 * different column of the same table row as the value.
	 */
	public static String packRelaKeyEid(String unitOrg, String holder, String invest, String relationType, String categorized) {
		return String.format("%s-%s->%s->%s->%s_eid", unitOrg, holder, invest, relationType,categorized);
	}

	/**
	 * When the cell has no category, the relation category code is written into the cell before it
	 * is returned, so the cell itself changes.
	 */
	public static String getCategorized(Cell rltCell) {
		if(Objects.isNull(rltCell.getUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName()))) {
			rltCell.setUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName(), InvRelationTypeConstant.CatalogEnum.relation.getCode());
		}
		return (String)rltCell.getUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName());
	}

	/**
	 * Links a generated entry and its header to the extended data row id it came from, with
	 * business type "1".
	 */
	protected DynamicObject genInvElimEntriesLickMapping(long modelId, DynamicObject entry, DynamicObject elim, Long elimEntryId) {
		DynamicObject linkadjust = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
		linkadjust.set("model", modelId);
		linkadjust.set("elim", elim);
		linkadjust.set("linkid", elimEntryId);
		linkadjust.set("elimentry", entry);
		linkadjust.set("biztype", "1");
		return linkadjust;
	}
}
