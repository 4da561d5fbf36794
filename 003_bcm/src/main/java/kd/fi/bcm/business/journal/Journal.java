/*
 * Builds adjustment journal heads and their entry rows from rules that run in a computing context,
 * then saves them and syncs them to the multidimensional data. The constructor loads the model's
 * dimensions once, keeping their order, ids, short numbers and field mapping, and rejects a scope
 * whose process does not allow rule-made entries. open() picks or creates a head by its expanded
 * code and makes it current. Each insert() either spreads a fixed amount over target member
 * combinations or copies source cells read from OLAP, writes them into a CellSet and appends entry
 * rows to the current head. submit() rebuilds the heads' member entries, renumbers rows and groups
 * per head, saves everything, optionally builds linkage entries, and syncs; clear() removes
 * entries made earlier for the scope.
 */
package kd.fi.bcm.business.journal;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ComputingContext;

import org.mozilla.javascript.WrappedException;

public class Journal {

	/**
	 * Its scope items (scenario, year, period, entity, process, currency) supply every fixed
	 * member used here; open() refuses to run while it is null.
	 */
	private ComputingContext ctx;
	/**
	 * Id of the head chosen by the last open(); every new entry row is attached to it, so open()
	 * must come before insert().
	 */
	private String currentid;
	/**
	 * Audit trail number from the last open(); fills the audit trail member of target combinations
	 * and resolves each row's audittrail id.
	 */
	private String auditnumber;
	/**
	 * Zero, the default, is written to the head as 1 by initHeadDynamic2.
	 */
	private int journalType; // 分录类型
	/**
	 * Read when open() fills the head's linkcreatetype and again after saving in doSubmit, so set
	 * it before open() for the head to reflect it.
	 */
	private boolean autoLink; // 是否生成联动分录
	/**
	 * Resolved in open(); insertCommonEntry reads its id, so open() must run before submit()
	 * builds common entries for a model with an audit trail dimension.
	 */
	private IDNumberTreeNode auditNode;
	/**
	 * Unsaved rows from every insert call across all opened heads; doSubmit renumbers and saves
	 * them together.
	 */
	private List<DynamicObject> entryRows = new ArrayList<DynamicObject>(10);
	// all heads that need to add commonentry and spreadentry
	private Set<String> insertHead = new HashSet<String>(16);
	// 新增的头
	private final Map<String, DynamicObject> newHeads = new HashMap<>(16);
	// 更新的头
	private final Map<String, DynamicObject> updateHeads = new HashMap<>(16);

	/**
	 * Filled once by getAllDimNumberIdMapped; its keys are the full dimension numbers that
	 * dealSrcStr and dealTarStr accept without a short-number lookup.
	 */
	private Map<String, Long> mapped = new HashMap<String, Long>(16);// key = dim number, value = dim id

	// 这个metadata顺序也是cellset的顺序,提前做准备
	private List<String> allDim = new ArrayList<String>(16);

	/**
	 * Only non-system dimensions are entered; addEntryRows resolves the preset field names through
	 * it to fill dim1 to dim6.
	 */
	private Map<String, String> fieldMapped = new HashMap<String, String>(16); // 双向映射：fieldmapped <-> dimnumber
	/**
	 * Used as the entity sign of every common and spread member entry row.
	 */
	private Map<String, String> dimnumToFormMapper = new HashMap<String, String>(16);// key = dimnumber , value =
																						// dimForm
	private Map<String, String> shortNumberMap = new HashMap<String, String>(16);// shortNumberMapped, key =
																									// shortnumber , value
																									// = number
	private String measures = FacTabFieldDefEnum.FIELD_MONEY.getField();
	/**
	 * Sized in the constructor from allDim with the money measure; each insert writes its member
	 * combinations into it in allDim order.
	 */
	private CellSet cellSets;
	/**
	 * Replaced in checkProcess by the numbers of the model's rule-enabled adjustment processes.
	 */
	private Set<String> process = new HashSet<String>(16);// 调整过程集合，只允许存在与该集合中的维度
	/**
	 * Processes whose head entity is the parent of the scope entity; getEntryId checks this set,
	 * while dealJlCodeParam keeps its own set with the same four numbers.
	 */
	private Set<String> process2 = new HashSet<String>(Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ"));

	/**
	 * Resolved from the outline's model number in the constructor; stays zero with the no-argument
	 * constructor.
	 */
	private long modelId = 0;
	/**
	 * Per head id, how many rows addEntryRows made; doSubmit saves only heads found here and pads
	 * their dseq to the digit length of the count.
	 */
	private Map<String, Integer> headId2EntryCount = new HashMap<String, Integer>();
	/**
	 * Per head id, the largest numeric group number given to the Number insert; its digit length
	 * sets the padding of that head's G-prefixed group numbers.
	 */
	private Map<String, Integer> headId2GroupCount = new HashMap<String, Integer>();

	// 是否自定义借贷方向
	private boolean customDC;

	/**
	 * Leaves ctx null and modelId zero, so open() throws until a context exists.
	 */
	public Journal(){

	}

	/**
	 * Order matters: modelId must be known before checkProcess queries rule-enabled processes, and
	 * allDim must be filled by getAllDimNumberIdMapped before the CellSet is sized from it. Throws
	 * when the scope's process is not allowed.
	 */
	public Journal(ComputingContext ctx) {
		this.ctx = ctx;
		modelId = MemberReader.findModelIdByNum(ctx.getOutline().getModelNum());
		checkProcess();
		getAllDimNumberIdMapped();
		cellSets = new CellSet(allDim.toArray(new String[allDim.size()]), new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
	}


	/**
	 * Joins the column names in fields, lower-cased, into a comma list for the query in doClear;
	 * fields a and B give "a,b". Needs the constructor to have filled fields.
	 */
	private String getSelector() {
		StringBuilder selector = new StringBuilder();

		for(String dim:fields){
			selector.append(dim.toLowerCase(Locale.ENGLISH)).append(",");
		}
		return selector.substring(0,selector.length()-1);
	}

	public int getJournalType() {
		return journalType;
	}

	public void setJournalType(int journalType) {
		this.journalType = journalType;
	}

	public boolean isAutoLink() {
		return autoLink;
	}

	public void setAutoLink(boolean autoLink) {
		this.autoLink = autoLink;
	}

	public boolean isCustomDC() {
		return customDC;
	}

	public void setCustomDC(boolean customDC) {
		this.customDC = customDC;
	}


	/**
	 * Finds data rows with entry source 8 for the model, scenario, year, period and process,
	 * optionally of one head number, and clears their heads through AdjustClearOperation with auto
	 * elimination on. Heads are split by their own entry source.
	 */
	private void doClear(ComputingContext ctx,boolean deleteShare,String jlCode) {
		Long scenario = ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1;
		Long year = ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1;
		Long period = ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1;
		Long entity = ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p1;
		Long process = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p1;
		String processNumber = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2;

		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("scenario", "=", scenario);
		qFilter.and("year", "=", year);
		qFilter.and("period", "=", period);
		qFilter.and("process", "=", process);


		// ERAdj and RAdj also match the id found by the entity's number and that node's share node
		// ids, besides the scope id; other processes match only the scope entity.
		if(!"ERAdj".equals(processNumber) && !"RAdj".equals(processNumber)){
			qFilter.and("entity", "=", entity);
		}else{
			List<Long> ids = new LinkedList<>();
			ids.add(entity);

			String entityNum = ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p2;
			IDNumberTreeNode node = MemberReader.findMemberByNumber(ctx.getOutline().getModelNum(), PresetConstant.ENTITY_DIM, entityNum);
			if(node!= IDNumberTreeNode.NotFoundTreeNode){
				if(!node.getId().equals(entity)){
					ids.add(node.getId());
				}

				if(node.getShareNodes() != null){
					node.getShareNodes().forEach(s->ids.add(s.getId()));
				}
			}

			qFilter.and("entity", "in", ids);
		}


		qFilter.and("entrysource", "=", "8");
		// An empty code clears every matching head of the scope; otherwise only rows of the head
		// with that number.
		if(StringUtils.isNotEmpty(jlCode)){
			qFilter.and("adjust.number", "=", jlCode);
		}

		DynamicObjectCollection adjustdatas = QueryServiceHelper.query("bcm_rptadjustdata", "adjust.id,adjust.entrysource,adjust.number,"+getSelector(), qFilter.toArray());

		if(adjustdatas == null || adjustdatas.isEmpty()){
			return;
		}

		Set<Long> sharePks = new HashSet<>(10);
		Set<Long> sourcePks = new HashSet<>(10);
		Set<String> sourceNums = new HashSet<>(10);

		for(DynamicObject adjustdata:adjustdatas){
			// Source "0" is what initHeadDynamic2 writes on heads built here; any other value is
			// treated as a shared copy.
			if("0".equals(adjustdata.getString("adjust.entrysource"))){
				sourcePks.add(adjustdata.getLong("adjust.id"));
				sourceNums.add(adjustdata.getString("adjust.number"));
			}else{
				sharePks.add(adjustdata.getLong("adjust.id"));
			}
		}

		if(!sourcePks.isEmpty()){
			QFBuilder qfBuilder = new QFBuilder("id", "in", sourcePks);
			// Also clears heads of the same model whose extendfrom holds one of the source head
			// numbers.
			qfBuilder.or(new QFilter("model", "=", modelId).and("extendfrom", "in", sourceNums));
			AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scenario,year,period,qfBuilder);
			clearOperation.setAutoElim(true);
			clearOperation.excute();
		}

		// Shared copies are cleared only on request, so clear() and clear(String) leave them.
		if(!sharePks.isEmpty() && deleteShare){
			QFBuilder qfBuilder = new QFBuilder("id", "in", sharePks);
			AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scenario,year,period,qfBuilder);
			clearOperation.setAutoElim(true);
			clearOperation.excute();
		}



	}

	/**
	 * 清除当前规则生成的分录数据，同时清除其相关联动分录
	 * @param deleteShare 是否删除共享复制的分录
	 */
	public void clear(ComputingContext ctx,boolean deleteShare) {
		// Scope values come from the passed context, while modelId still comes from the context
		// given to the constructor.
		doClear(ctx, deleteShare,null);

	}

	/**
	 * 清除当前规则生成的分录数据，同时清除其相关联动分录
	 * 此方法不清除共享过来的分录数据
	 */
	public void clear() {
		doClear(this.ctx,false,null);

	}

	/**
	 * 清除当前规则生成的分录数据，同时清除其相关联动分录
	 * @param deleteShare 是否删除共享复制的分录
	 */
	public void clear(boolean deleteShare) {
		doClear(this.ctx,deleteShare,null);
	}

	/**
	 * 清除当前日志下的分录数据
	 * @param jlCode 日志编码
	 */
	public void clear(String jlCode){
		// The code is expanded by dealJlCodeParam exactly as open() names heads, so the code used
		// in open() targets that head's rows.
		String finalJlCode = dealJlCodeParam(jlCode);
		doClear(this.ctx, false,finalJlCode);
	}

	/**
	 * 清除当前日志下的分录数据
	 * @param jlCode 日志编码
	 * @param deletShare 是否删除共享复制的日志
	 */
	public void clear(String jlCode,boolean deletShare){
		String finalJlCode = dealJlCodeParam(jlCode);
		doClear(this.ctx, deletShare,finalJlCode);
	}

	/**
	 * Resolves the audit trail, which must exist, checks the template catalog, then loads or
	 * creates the head named by the expanded code and makes it current. Calling it again with
	 * another code switches later inserts to that head.
	 */
	public void open(String jlCode, String jlName, String atCode, String templateCode,String jlDesc) {
		if (ctx == null) {
			throw new RuntimeException("Journal Object should contain Context(ctx)");
		}
		String tempJLCode = dealJlCodeParam(jlCode);
		this.auditNode = checkAuditTrail(atCode);
		checkAdjCatalog(templateCode);
		getAdjEntryByNumber(tempJLCode, atCode, templateCode, jlName,jlDesc);
	}

	/**
	 * Writes one amount to every combination of target members. The amount is srcDims times
	 * tarFactor, except with custom direction, where the factor only picks the side. Example:
	 * srcDims 100 as Integer with factor -1.0 gives -100.0 without custom direction; with it, the
	 * amount stays 100 and becomes a credit.
	 */
	public void insert(Number srcDims, String tarDims, Double tarFactor,String summary,String groupNumber) {
		checkFactor(tarFactor);

		Boolean isDebit = getDebit(tarFactor);

		BigDecimal src;
		if(isDebit != null){
			src = new BigDecimal(srcDims.toString()); // 自定义借贷方向，不用考虑借贷方向，直接拿源数据借贷
		}else if (srcDims instanceof Integer) {
			src = BigDecimal.valueOf((Integer) srcDims * tarFactor);
		} else if (srcDims instanceof Double) {
			BigDecimal tar = BigDecimal.valueOf((Double) srcDims);
			BigDecimal factor = BigDecimal.valueOf(tarFactor);
			src = tar.multiply(factor);
		} else if (srcDims instanceof BigDecimal) {
			BigDecimal tar = (BigDecimal) srcDims;
			BigDecimal factor = BigDecimal.valueOf(tarFactor);
			src = tar.multiply(factor);
		} else if (srcDims instanceof Long) {
			src = BigDecimal.valueOf((Long) srcDims * tarFactor);
		} else {
			src = new BigDecimal(srcDims.toString());
		}

		List<List<String>> memberList = dealTarDims(tarDims);
		List<List<String>> result = new LinkedList<>();
		this.checkDimSize(memberList);

		// Fills result with each pick of one member per dimension in allDim order; lists of sizes
		// 1, 2 and 3 give 6 combinations, each becoming its own row.
		CartesianUtil.descartes(memberList, result, 0, new ArrayList<String>(10));

		// A blank group is 1; any other value must parse as an integer, or parseInt throws
		// NumberFormatException.
		int gNumber = StringUtils.isEmpty(groupNumber) ? 1 : Integer.parseInt(groupNumber);

		// Keeps the largest group number per head: calls with 3 and then 12 leave 12, whose two
		// digits later turn group 3 into G03.
		this.headId2GroupCount.putIfAbsent(currentid, gNumber);
		this.headId2GroupCount.put(currentid, Integer.max(headId2GroupCount.get(currentid), gNumber));

		// Starts again at 1 on each call; doSubmit later renumbers dseq across all calls for the
		// same head.
		int seq = 1;
		for (List<String> lis : result) {
			cellSets.set(lis.toArray(new String[allDim.size()]), measures, src);
			addEntryRows(lis, src,summary, seq++,String.valueOf(gNumber),isDebit);
		}

	}

	/**
	 * Returns null unless customDC is set, and null tells callers to scale by the factor and let
	 * the account decide the side. With customDC it is true for 1.0 and false otherwise, which
	 * after checkFactor means -1.0.
	 */
	private Boolean getDebit(Double tarFactor) {
		Boolean isDebit = null;
		if(isCustomDC()){
			isDebit = tarFactor.doubleValue() == 1.0; // 1表示生成借方分录，-1表示生成贷方分录
		}
		return isDebit;
	}

	/**
	 * Enforced only with custom direction; otherwise any factor, including 0, passes.
	 */
	private void checkFactor(Double tarFactor) {
		if(customDC && tarFactor.doubleValue()!=1.0 && tarFactor.doubleValue()!=-1.0){
			throw new BizRuleException(ResManager.loadKDString("规则生成自定义借贷方向的分录时，factor参数只能输入1（借方）或-1（贷方）","Journal_8", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * Copies existing cells: srcDims selects source cells, read from OLAP with the scope filling
	 * unnamed dimensions. Each returned row keeps its members except where tarDims names a member
	 * for the same dimension. A null srcDims falls back to the three-argument insert, and a blank
	 * one throws.
	 */
	public void insert(String srcDims, String tarDims, Double tarFactor,String summary,String groupNumber) {
		checkFactor(tarFactor);

		if (null == srcDims) {
			this.insert(tarDims, tarFactor,summary);
			return;
		}
		if (srcDims.trim().length() != 0) {
			Map<String, String> srcMap = dealSrcStr(srcDims);
			Map<String, String> tarMap = dealTarStr(tarDims);

			// Source members take priority over scope members in the query filters.
			Map<String, String> commonMap = getCommonDimensionMap(srcMap);
			String process = commonMap.get(SysDimensionEnum.Process.getNumber());
			String entity = commonMap.get(SysDimensionEnum.Entity.getNumber());
			if (!TransMemberUtil.isSpecialEntity(process)) {

				// Outside special-entity processes, the entity filter is cut to the second
				// underscore-separated part: "P_C" becomes "C" and "A_B_C" becomes "B"; a number
				// without an underscore is kept.
				String[] p_s = entity.split("_");
				if (p_s.length > 1) {
					commonMap.put(SysDimensionEnum.Entity.getNumber(), p_s[1]);
				}

			}

			MDResultSet mdResultSet = getOlapDatas(commonMap);

			// Maps each dimension to its result column so each row can be read back in allDim
			// order.
			Map<String, Integer> allDimIndex = new HashMap<String, Integer>(mapped.size());
			MDResultSetMetaData md = mdResultSet.getMetaData();
			for (String dim : mapped.keySet()) {
				allDimIndex.put(dim, md.getColIndex(dim));
			}
			mdResultSet.beforeFirst();

			int seq = 1;
			Boolean isDebit = getDebit(tarFactor);
			while (mdResultSet.next()) {
				Row row = mdResultSet.getRow();
				List<String> members = new LinkedList<String>();
				for (String dim : this.allDim) {
					String memberNum = row.getValue(allDimIndex.get(dim)).toString();
					if (tarMap.get(dim) != null) {
						members.add(tarMap.get(dim));
					} else {
						members.add(memberNum);
					}

				}
				BigDecimal val = row.getBigDecimal(this.measures);

				// Custom direction keeps the source value as it is; otherwise it is scaled, so 250
				// with factor -1.0 becomes -250.0.
				BigDecimal value;
				if(isDebit != null){
					value = val;
				}else {
					value = val.multiply(BigDecimal.valueOf(tarFactor));
				}

				cellSets.set(members.toArray(new String[members.size()]), measures, value);
				// An empty groupNumber counts as group 1; otherwise it becomes "G"+groupNumber. Unlike
				// the numeric insert, it does not update headId2GroupCount.
				addEntryRows(members, value,summary, seq++,StringUtils.isEmpty(groupNumber) ? "1" : groupNumber,isDebit);
			}
		} else {
			throw new RuntimeException("dimension or member missed!!!");
		}
	}

	/**
	 * Only sets every target combination to null in the CellSet and creates no entry rows, so
	 * submit saves nothing for this call.
	 */
	public void insert(String tarDims, Double tarFactor,String summary) {

		List<List<String>> memberList = dealTarDims(tarDims);
		List<List<String>> result = new LinkedList<>();
		this.checkDimSize(memberList);
		CartesianUtil.descartes(memberList, result, 0, new ArrayList<String>(10));
		for (List<String> lis : result) {
			cellSets.set(lis.toArray(new String[allDim.size()]), measures, null);
		}

	}

	/**
	 * 保存生成的分录并同步；开启自动联动时一并生成联动分录
	 */
	public void submit() {
		this.doSubmit();
	}


	/**
	 * Only heads that were opened and got at least one row are kept; other entries of newHeads and
	 * updateHeads are dropped from the save lists. For kept heads the common and spread member
	 * entries are rebuilt, dseq is renumbered per head and group numbers are padded. Heads, rows
	 * and the sync run only when a kept head exists.
	 */
	public void doSubmit() {
		List<Long> pks = new ArrayList<Long>(10);
		List<DynamicObject> newHeadList = new ArrayList<>(newHeads.values());
		List<DynamicObject> updateHeadList = new ArrayList<>(updateHeads.values());
		if (!insertHead.isEmpty() && !entryRows.isEmpty()) {
			for (String headid : insertHead) {
				if (headId2EntryCount.get(headid) != null) {
					pks.add(Long.valueOf(headid));
				}
			}
			// Head ids are compared as Long values parsed from the currentid strings recorded per
			// head.
			newHeadList.removeIf(head -> !pks.contains(head.getLong("id")));
			updateHeadList.removeIf(head -> !pks.contains(head.getLong("id")));

			List<DynamicObject> allHead = new ArrayList<>();
			allHead.addAll(newHeadList);
			allHead.addAll(updateHeadList);

			for(DynamicObject head : allHead){
				DynamicObjectCollection commembentry = head.getDynamicObjectCollection("commembentry");
				this.insertCommonEntry(commembentry);
				DynamicObjectCollection spreadmembentry = head.getDynamicObjectCollection("spreadmembentry");
				this.insertSpreadMemEntry(spreadmembentry);
			}
		}

		Map<String, NumberFormat> map = new HashMap<>();
		Map<String, Integer> countMap = new HashMap<>();
		Map<String, NumberFormat> groupMap = new HashMap<>();
		// Minimum width is the digit length of the row count: a head with 12 rows numbers them 01
		// to 12, while one with 9 rows gets 1 to 9.
		headId2EntryCount.forEach((k, v) -> {
			NumberFormat numberFormat = NumberFormat.getNumberInstance();
			numberFormat.setMinimumIntegerDigits(String.valueOf(v).length());
			numberFormat.setGroupingUsed(false);
			map.put(k, numberFormat);
			countMap.put(k, 0);
		});
		headId2GroupCount.forEach((k, v) -> {
			NumberFormat numberFormat = NumberFormat.getNumberInstance();
			numberFormat.setMinimumIntegerDigits(String.valueOf(v).length());
			numberFormat.setGroupingUsed(false);
			groupMap.put(k, numberFormat);
		});
		// Numbering follows entryRows order, which is the order rows were added across all insert
		// calls.
		for (DynamicObject dyna : entryRows) {
			String adjust = dyna.getString("adjust");
			if (map.containsKey(adjust)) {
				int number = countMap.get(adjust) + 1;
				dyna.set("dseq", map.get(adjust).format(number));
				countMap.put(adjust, number);
			}

			if (groupMap.containsKey(adjust)) {
				String groupnum = dyna.getString("groupnum");
				// Parses the digits after G and pads them to the head's group width, so G3 becomes
				// G03 when that head's largest group is 12.
				if (groupnum.startsWith("G")) {
					int number = Integer.parseInt(groupnum.substring(1));
					dyna.set("groupnum", "G" + groupMap.get(adjust).format(number));
				}

			}
		}
		if (!pks.isEmpty()) {

			// 多调整避免出现重复分录行次，在保存前进行分录排序
			AdjustConvertUtil.setAdjustDataShowSeqByMoreAdjust(entryRows,AdjustDataSortRuleEnum.GROUPSEQ_SORT);

			// 保存头
			if (!newHeadList.isEmpty()){
				SaveServiceHelper.save(newHeadList.toArray(new DynamicObject[0]));
			}
			if(!updateHeadList.isEmpty()){
				SaveServiceHelper.save(updateHeadList.toArray(new DynamicObject[0]));
			}
			// 保存行
			SaveServiceHelper.save(entryRows.toArray(new DynamicObject[entryRows.size()]));
			// 提交期间标记忽略自动清除
			ThreadCache.put("ignoreClear", true);
			// Ids of linkage heads built for the saved heads join the synced ids; zero ids are
			// filtered out.
			if (isAutoLink()) {
				Collection<Long> values = LinkageMappingService.newObject(pks, EntrySourceEnum.MANUALLINKAGECREATE).buildAutoElimLinkage()
						.getSourceId2LinkageIdMap().values().stream().filter(e -> e.longValue() != 0).collect(Collectors.toList());
				pks.addAll(values);
			}

			// Syncs the saved heads and any linkage heads to the multidimensional data while the
			// ignoreClear flag is in the thread cache.
			AdjustmentServiceHelper.sycToMDD(new OperationResult(), pks, true, AdjustTypeEnum.ADJUST, false);
			// 使用完毕后移除忽略自动清除的线程缓存
			ThreadCache.remove("ignoreClear");
		}
	}

	/**
	 * The scope's process number must be one of the model's rule-enabled adjustment processes, or
	 * a localized error stops construction.
	 */
	private void checkProcess() {
		this.process = getAdjProcess();
		String processNumber = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2;
		if (processNumber == null || !this.process.contains(processNumber)) {
			throw new RuntimeException(ResManager.loadKDString("非调整过程下，不能通过规则生成分录","Journal_0", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * Reads from cache the model's process members with datasource 2 and isbizrule true and
	 * returns their numbers.
	 */
	private Set<String> getAdjProcess() {
		QFBuilder range = new QFBuilder("model", "=", modelId);
		range.and("datasource", "=", "2");
		range.and("isbizrule","=", Boolean.valueOf(true));// 仅仅只需要可以使用规则的调整过程
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_processmembertree", "number", range.toArray());
		return map.values().stream().map(value -> value.getString("number")).collect(Collectors.toSet());
	}

	/**
	 * Looks for the head first among saved heads of that number in the model, then among heads
	 * built earlier in this object, and otherwise builds a new head with a fresh id. A found head
	 * goes into updateHeads and a new one into newHeads. Either way initHeadDynamic2 overwrites
	 * its scope, status and type fields.
	 */
	private void getAdjEntryByNumber(String tempJLCode, String atCode, String templateCode, String jlName,String jlDesc) {
		QFBuilder range = new QFBuilder("number", "=", tempJLCode);
		range.and("model.number", "=", ctx.getOutline().getModelNum());
		DynamicObject dyn = BusinessDataServiceHelper.loadSingle("bcm_rptadjust", "id,name,number,model,scenario,year,period,process,"
						+ "audittrail,status,creator,createtime,modifier,modifytime,journaltype,balancetype,sourcetype,entity,bussnesstype,updatecycle,belongorg,inputmode,"
						+ "commembentry,commembentry.comdimension,commembentry.commembid,commembentry.seq,commembentry.comentitysign,"
						+ "spreadmembentry,spreadmembentry.spreaddimension,spreadmembentry.spreadmembid,spreadmembentry.seq,spreadmembentry.spreadentitysign,"
						+ "templatecatalog,description,checkrecord,entrysource,linkagelinksource,linkcreatetype,multiplecurrency",
				range.toArray());
		if (dyn == null) {
			// Not yet saved: reuse a head built by an earlier open() with the same code so both
			// calls share one head.
			dyn = newHeads.get(tempJLCode) == null ? updateHeads.get(tempJLCode) : newHeads.get(tempJLCode);
		}
		if (dyn == null) {
			dyn = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
			initHeadDynamic1(dyn, tempJLCode);
			newHeads.put(tempJLCode, dyn);

		} else {
			updateHeads.put(tempJLCode, dyn);
		}
		this.initHeadDynamic2(dyn, tempJLCode, atCode, templateCode, jlName, jlDesc);
		this.currentid = dyn.getString("id");
		this.auditnumber = atCode;
	}

	/**
	 * Sets only identity and creation fields, and runs only for heads built here.
	 */
	private void initHeadDynamic1(DynamicObject dyn, String number) {
		dyn.set("id", GlobalIdUtil.genGlobalLongId());
		dyn.set("model", modelId);
		dyn.set("number", number);

		dyn.set("creator", Long.valueOf(RequestContext.get().getUserId()));
		dyn.set("createtime", TimeServiceHelper.now());
	}

	/**
	 * Runs on every open(), so a reopened saved head has these fields replaced. Entry source 0 set
	 * here is what doClear reads to tell generated heads from shared copies.
	 */
	private void initHeadDynamic2(DynamicObject dyn, String number, String audNumber, String templateCode, String jlName, String jlDesc) {
		dyn.set("name", jlName);
		dyn.set("scenario", ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1);
		dyn.set("year", ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1);
		dyn.set("period", ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1);
		dyn.set("status", RptAdjustStatusEnum.AUDIT.status());
		dyn.set("audittrail", this.checkAuditTrail(audNumber).getId());
		dyn.set("process", ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2);
		dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
		dyn.set("modifytime", TimeServiceHelper.now());

		// An unset journalType of 0 is stored as 1.
		dyn.set("journaltype", journalType == 0 ? 1 : journalType);
		dyn.set("balancetype", 2);
		// Entity and belongorg both take the id from getEntryId, which can be the parent of the
		// scope entity.
		Long entryId = this.getEntryId(ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()));
		dyn.set("entity", entryId);

		dyn.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2));

		dyn.set("updatecycle", "REQUIRED");
		dyn.set("belongorg", entryId);
		dyn.set("inputmode", "summoney");


		dyn.set("templatecatalog", this.checkAdjCatalog(templateCode).getPkValue());

		dyn.set("description", jlDesc);
		dyn.set("checkrecord", 0);
		dyn.set("linkcreatetype", isAutoLink() ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus() : AdjustLinkCreateEnum.COMMONADJUST.getStatus());
		dyn.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());// 源类型
		dyn.set("entrysource", "0");// 分录来源
		dyn.set("multiplecurrency", "0");
	}

	/**
	 * An empty code falls back to the catalog numbered root; an unknown number throws.
	 */
	private DynamicObject checkAdjCatalog(String templateCode) {
		if (StringUtils.isEmpty(templateCode))
			templateCode = "root";
		QFBuilder range = new QFBuilder("number", "=", templateCode);
		range.and("model.number", "=", ctx.getOutline().getModelNum());
		DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_templatecatalog", range.toArray());
		if (dyn == null) {
			throw new RuntimeException("AdjCatalog number is error!!!");
		}
		return dyn;
	}

	/**
	 * Looks the number up in the model's audit trail dimension and throws a wrapped script error
	 * when the node is null or has id -1. addEntryRows calls it for every row as well.
	 */
	private IDNumberTreeNode checkAuditTrail(String atCode) {
		String modelNum = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.AUDITTRIAL.getNumber(), atCode);
		if (node == null || node.getId() == -1) {
			throw new WrappedException(new ScriptAnalyzeException(
					String.format(ResManager.loadKDString("不存在编码为%s的审计线索，请检查后重试","Journal_2", "fi-bcm-business", new Object[0]), atCode)));
		}
		return node;
	}

	/**
	 * Expands a short code into the head number R_JL_process_entity_yearperiod_code for the listed
	 * processes and returns it unchanged for any other. The year keeps characters from index 2 and
	 * the period from index 3: process RAdj, entity E1, year abcd, period wxyz and code J1 give
	 * R_JL_RAdj_E1_cdz_J1. The CCADJ, EJE, CADJ and ADJ processes and children of EJE also bring
	 * in the parent entity.
	 */
	private String dealJlCodeParam(String jlCode) {
		String result = jlCode;
		Set<String> curProcess = new HashSet<String>(Arrays.asList("RAdj", "ERAdj", "DEJE", "DADJ"));// 直接使用当前实体的调整过程
		Set<String> parProcess = new HashSet<String>(Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ"));// 需结合父实体编码的调整过程
		Pair<Long, String> process = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber());
		Pair<Long, String> entity = ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber());
		String year = ctx.getScopeItems().get(PresetConstant.FY_DIM).p2;
		String period = ctx.getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
		IDNumberTreeNode processNode = MemberReader.findProcessMemberById(this.ctx.getOutline().getModelNum(), process.p1);
		if (process == null) {
			throw new RuntimeException("Dimension Process is missing");// 应该不会出现
		}
		String processNum = process.p2;
		if (curProcess.contains(processNum)) {
			result = String.format("R_JL_%s_%s_%s%s_%s", process.p2, entity.p2, year.substring(2), period.substring(3), jlCode);
		} else if (parProcess.contains(processNum)
				|| (processNode.getParent() != IDNumberTreeNode.NotFoundTreeNode && "EJE".equals(processNode.getParent().getNumber()))) {
			String parentEntity = this.queryMemberParentNumber(entity.p1);
			// An entity number that starts with the parent number is used alone; parent P with
			// entity P_C gives P_C, while entity C gives P_C as well.
			if (entity.p2.startsWith(parentEntity)) {
				result = String.format("R_JL_%s_%s_%s%s_%s", process.p2, entity.p2, year.substring(2), period.substring(3), jlCode);
			} else {
				result = String.format("R_JL_%s_%s_%s%s_%s", process.p2, parentEntity + "_" + entity.p2, year.substring(2), period.substring(3),
						jlCode);
			}

		}
		return result;
	}

	/**
	 * Loads the entity member by id from cache and returns its parent's number.
	 */
	private String queryMemberParentNumber(Long p1) {
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(new Long[] { p1 }, "bcm_entitymembertree");
		return map.get(p1).getDynamicObject("parent").getString("number");
	}

	/**
	 * Reads the parent id from the member cache; returns 0 when the node or its parent is null.
	 */
	private Long queryMemberParentId(Long p1) {
		IDNumberTreeNode node = MemberReader.findMemberById(modelId, "bcm_entitymembertree", p1);
		if (node != null && node.getParent() != null) {
			return node.getParent().getId();
		}
		return (long) 0;
	}

	/**
	 * 调整过程为CCADJ、EJE、CADJ、ADJ或EJE的下级时取父实体，否则取原实体
	 * @return entryId
	 */
	private Long getEntryId(Pair<Long, String> processPair) {
		// Callers pass the scope entity pair; the process used for the test is read from the scope
		// itself.
		Long entryId = (long) 0;
		Pair<Long, String> processDim = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber());
		IDNumberTreeNode processNode = MemberReader.findProcessMemberById(this.ctx.getOutline().getModelNum(), processDim.p1);
		if (process2.contains(processDim.p2)
				|| (processNode.getParent() != IDNumberTreeNode.NotFoundTreeNode && "EJE".equals(processNode.getParent().getNumber()))) {
			entryId = queryMemberParentId(processPair.p1);
		} else {
			entryId = processPair.p1;
		}
		return entryId;
	}

	/**
	 * Builds one member list per dimension in allDim order for the cartesian expansion. A
	 * dimension takes its scope member first, then the member named in tarDims. Next come the
	 * runtime filter values for dimensions outside the scope items, then the audit number for the
	 * audit trail dimension, and last all its leaf members. A free dimension with three leaves
	 * triples the number of combinations.
	 */
	private List<List<String>> dealTarDims(String tarDims) {
		List<List<String>> memberList = new ArrayList<List<String>>(10);
		Map<String, String> memberMap = dealTarStr(tarDims);
		Map<String, List<String>> notCommScopeInfo = new HashMap<String, List<String>>(16);
		ctx.getRuntimeScope(null).getFilters().forEach(d -> {
			if (!ctx.getScopeItems().containsKey(d.getName())) {
				notCommScopeInfo.put(d.getName(), d.getValues());
			}
		});
		allDim.forEach(dim -> {
			if (ctx.getScopeItems().containsKey(dim)) {
				memberList.add(new ArrayList<String>(Collections.singletonList(ctx.getScopeItems().get(dim).p2)));
			} else if (memberMap.containsKey(dim)) {
				memberList.add(new ArrayList<String>(Collections.singletonList(memberMap.get(dim))));
			} else {
				if (notCommScopeInfo.containsKey(dim)) {
					memberList.add(new ArrayList<String>(notCommScopeInfo.get(dim)));
				}else if (SysDimensionEnum.AuditTrail.getNumber().equals(dim) && StringUtils.isNotEmpty(auditnumber)) {
					memberList.add(new ArrayList<String>(Collections.singletonList(auditnumber)));
				} else {
					List<String> members = getBaseMember(dim);
					memberList.add(members);
				}

			}
		});
		return memberList;
	}

	/**
	 * Returns the numbers of the dimension's leaf nodes from the member cache.
	 */
	private List<String> getBaseMember(String dim) {
		String modelNum = MemberReader.findModelNumberById(modelId);
		Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dim, modelNum);
		List<String> numList = new ArrayList<String>(nodes.size());
		for (IDNumberTreeNode node : nodes) {
			if (node.isLeaf()) {
				numList.add(node.getNumber());
			}
		}
		return numList;
	}

	/**
	 * Queries leaf member numbers from the database: system dimensions use their own member tree
	 * entity, others the user-defined tree, filtered by model, leaf flag and dimension id.
	 */
	private Set<String> getBaseMemberSet(String dim) {
		SysDimensionEnum sysEnum = SysDimensionEnum.getEnumByNumber(dim);
		String entity = sysEnum == null ? "bcm_userdefinedmembertree" : sysEnum.getMemberTreemodel();
		QFBuilder range = new QFBuilder("model", "=", modelId);
		range.and("isleaf", "=", Boolean.valueOf(true));
		range.and("dimension", "=", mapped.get(dim));
		return QueryServiceHelper.query(entity, "number", range.toArray()).stream().map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
	}

	/**
	 * Parses comma-separated dim@member items into a dimension-to-member map, where a later item
	 * for the same dimension wins. Full dimension numbers are checked first and may not be scope
	 * dimensions. Otherwise a short number is translated, so with short number s for dimension D,
	 * "s@m" yields D to m. Items without @ and unknown dimensions throw.
	 */
	private Map<String, String> dealTarStr(String tarDims) {
		Map<String, String> memberMap = new HashMap<String, String>(16);
		String[] splits = tarDims.split(",");
		for (String split : splits) {
			if (!split.contains("@")) {
				throw new WrappedException(new RuntimeException(
						String.format(ResManager.loadKDString("%1$s维度成员格式不符合格式XX@XX，请检查后重试","Journal_6", "fi-bcm-business", new Object[0]), split)));
			} else {
				String[] temps = split.split("@");
				String dim = temps[0];
				String mem = temps[1];
				if (mapped.containsKey(dim)) {
					if (ctx.getScopeItems().containsKey(dim)) {
						throw new WrappedException(new RuntimeException(
								String.format(ResManager.loadKDString("目标维度不能包含范围中的维度%1$s，请检查后重试","Journal_5", "fi-bcm-business", new Object[0]), dim)));
					} else {
						memberMap.put(dim, mem);
					}
				} else {
					if (shortNumberMap.containsKey(dim)) {
						memberMap.put(shortNumberMap.get(dim), mem);
					} else {
						throw new WrappedException(new RuntimeException(
								String.format(ResManager.loadKDString("%1$s维度不存在，请检查后重试","Journal_4", "fi-bcm-business", new Object[0]), dim)));
					}
				}
			}
		}
		return memberMap;
	}

	/**
	 * Same parsing as dealTarStr, but scope dimensions are allowed, so a source member here
	 * overrides the scope member in getCommonDimensionMap.
	 */
	private Map<String, String> dealSrcStr(String srcDims) {
		Map<String, String> memberMap = new HashMap<String, String>(16);
		String[] splits = srcDims.split(",");
		for (String split : splits) {
			if (!split.contains("@")) {
				throw new WrappedException(new RuntimeException(
						String.format(ResManager.loadKDString("%1$s维度成员格式不符合格式XX@XX，请检查后重试","Journal_6", "fi-bcm-business", new Object[0]), split)));
			} else {
				String[] temps = split.split("@");
				String dim = temps[0];
				String mem = temps[1];
				if (mapped.containsKey(dim)) {
					memberMap.put(dim, mem);
				} else {
					if (shortNumberMap.containsKey(dim)) {
						memberMap.put(shortNumberMap.get(dim), mem);
					} else {
						throw new WrappedException(new RuntimeException(
								String.format(ResManager.loadKDString("%1$s维度不存在，请检查后重试","Journal_4", "fi-bcm-business", new Object[0]), dim)));
					}
				}
			}
		}
		return memberMap;
	}

	/**
	 * Each dimension takes its source member if given, else its scope member; any other dimension
	 * gets no filter in the source query.
	 */
	private Map<String, String> getCommonDimensionMap(Map<String, String> srcMap) {
		Map<String, String> map = new HashMap<String, String>(16);
		allDim.forEach(dim -> {
			if (srcMap.get(dim) != null) {
				map.put(dim, srcMap.get(dim));
			} else if (ctx.getScopeItems().containsKey(dim)) {
				map.put(dim, ctx.getScopeItems().get(dim).p2);
			}
		});
		return map;
	}

	/**
	 * Turns one member combination into an unsaved row for the current head, after rounding the
	 * value through the context. With custom direction the flag picks debit or credit. Otherwise
	 * an account direction of 1 puts values of zero or more on debit and negatives on credit, 2
	 * does the reverse, both as absolute values, and any other direction adds no row. Example: -50
	 * on a direction 2 account is a 50 debit, and summoney keeps -50.
	 */
	private void addEntryRows(List<String> members, BigDecimal value,String summary, int seq,String groupNumber,Boolean isDebit) {
		value = (BigDecimal) ctx.executeRound(value);

		MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
		DynamicObject entry = new DynamicObject(entityType, null);

		// Provisional value, zero-padded only below 10; doSubmit replaces it for each head it
		// counts.
		entry.set("dseq", seq < 10 ? "0" + seq : seq);
		entry.set("adjust", this.currentid);

		entry.set("model", modelId);
		entry.set("scenario", ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1);
		entry.set("year", ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1);
		entry.set("period", ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1);
		entry.set("process", ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p1);
		entry.set("audittrail", this.checkAuditTrail(this.auditnumber).getId());

		entry.set("entity", ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p1);
		entry.set("mycompany", this.getMemId(members,SysDimensionEnum.MyCompany));
		entry.set("internalcompany", this.getMemId(members,SysDimensionEnum.InternalCompany));
		// Holds the head entity from getEntryId, while entity above keeps the scope entity.
		entry.set("merge", this.getEntryId(ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber())));
		Long accountId = this.getMemId(members,SysDimensionEnum.Account);

		DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bcm_accountmembertree", "drcrdirect");

		if(isDebit != null){
			if(isDebit){
				entry.set("debit", value);
			}else{
				entry.set("credit", value);
			}
		}else {
			// 根据科目方向设置
			BigDecimal journalValue = value.abs();// 去掉负号

			if( "1".equals(account.getString("drcrdirect"))){

				if (value.compareTo(BigDecimal.ZERO) >= 0) {
					entry.set("debit", journalValue);
				} else {
					entry.set("credit", journalValue);
				}

			}else if("2".equals(account.getString("drcrdirect"))){
				if(value.compareTo(BigDecimal.ZERO) < 0){
					entry.set("debit", journalValue);
				}else{
					entry.set("credit", journalValue);
				}
			}else {
				return;
			}
		}

		entry.set("summoney", value);
		entry.set("account", accountId);
		entry.set("changetype", this.getMemId(members,SysDimensionEnum.ChangeType));
		entry.set("multigaap", this.getMemId(members,SysDimensionEnum.MultiGAAP));
		entry.set("datasort", this.getMemId(members,SysDimensionEnum.DataSort));

		entry.set("currency", ctx.getScopeItems().get(PresetConstant.CURRENCY_DIM).p1);

		// dim1 to dim6 map the preset field names through fieldMapped to a custom dimension, take
		// that dimension's member from the combination and resolve its id; a field with no
		// dimension stores 0.
		entry.set("dim1", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0)) == null ? 0 : this.queryDimensionMemberByNumber(
				fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0)), members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0))))));
		entry.set("dim2", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1)) == null ? 0 : this.queryDimensionMemberByNumber(
				fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1)), members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1))))));
		entry.set("dim3", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2)) == null ? 0 : this.queryDimensionMemberByNumber(
				fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2)), members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2))))));
		entry.set("dim4", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3)) == null ? 0 : this.queryDimensionMemberByNumber(
				fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3)), members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3))))));
		entry.set("dim5", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4)) == null ? 0 : this.queryDimensionMemberByNumber(
				fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4)), members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4))))));
		entry.set("dim6", fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5)) == null ? 0 : this.queryDimensionMemberByNumber(
				fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5)), members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5))))));

		// Stored as G plus the group number; doSubmit may pad the digits.
		entry.set("groupnum","G" + groupNumber);
		entry.set("entrysource",8);
		// An empty summary falls back to the localized default description.
		entry.set("description",summary.length() > 0 ? summary : ResManager.loadKDString("业务规则分录","Journal_1", "fi-bcm-business", new Object[0]));

		entry.set("differ",Double.valueOf(0));
		entry.set("isdefaultcurrency","1");
		entry.set("linksource",0);

		entryRows.add(entry);

		// Registers the current head and counts its row; doSubmit saves only heads counted here.
		insertHead.add(currentid);
		headId2EntryCount.putIfAbsent(currentid, 0);
		headId2EntryCount.put(currentid, headId2EntryCount.get(currentid) + 1);

	}

	/**
	 * Returns 0 when the model lacks the dimension, otherwise the id of the member at that
	 * dimension's position in the combination; an unknown member throws.
	 */
	private Long getMemId(List<String> members, SysDimensionEnum sysDimensionEnum) {
		if(allDim.indexOf(sysDimensionEnum.getNumber()) < 0){
			return 0L;
		}
		return this.queryDimensionMemberByNumber(sysDimensionEnum.getNumber(), members.get(allDim.indexOf(sysDimensionEnum.getNumber())));
	}

	/**
	 * Resolves a member id from dimension and member numbers through the member cache, throwing a
	 * wrapped script error naming both when not found.
	 */
	public Long queryDimensionMemberByNumber(String dimNumber, String dimMemNumber) {
		String modelNum = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber, dimMemNumber);
		if (node == null || node.getId() == -1) {
			throw new WrappedException(new ScriptAnalyzeException(
					String.format(ResManager.loadKDString("%1$s维度不存在编码为%2$s的成员，请检查后重试","Journal_3", "fi-bcm-business", new Object[0]), dimNumber, dimMemNumber)));
		}
		return node.getId();
	}


	/**
	 * Rebuilds the head's spread dimension rows with no member ids. Entity, account and internal
	 * company come first, with change type, my company, rule and data sort in their places when
	 * the model has them. Then every other dimension from the short-number map follows, except the
	 * common ones and those already added, with seq counting from 0 in that order.
	 */
	private void insertSpreadMemEntry(DynamicObjectCollection spreadmembentry) {
		spreadmembentry.clear();
		DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();

		List<String> commonDims = Arrays.asList(PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM,
				PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM, PresetConstant.AUDITTRIAL_DIM);
		List<String> spreadDefaultDimNumSet = new ArrayList<>(10);
		spreadDefaultDimNumSet.add(PresetConstant.ENTITY_DIM);
		spreadDefaultDimNumSet.add(PresetConstant.ACCOUNT_DIM);
		if(MemberReader.isExistChangeTypeDimension(modelId)){
			spreadDefaultDimNumSet.add(PresetConstant.CHANGETYPE_DIM);
		}
		if(allDim.contains(PresetConstant.MYCOMPANY_DIM)){
			spreadDefaultDimNumSet.add(PresetConstant.MYCOMPANY_DIM);
		}
		spreadDefaultDimNumSet.add(PresetConstant.INTERNALCOMPANY_DIM);
		if(allDim.contains(PresetConstant.RULE_DIM)){
			spreadDefaultDimNumSet.add(PresetConstant.RULE_DIM);
		}
		if(allDim.contains(PresetConstant.DATASORT_DIM)){
			spreadDefaultDimNumSet.add(PresetConstant.DATASORT_DIM);
		}


		int seqspread = 0;

		// 循环进行默认维度的添加
		for (String dim : spreadDefaultDimNumSet) {
			spreadmembentry.add(getSpreadDimDynamicObject(typespread, mapped.get(dim), null, dimnumToFormMapper.get(dim), seqspread++));
		}

		Map<String, String> dimMap = MemberReader.getDimensionShortNumber2NumberMap(ctx.getOutline().getModelNum());

		// 循环进行自定义维度的添加
		for (String dim : dimMap.values()) {
			if (!commonDims.contains(dim) && !spreadDefaultDimNumSet.contains(dim)) {
				spreadmembentry.add(getSpreadDimDynamicObject(typespread, mapped.get(dim), null, dimnumToFormMapper.get(dim), seqspread++));
			}
		}

	}

	/**
	 * Both callers pass a null memId, so every spread row is stored without a member.
	 */
	private DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimId, Long memId, String spreadentitysign, int seq) {
		DynamicObject dynaObj = new DynamicObject(objType);
		dynaObj.set("spreaddimension", dimId);
		dynaObj.set("spreadmembid", memId);
		dynaObj.set("spreadentitysign", spreadentitysign);
		dynaObj.set("seq", seq);
		return dynaObj;
	}

	/**
	 * Rebuilds the head's fixed dimension rows from the scope members of scenario, year, period,
	 * process and currency as seq 0 to 4. When the model has an audit trail dimension, auditNode's
	 * member is added as seq 5.
	 */
	private void insertCommonEntry(DynamicObjectCollection commembentry) {
		commembentry.clear();

		DynamicObjectType type = commembentry.getDynamicObjectType();

		int seq = 0;
		commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.SCENE_DIM),
				ctx.getScopeItems().get(PresetConstant.SCENE_DIM).p1, dimnumToFormMapper.get(PresetConstant.SCENE_DIM), seq++));
		commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.FY_DIM),
				ctx.getScopeItems().get(PresetConstant.FY_DIM).p1, dimnumToFormMapper.get(PresetConstant.FY_DIM), seq++));
		commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.PERIOD_DIM),
				ctx.getScopeItems().get(PresetConstant.PERIOD_DIM).p1, dimnumToFormMapper.get(PresetConstant.PERIOD_DIM), seq++));
		commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.PROCESS_DIM),
				ctx.getScopeItems().get(PresetConstant.PROCESS_DIM).p1,dimnumToFormMapper.get(PresetConstant.PROCESS_DIM), seq++));
		commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.CURRENCY_DIM),
				ctx.getScopeItems().get(PresetConstant.CURRENCY_DIM).p1, dimnumToFormMapper.get(PresetConstant.CURRENCY_DIM), seq++));

		if (MemberReader.isExistAuditTrailDimension(modelId)) {
			commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.AUDITTRIAL_DIM),
					this.auditNode.getId(), dimnumToFormMapper.get(PresetConstant.AUDITTRIAL_DIM), seq++));
		}

	}


	/**
	 * Per dimension in dseq order, the column name that getSelector joins: the lower-cased number
	 * for system dimensions, the mapped field for others.
	 */
	private List<String> fields = new ArrayList<String>(10);

	/**
	 * One query of the model's dimensions ordered by dseq fills every lookup map, and that order
	 * becomes allDim, fixing member positions in each combination and in the CellSet. Short
	 * numbers map one way to numbers, while field names of non-system dimensions are entered both
	 * ways.
	 */
	private void getAllDimNumberIdMapped() {
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension,memberform",
				new QFBuilder().add("model", "=", modelId).toArray(), "dseq");
		dims.forEach(dim -> {
			this.mapped.put(dim.getString("number"), dim.getLong("id"));
			this.allDim.add(dim.getString("number"));
			shortNumberMap.put(dim.getString("shortnumber"), dim.getString("number"));
			if (!dim.getBoolean("issysdimension")) {
				this.fieldMapped.put(dim.getString("fieldmapped"), dim.getString("number"));
				this.fieldMapped.put(dim.getString("number"), dim.getString("fieldmapped"));
			}
			this.fields.add(dim.getBoolean("issysdimension") ? dim.getString("number").toLowerCase(Locale.ENGLISH) : dim.getString("fieldmapped"));
			dimnumToFormMapper.put(dim.getString("number"), dim.getString("memberform"));
		});

	}

	/**
	 * Builds one common-entry row binding the dimension id to the member id.
	 */
	private DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimId, Long memId,
			String comentitysign, int seq) {
		DynamicObject dynaObj = new DynamicObject(objType);
		dynaObj.set("comdimension", dimId);
		dynaObj.set("commembid", memId);
		dynaObj.set("comentitysign", comentitysign);
		dynaObj.set("seq", seq);
		return dynaObj;
	}

	/**
	 * Adds one filter per map entry, selects every dimension plus the money measure, leaves out
	 * null cells and keeps dynamic data.
	 */
	private MDResultSet getOlapDatas(Map<String, String> dimensionMap) {

		SQLBuilder sqlBuilder = new SQLBuilder(ctx.getOutline().getModelNum());
		dimensionMap.forEach((k, v) -> {
			sqlBuilder.addFilter(k, v);
		});

		sqlBuilder.addSelectField(allDim.toArray(new String[allDim.size()]));
		sqlBuilder.addMeasures(measures);

		sqlBuilder.setIncludeNull(false);
		sqlBuilder.setExcludeDynaData(false);
		return OlapServiceHelper.queryData(sqlBuilder);
	}

	/**
	 * @param memberList insert操作计算得到的维度成员列表
	 */
	private void checkDimSize(List<List<String>> memberList) {
		// Multiplies the list sizes to count combinations and rejects more than 500000: sizes 100,
		// 50 and 200 give 1000000 and throw, while 100, 50 and 100 give exactly 500000 and pass.
		if(memberList.stream().mapToLong(List::size).reduce(1L,(a,b) -> a * b) > 500000){
			throw new KDBizException(ResManager.loadKDString("insert操作涉及的维度组合范围太大，请缩减范围后重试！","Journal_7", "fi-bcm-business", new Object[0]));
		}
	}

}
