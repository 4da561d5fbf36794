/*
 * Serves the merge-control page and its actions. For an organization subtree it builds display
 * rows by joining merge status, the latest flow record, reconciliation-check results, non-merge
 * markers and scenario versioning for each org. It launches calculation, conversion, contribution
 * and one-key merge runs: it builds an ExecuteContext, saves a bcm_mergeprogressentity record
 * whose id goes into the context, then hands the context to a dispatcher. Archive, check-complete,
 * versioning and flow-stage actions are delegated to executor classes over an McContext.
 * Permission helpers decide whether the current user may act on a flow step, and the reminder
 * methods notify users of subordinate orgs whose flow or task is not finished.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.dispatch.CslServiceDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McCalculateDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McContributionDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McConvertDispatcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.check.CheckCancelCompleteExecutor;
import kd.fi.bcm.business.mergecontrol.check.CheckCompleteExecutor;
import kd.fi.bcm.business.mergecontrol.flow.FlowOpService;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper;
import kd.fi.bcm.business.mergecontrol.flow.MergeArchiveExecutor;
import kd.fi.bcm.business.mergecontrol.flow.MergeCancelArchiveExecutor;
import kd.fi.bcm.business.mergecontrol.versioned.DataCancelVersionedExecutor;
import kd.fi.bcm.business.mergecontrol.versioned.DataVersionedExecutor;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.util.MessageServiceUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 合并控制业务服务类
 */
public class MergeControlService {

	private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(MergeControlService.class);

	private MergeControlService() {
	}


	/**
	 * Each call returns a new instance, so callers share no per-instance state; the only instance
	 * field is the status service below.
	 */
	public static MergeControlService getInstance() {
		return new MergeControlService();
	}

	/**
	 * Holds the status service used for every batch read of merge data (ec/pc data plus McStatus)
	 * in this class.
	 */
	private final MergeStatusService mcService = MergeStatusService.getInstance();


	/**
	 * 查询合并控制实体
	 *
	 * @param fixedItem      公共参数
	 * @param pid            父组织id
	 * @param entityType     实体类型
	 * @param pageItem       当前页面标识
	 * @param isContainSelf  是否包含自己
	 * @param processType    流程类型
	 */
	public DynamicObjectCollection queryMergeControlEntity(FixedItem fixedItem, Long pid, EntryType entityType, String pageItem, boolean isContainSelf, String processType) {

		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long yearId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		String modelNum = fixedItem.getModelNum();

		// getOrgTree has already dropped orgs the user may not see and orgs outside the period's
		// merge structure, so every later lookup is keyed by the surviving ids and numbers.
		DynamicObjectCollection orgTree = getOrgTree(fixedItem, pid, pageItem, isContainSelf);
		DynamicObjectCollection result = new DynamicObjectCollection();
		Set<Long> memberIds = new HashSet<>();
		List<String> memberNumbers = new ArrayList<>();

		orgTree.forEach(o -> {
			memberIds.add(o.getLong("id"));
			memberNumbers.add(o.getString("number"));
		});
		// One batched read gives each org its ec data, pc data and McStatus; the row loop below
		// reads this map for every org in the tree.
		Map<Long, MergeData> mcDataMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, memberIds);
		//获取存在未审批的调整
		Set<String> unAuditOrSet = AdjustmentServiceHelper.collectUnAuditAdjust(modelId, scenarioId, yearId, periodId, orgTree);
		//所有合并数据来源
		Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(modelId, scenarioId, yearId, periodId);
		//非合并标识
		Set<String> nonMergeSet = getNonMerge(modelId, scenarioId, yearId, periodId, memberNumbers);
		//获取所有组织的勾稽规则检查完成结果
		Map<Long, Pair<String, String>> chkResult = new HashMap<>(16);

		// If the check-result lookup throws, the error is logged and chkError makes every row's
		// chkstatus blank, so the page still loads instead of failing.
		boolean chkError = false;
		try {
			chkResult = getChkCheckResult(modelId, scenarioId, yearId, periodId, memberIds, processType);
		} catch (Exception e) {
			chkError = true;
			logger.error(e);
		}
		// Only orgs that already have ec data contribute ids; their flow tasks are stored against
		// that ec data id as bizid.
		Set<Long> ecDataIdSet = new HashSet<>(mcDataMap.size());
		//收集所有合并数据id
		for (MergeData mergeData : mcDataMap.values()) {
			DynamicObject ecData = mergeData.getEcData();
			if (null != ecData) {
				ecDataIdSet.add(ecData.getLong("id"));
			}
		}
		//批量获取最后一条流程记录
		Map<Long, Pair<String, Date>> flowDetailMap = new HashMap<>(ecDataIdSet.size());

		// The same filter is used on both sides of the join, so both datasets cover exactly the ec
		// data ids collected above.
		QFilter filter = new QFilter("bizid", "in", ecDataIdSet);
		try (DataSet lDataSet = QueryServiceHelper.queryDataSet("Query-Flow-Record-l", "bcm_flowtask", "id,bizid,actor.name,finishtime", filter.toArray(), null)) {
			try (DataSet rDataSet = QueryServiceHelper.queryDataSet("Query-Flow-Record-r", "bcm_flowtask", "bizid,finishtime", filter.toArray(), null)) {
				// The right side keeps one row per bizid with its maximum finishtime, and joining
				// back on bizid and finishtime selects the latest flow record with its actor name;
				// if two records tie on that time, the later put into flowDetailMap wins.
				DataSet oneDataSet = lDataSet.join(rDataSet.groupBy(new String[]{"bizid"}).max("finishtime").finish())
						.on("bizid", "bizid")
						.on("finishtime", "finishtime")
						.select(new String[]{"bizid", "actor.name", "finishtime"}).finish();
				oneDataSet.forEachRemaining(row -> flowDetailMap.put(row.getLong("bizid"), Pair.onePair(row.getString("actor.name"), row.getDate("finishtime"))));
			}
		}


		// Numbers of the orgs that have their own version in this scenario and period; used below
		// to choose the scene name shown per row.
		Set<String> versionOrgNumbers = MergeEntityService.getInstance().getVersionedOrgs(modelId, scenarioId, yearId, periodId, memberIds);
		IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, scenarioId);
		// For a versioned scenario, orgs without their own version display the name of the quoted
		// scenario node instead of this one.
		boolean isSceneQuote = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
		IDNumberTreeNode quoteNode = (IDNumberTreeNode) sceneNode.getProperty("quoteNode");
		for (DynamicObject org : orgTree) {

			long orgId = org.getLong("id");
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			// A copyfrom of 0 means the org is not a copy, so it is its own base; for example org
			// 501 copied from 300 reads its merge data source from mdsMap under 300.
			long baseOrgId = org.getLong("copyfrom");
			baseOrgId = (baseOrgId == 0L) ? orgId : baseOrgId;
			String longNumber = org.getString("longnumber");
			boolean isLeaf = org.getBoolean("isleaf");
			// 构造 一行数据
			DynamicObject rowObj = new DynamicObject(entityType);
			// Copies the nine org columns (id, number, longnumber, name, memberid, level, isleaf,
			// currency name and number) into the row before the status columns are added.
			for (String col : getProperties("org")) {
				rowObj.set(col, org.get(col));
			}
			//设置公共数据
			MergeData mergeData = mcDataMap.get(orgId);
			// The flow columns are text labels from getFlowName: ec status uses the ec data and
			// may ask the flow task for its step, while pc status never does.
			DynamicObject ecData = mergeData.getEcData();
			DynamicObject pcData = mergeData.getPcData();
			McStatus mcStatus = mergeData.getMergeStatus();
			String flowStatus = getFlowName(orgNode, mcStatus.getFlow().getStatus(), ecData, true);
			String pcFlowStatus = getFlowName(orgNode, mcStatus.getPcFlow().getStatus(), pcData, false);
			rowObj.set("calculatestatus", mcStatus.getCalculate().getStatus());
			rowObj.set("pccalculatestatus", mcStatus.getConvert().getStatus());
			rowObj.set("flowstatus", flowStatus);
			rowObj.set("pcflowstatus", pcFlowStatus);
			rowObj.set("archivestatus", mcStatus.getArchive().getStatus());
			// Starts as false and becomes true only when the scenario is versioned and this org is
			// in the versioned set; otherwise the row keeps the scenario or quoted scenario name.
			rowObj.set("isversioned", false);
			String sceneName = sceneNode.getName();
			if (isSceneQuote) {
				boolean isOrgVersioned = versionOrgNumbers.contains(orgNode.getNumber());
				if (!isOrgVersioned) {
					sceneName = quoteNode.getName();
				} else {
					rowObj.set("isversioned", true);
				}
			}
			rowObj.set("scenename", sceneName);
			// "A" is the fallback check status used when there is no ec data or its checkstatus is
			// empty.
			String checkStatus = "A";
			if (ecData != null && StringUtils.isNotEmpty(ecData.getString("checkstatus"))) {
				checkStatus = ecData.getString("checkstatus");
			}
			rowObj.set("checkstatus", checkStatus);
			rowObj.set("begintime", null == ecData ? null : ecData.getDate("begintime"));
			rowObj.set("endtime", null == ecData ? null : ecData.getDate("endtime"));
			rowObj.set("modifiername", null == ecData ? null : ecData.getString("modifier.name"));
			// Missing ec or pc data gives id 0, so the flow-record lookup on the next lines finds
			// nothing and the flow user and time stay null.
			rowObj.set("ecdataid", null == ecData ? 0 : ecData.getLong("id"));
			rowObj.set("pcdataid", null == pcData ? 0 : pcData.getLong("id"));
			//获取最后一条流程信息
			Pair<String, Date> lastFlowDetail = flowDetailMap.get(rowObj.getLong("ecdataid"));
			rowObj.set("flowusername", null == lastFlowDetail ? null : lastFlowDetail.p1);
			rowObj.set("flowtime", null == lastFlowDetail ? null : lastFlowDetail.p2);


			//合并数据源
			String source = mdsMap.get(baseOrgId);
			// A stored source wins; otherwise leaves get 0 and non-leaf orgs get the SIRpt index.
			if (StringUtils.isNotBlank(source)) {
				rowObj.set("mergedatasource", source);
			} else {
				rowObj.set("mergedatasource", isLeaf ? 0 : MergeDataSourceEnum.SIRpt.getIndex());
			}

			//是否合并
			String[] split = longNumber.split("!");
			// A long number with one segment is a top-level org, which is always marked as merged.
			if (split.length == 1) {
				//顶级组织默认合并
				rowObj.set("ismerge", "1");
			} else {
				if (split.length > 2) {
					longNumber = split[split.length - 2] + "!" + split[split.length - 1];
				}
				if (nonMergeSet.contains(longNumber)) {
					rowObj.set("ismerge", "0");
				} else {
					rowObj.set("ismerge", "1");
				}
			}
			//校验结果
			Pair<String, String> chkPair = chkResult.get(orgId);
			String checkResult = "";
			if (chkError) {
				checkResult = "";
			} else {
				if (null == chkPair) {
					checkResult = mcStatus.getCalculate().isSuccess() ? "C" : "B";
				} else {
					// The ERPT process type shows the entity-currency half of the pair; any other
					// type shows the parent-currency half.
					checkResult = processType.equals(AdjustTypeEnum.ERPT.getValue()) ? chkPair.p1 : chkPair.p2;
				}
			}

			rowObj.set("chkstatus", checkResult);

			// The root "Entity" node gets no adjust status; other orgs show "1" when they have an
			// unaudited adjustment in this period and "0" otherwise.
			if (!"Entity".equalsIgnoreCase(orgNode.getNumber())) {
				rowObj.set("adjuststatus", unAuditOrSet.contains(orgNode.getNumber()) ? "1" : "0");
			}
			result.add(rowObj);

		}
		return result;
	}


	/**
	 * Maps a raw flow status to display text. "C" always shows as submitted. For ec data with
	 * status "B", the flow task's current step is shown, or not submitted when no task id is set.
	 * Any other ec status shows as not submitted. For pc, a non-"C" status shows not submitted
	 * only when the org has a parent that is not the root "Entity" node, and an empty string
	 * otherwise.
	 */
	public String getFlowName(IDNumberTreeNode orgNode, String status, DynamicObject mcData, boolean isEc) {
		String flowStatus = "";
		if ("C".equals(status)) {
			// 流程本身成功，则展示成功
			flowStatus = MergeMessage.FLOW_SUBMIT.getText();
		} else if (isEc && Objects.nonNull(mcData) && "B".equals(status)) {
			long taskId = mcData.getLong("flowtask");
			if (taskId != 0) {
				flowStatus = FlowStepServiceHelper.getFlowTaskStatus(taskId);
			} else {
				//如果是编辑中  页面展示成未提交
				flowStatus = MergeMessage.FLOW_UNDONE.getText();
			}
		} else if (isEc) {
			//如果  流程本身不成功  并且 不是进行中  展示未提交
			flowStatus = MergeMessage.FLOW_UNDONE.getText();
		} else if (Objects.nonNull(orgNode.getParent()) && !"Entity".equals(orgNode.getParent().getNumber())) {
			//如果是父组织进行统一展示未提交排除顶级组织
			flowStatus = MergeMessage.FLOW_UNDONE.getText();
		}
		return flowStatus;
	}

	/**
	 * 获取组织树。
	 *
	 * @param pid           	父组织id
	 * @param isContainSelf 	是否包括自己
	 * @param pageItem  当前页面标识
	 * @return 组织树
	 */
	private DynamicObjectCollection getOrgTree(FixedItem fixedItem, Long pid, String pageItem, boolean isContainSelf) {
		DynamicObjectCollection orgTree = new DynamicObjectCollection();
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long yearId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		String yearNum = fixedItem.getFyNum();

		if (isContainSelf) {
			DynamicObject orgDyn = OrgServiceHelper.getOrg(modelId, pid);
			if (null != orgDyn) {
				orgTree.add(orgDyn);
			}

		}
		// The "show_table" page loads every descendant through getAllOrgChildren; every other page
		// loads only through getOrgChildren.
		if (!"show_table".equals(pageItem)) {
			orgTree.addAll(OrgServiceHelper.getOrgChildren(modelId, pid));
		} else {
			orgTree.addAll(OrgServiceHelper.getAllOrgChildren(modelId, pid));
		}
		List<Long> allOrgId = orgTree.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		//过滤没有权限的成员
		Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", allOrgId);
		List<DynamicObject> dynList = orgTree.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());
		// The permission filter yields a plain list, so a fresh collection is built from it before
		// the structure filters, which work on a collection in place.
		orgTree = new DynamicObjectCollection();
		orgTree.addAll(dynList);
		FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
		EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTree);
		OrgServiceHelper.dealNoMergeOrgList(orgTree, modelId, scenarioId, yearId, periodId);
		return orgTree;
	}

	/**
	 * 获取组织的组织方案id
	 */
	public String getSchemeById(Long modelId, Long orgId) {
		// A null or 0 org id falls back to the model's scheme numbered "DefaultScheme"; in both
		// branches the string "0" is returned when no row is found.
		if(orgId==null||orgId==0) {
			QFilter qf = new QFilter("model", "=", modelId);
			qf.and("number", "=", "DefaultScheme");
			DynamicObject dyn =  QueryServiceHelper.queryOne("bcm_cslscheme", "id as cslschemeid,number", qf.toArray());
			return dyn==null?"0":dyn.getString("cslschemeid");
		}else {
			QFilter qf = new QFilter("id", "=", orgId);
			DynamicObject dyn =  QueryServiceHelper.queryOne("bcm_entitymembertree", "id,cslscheme.id as cslschemeid", qf.toArray());
			return dyn==null?"0":dyn.getString("cslschemeid");
		}
	}

	/**
	 * 获取组织的组织方案名称
	 */
	public String getSchemeNameById(Long orgId) {
		// Returns an empty string when the org row is not found.
		QFilter qf = new QFilter("id", "=", orgId);
		DynamicObject dyn =  QueryServiceHelper.queryOne("bcm_entitymembertree", "id,cslscheme.name as cslschemename", qf.toArray());
		return dyn==null?"":dyn.getString("cslschemename");
	}

	/**
	 * 获取所在组织期间是否合并
	 *
	 * @param modelId   		模型
	 * @param scenarioId 		场景
	 * @param yearId     		年
	 * @param periodId   		期间
	 * @param memberNumbers  组织
	 * @return 非合并组织编码(父!子)
	 */
	private Set<String> getNonMerge(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> memberNumbers) {
		// Returns "parentnumber!orgnumber" keys for structure rows marked as not merged in this
		// period; a null memberNumbers adds no org filter, so the whole model is read.
		QFBuilder qFilter = new QFBuilder("model", "=", modelId)
				.and("scenario", "=", scenarioId)
				.and("year", "=", yearId)
				.and("period", "=", periodId)
				.add("ismerge", "=", Boolean.FALSE);
		if (memberNumbers != null) {
			qFilter.add("orgnumber", "in", memberNumbers);
		}
		DynamicObjectCollection dynColl = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge", qFilter.toArray());
		return dynColl.stream().map(dyn -> dyn.getString("orgpnumber") + "!" + dyn.getString("orgnumber")).collect(Collectors.toSet());
	}

	/**
	 * 获取参与合并的非合并组织
	 *
	 * @param modelId  	  		模型
	 * @param scenarioId   		场景
	 * @param yearId       		年
	 * @param periodId     		期间
	 * @param orgNumbers   		组织编码
	 * @return 非合并组织
	 */
	public Set<String> getNonMergeOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {

		// With no numbers given, it reads every non-root, non-share org whose status is not "A"
		// and whose isexchangerate is "0", then keeps those in the period's merge structure. With
		// numbers given, only those orgs (status not "A") are read, and no structure filter is
		// applied.
		DynamicObjectCollection orgs;
		if (orgNumbers == null) {
			QFBuilder qf = new QFBuilder("model", "=", modelId).add("number", "!=", "Entity").add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex())
					.and("status", "!=", "A").add("isexchangerate", "=", "0");
			orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number, parent.storagetype", qf.toArray());
			IDNumberTreeNode fyMember = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId);
			FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyMember.getNumber(), periodId);
			EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgs);
		} else {
			QFBuilder qf = new QFBuilder("model", "=", modelId).add("number", "in", orgNumbers).and("status", "!=", "A");
			orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number, parent.storagetype", qf.toArray());
		}
		Set<String> lableOrgs = new HashSet<>();

		// An org whose parent has the LABEL storage type is also treated as not merged under that
		// parent, keyed the same "parent!child" way.
		orgs.forEach(o -> {
			if (!"Entity".equals(o.getString("number")) && StorageTypeEnum.LABEL.getOIndex().equals(o.getString("parent.storagetype"))) {
				lableOrgs.add(o.getString("parent.number") + "!" + o.getString("number"));
			}
		});

		// orgNumbers is passed through as given; a null value makes getNonMerge read the whole
		// model.
		Set<String> nonMergeOrgs = getNonMerge(modelId, scenarioId, yearId, periodId, orgNumbers);
		// The result is the union of explicitly non-merged structure pairs and label-parent pairs.
		nonMergeOrgs.addAll(lableOrgs);
		return nonMergeOrgs;
	}

	/**
	 * 获取参加合并的流程
	 *
	 * @param processNum  	  参数标识
	 * @param modelId   	  模型
	 * @return 合并流程id
	 */
	public Set<Long> getRealProcessIds(String processNum, long modelId) {

		// Maps the page-level process key to its member numbers through getRealProcessSet and
		// returns the ids of the matching process members in the model.
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("number", "in", getRealProcessSet(processNum));

		DynamicObjectCollection processCol = QueryServiceHelper.query("bcm_processmembertree", "id,number", new QFilter[]{qFilter});

		Set<Long> processIds = new HashSet<>(processCol.size());
		for (DynamicObject process : processCol) {
			processIds.add(process.getLong("id"));
		}
		return processIds;
	}

	public Set<String> getRealProcessSet(String processNum) {
		Set<String> realProcess = new HashSet<>(10);

		// A null key is treated as "erpt"; an unknown key falls into the default branch and yields
		// an empty set.
		if (null == processNum) {
			processNum = "erpt";
		}

		switch (processNum) {
			case "erpt":
				realProcess.add("EIRpt");
				realProcess.add("ERAdj");
				realProcess.add("ERpt");
				break;
			case "rpt":
				realProcess.add("IRpt");
				realProcess.add("RAdj");
				realProcess.add("Rpt");
				break;
			case "arpt":
				realProcess.add("ADJ");
				realProcess.add("ARPT");
				break;
			case "prpt":
				realProcess.add("CADJ");
				realProcess.add("PRPT");
				break;
			case "eje":
				realProcess.add("EJE");
				realProcess.add("EIT");
				realProcess.add("EICA");
				realProcess.add("EOther");
				realProcess.add("EOE");
				realProcess.add("ECF");
				break;
			case "cctotal":
				realProcess.add("CC");
				realProcess.add("CCADJ");
				realProcess.add("CCTotal");
				break;
			default:
				break;
		}
		return realProcess;
	}

	/**
	 * 获取实体字段set
	 *
	 * @param  propType  字段类型
	 * @return 字段set集合
	 */
	public List<String> getProperties(String propType) {
		// A null propType returns both groups, the nine org columns followed by the nineteen
		// merge-control columns, 28 names in all; "org" or "mergecontrol" returns only its group,
		// and any other value returns an empty list.
		List<String> properties = new ArrayList<>(20);
		// 其他
		if (null == propType || "org".equals(propType)) {
			properties.add("id");
			properties.add("number");
			properties.add("longnumber");
			properties.add("name");
			properties.add("memberid");
			properties.add("level");
			properties.add("isleaf");
			properties.add("currencyname");
			properties.add("currencynumber");
		}

		// 合并控制
		if (null == propType || "mergecontrol".equals(propType)) {
			properties.add("mergedatasource");
			properties.add("calculatestatus");
			properties.add("pccalculatestatus");
			properties.add("flowstatus");
			properties.add("pcflowstatus");
			properties.add("checkstatus");
			properties.add("archivestatus");
			properties.add("chkstatus");
			properties.add("adjuststatus");
			properties.add("begintime");
			properties.add("endtime");
			properties.add("modifiername");
			properties.add("ecdataid");
			properties.add("pcdataid");
			properties.add("scenename");
			properties.add("isversioned");
			properties.add("ismerge");
			properties.add("flowusername");
			properties.add("flowtime");
		}
		return properties;
	}

	/**
	 * 检查合并控制页面进行中的任务。
	 * <p>
	 *
	 * @return 校验结果DTO
	 */
	public ResultBox checkOnProcessing(FixedItem ctx) {
		long modelId = ctx.getModelId();
		long scenarioId = ctx.getScenarioId();
		long yearId = ctx.getFyId();
		long periodId = ctx.getPeriodId();
		long orgId = ctx.getOrgId();
		// The lock is per model, so processing checks for the same model run one at a time; if it
		// is not acquired within 10000 ms, an empty ResultBox is returned.
		try (DLock lock = DLock.create("MergeControl-" + modelId)) {
			try {
				if (lock.tryLock(10000)) {
					return MergeProgressHelper.checkOnProcessing(modelId, orgId, scenarioId, yearId, periodId);
				}
			} finally {
				lock.unlock();
			}
		}
		return ResultBox.of();
	}

	/**
	 * 执行智能合并任务
	 *
	 * @return 合并进度表单ID
	 */
	public Long executeCslInOne(FixedItem fixedItem, MergeCondition condition) {
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long fyId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		long orgId = fixedItem.getOrgId();
		String modelNum = fixedItem.getModelNum();


		// 判断是否需要执行
		McStatus status = MergeStatusHelper.getMcStatus(modelId, scenarioId, fyId, periodId, orgId);

		if (!status.getFlow().isNone() && !status.getFlow().isNeeded()) {
			return null;
		}

		// The progress record is saved first so that its id can be placed in the context before
		// the dispatcher starts reading it.
		ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
		DynamicObject mergeProgress = saveMergeProgressInfo(fixedItem, ctx.getUserId(), orgId, ctx.isMergeAll());
		long progressId = mergeProgress.getLong("id");
		ctx.setProgressId(progressId);
		ctx.setCslInOne(true);
		ctx.setEntryCtx(true);
		ctx.setEntryOrgId(orgId);
		// The progress id is passed to the shutdown-hook monitor before any state is changed or
		// work is dispatched.
		JVMShutdownHook.monitorProgress(progressId);

		// A failure while resetting parent status or initializing child data is only logged; the
		// merge is still dispatched below.
		try {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgNode.getLongNumber(), false);
			Collection<Long> parentIds = orgParents.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
			// 计算前，更新所有父组织的计算状态
			MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, fyId, periodId, parentIds);

			// 将需要合并的全部初始化
			DynamicObjectCollection orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
			EntityVersioningUtil.filterVersionOrgTree(orgChildren, modelId, fyId, periodId, scenarioId);
			List<Long> childIds = orgChildren.stream().map(o -> o.getLong("id")).collect(Collectors.toList());

			IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, scenarioId);
			boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
			// In a versioned scenario only orgs that have their own version are initialized; the
			// others keep the data of the quoted scenario.
			if (isVersioned) {
				Set<String> parentVersionOrgs = MergeEntityService.getInstance().getVersionedOrgs(modelId, scenarioId, fyId, periodId, childIds);
				childIds.removeIf(o -> {
					IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, o);
					return !parentVersionOrgs.contains(org.getNumber());
				});
			}
			mcService.batchInitMcData(modelId, scenarioId, fyId, periodId, childIds);
		} catch (Exception e) {
			logger.error("UpdateParentsStatus error: ", e);
		}
		// Dispatch runs on a pool thread, so this method returns the progress id at once and the
		// caller follows progress through that record.
		ThreadPoolService.runInThread(() -> new CslServiceDispatcher().dispatchService(ctx));
		return progressId;
	}

	/**
	 * 执行一键合并任务(全部流程)
	 * @param fixedItem 公共参数
	 * @return 合并进度ID
	 */
	public Long execAllMerge(FixedItem fixedItem) {
		// Uses defaultMergeCondition, which merges the whole subtree with forced execution and
		// skips no steps.
		MergeCondition condition = defaultMergeCondition();
		return executeCslInOne(fixedItem, condition);
	}

	public Long execAllMerge(FixedItem fixedItem, MergeCondition condition) {
		// A null condition is replaced by the default, because executeCslInOne needs a condition
		// to set the scope and skip flags.
		if(condition == null) {
			condition = defaultMergeCondition();
		}
		return executeCslInOne(fixedItem, condition);
	}

	/**
	 * Traced through fillExecuteContext: scope 1 sets mergeAll, mergeCondition 2 sets force
	 * execution, and every rule, check and elimination value is 2; since the skip flags are set
	 * only for 1, no step is skipped.
	 */
	public MergeCondition defaultMergeCondition() {
		MergeCondition condition = new MergeCondition();
		condition.setMergeScope(1);
		condition.setMergeCondition(2);
		condition.setEcRuleCondition(2);
		condition.setPcRuleCondition(2);
		condition.setInterCheckCondition(2);
		condition.setIntrElimCondition(2);
		condition.setCommonPaperElimCondition(2);
		condition.setInvElimCondition(2);
		return condition;
	}



	/**
	 * Collects a message for each blocking state of the single org (archived, ec flow submitted),
	 * then passes the in-progress check to ResultBox.append as a supplier.
	 */
	public ResultBox checkMerge(FixedItem fixedItem, OpItemEnum opEnum) {
		ResultBox result = ResultBox.of();
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long fyId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		long orgId = fixedItem.getOrgId();
		McStatus mcStatus = MergeStatusHelper.getMcStatus(modelId, scenarioId, fyId, periodId, orgId);
		if (mcStatus.getArchive().isArchive()) {
			String msg = String.format(ResManager.loadKDString("所选组织合并流程已归档，不可执行“%s”操作。",
					"MergeControlService_13","fi-bcm-business",new Object [0]), opEnum.getName());
			result.add(msg);
		}
		if (mcStatus.getFlow().isSubmit()) {
			String msg = String.format(ResManager.loadKDString("所选组织的默认币报表合并流程“已提交”，不可执行”%s“操作。",
					"MergeControlService_12","fi-bcm-business",new Object [0]), opEnum.getName());
			result.add(msg);
		}

		result.append((Supplier<ResultBox>) () -> checkOnProcessing(fixedItem));
		return result;
	}

	public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum opEnum) {

		ResultBox result = ResultBox.of();
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long fyId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		Collection<SimpleItem> orgList = fixedItem.getOrgList();
		// For a quoting scenario only versioned orgs are checked, because the others carry the
		// quoted scenario's data.
		if (MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
			orgList = orgList.stream().filter(e -> MergeControlHelper.isVersionedOrg(modelId, scenarioId, fyId, periodId, (Long) e.getId()))
					.collect(Collectors.toList());
		}
		Map<Long, McStatus> mcStatusMap = MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, fyId, periodId, orgList.stream().map(o -> (Long) o.getId()).collect(Collectors.toList()));
		// 校验 折算任务
		if (OpItemEnum.EXEC_CONVERT == opEnum) {
			boolean hasCvtFlowSuccess = mcStatusMap.values().stream().anyMatch(s -> s.getPcFlow().isSubmit());
			if (hasCvtFlowSuccess) {
				String msg = String.format(ResManager.loadKDString("所选组织的折算币报表合并流程“已提交”，不可执行“%s”操作。",
						"MergeControlService_14","fi-bcm-business",new Object [0]), opEnum.getName());
				result.add(msg);
			}
		} else {
			// 校验 流程状态
			boolean hasFlowArchive = mcStatusMap.values().stream().anyMatch(s -> s.getArchive().isArchive());
			boolean hasFlowSuccess = mcStatusMap.values().stream().anyMatch(s -> s.getFlow().isSubmit());
			if (hasFlowArchive) {
				String msg = String.format(ResManager.loadKDString("所选组织合并流程已归档，不可执行“%s”操作。",
						"MergeControlService_13","fi-bcm-business",new Object [0]), opEnum.getName());
				result.add(msg);
			}
			if (hasFlowSuccess) {
				String msg = String.format(ResManager.loadKDString("所选组织的默认币报表合并流程“已提交”，不可执行”%s“操作。",
						"MergeControlService_12","fi-bcm-business",new Object [0]), opEnum.getName());
				result.add(msg);
			}
		}
		Collection<SimpleItem> finalOrgList = orgList;
		// The leaf test stops at the first non-leaf org; it yields a message only for
		// EXEC_CALCULATE, since plain calculation may target leaf orgs only, and returns null for
		// every other case.
		result.add(() -> {
			String msg = null;
			boolean isLeaf = true;
			for (SimpleItem org : finalOrgList) {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, (Long) org.getId());
				if (!orgNode.isLeaf()) {
					isLeaf = false;
					break;
				}
			}
			// 校验 计算状态,仅可对叶子组织执行计算任务
			if (OpItemEnum.EXEC_CALCULATE == opEnum && !isLeaf) {
				msg = String.format(ResManager.loadKDString("所选组织的计算状态未满足执行“%s”的条件，请执行“智能合并”操作。",
						"MergeControlService_11","fi-bcm-business",new Object [0]), opEnum.getName());
			}
			return msg;
		});
		return result;
	}

	// ----------------------- 合并任务 ---------------------------

	/**
	 * 执行计算任务
	 */
	public void executeCalculate(FixedItem fixedItem, MergeCondition condition) {

		// One progress record is saved for each selected org and put into the context under
		// "progressIds" before the calculate dispatcher runs.
		ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
		fillCtxProgressIds(fixedItem, ctx, MergeTaskTypeEnum.Calculate.getCode());

		new McCalculateDispatcher().dispatchService(ctx);
	}

	/**
	 * Maps each selected org id to a newly saved progress id; the descendant leaf and non-leaf
	 * counts of each org are recorded on its record.
	 */
	private void fillCtxProgressIds(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
		Map<Long, Long> progressIds = new HashMap<>(fixedItem.getOrgList().size());
		fixedItem.getOrgList().forEach(org -> {
			DynamicObject dyn = saveProgressInfo(fixedItem, (Long) org.getId(), taskType);
			progressIds.put(org.getId(), dyn.getLong("id"));
		});
		ctx.put("progressIds", progressIds);
	}

	/**
	 * 叶子组织执行时, ctx中填充对应进度id
	 */
	public void fillCtxProgressIdByLeafOrg(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
		// Counts only the org itself (containsChild false), so a leaf run records one leaf or one
		// non-leaf.
		DynamicObject dyn = saveProgressInfo(fixedItem, (Long) ctx.getOrg().getId(), taskType, false);
		ctx.setProgressId(dyn.getLong("id"));
	}

	/**
	 * 合并求和任务 需要仅填充任务进度id
	 */
	public void fillCtxProgressIdForMergeSum(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
		// Counts the whole filtered subtree (containsChild true), then sets that single progress
		// id on the context.
		DynamicObject dyn = saveProgressInfo(fixedItem, (Long) ctx.getOrg().getId(), taskType, true);
		ctx.setProgressId(dyn.getLong("id"));
	}


	/**
	 * Saves no progress records and calls doDispatchService rather than dispatchService on the
	 * calculate dispatcher.
	 */
	public void syncExecuteCalculate(FixedItem fixedItem, MergeCondition condition) {
		ExecuteContext ctx = fillExecuteContext(fixedItem, condition);

		new McCalculateDispatcher().doDispatchService(ctx);
	}

	/**
	 * 获取计算默认前提条件
	 */
	public MergeCondition getDefaultCalculateCondition() {
		// ecRuleCondition 2 leaves the entity-currency rule step enabled, and checkCondition is
		// set to 1.
		MergeCondition calculateCondition = new MergeCondition();
		calculateCondition.setEcRuleCondition(2);
		calculateCondition.setCheckCondition(1);
		return calculateCondition;
	}

	/**
	 * 执行折算币任务
	 */
	public void executeConvert(FixedItem fixedItem, MergeCondition condition) {

		// Same order as calculation: one progress record per org goes into "progressIds" before
		// the convert dispatcher runs.
		ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
		fillCtxProgressIds(fixedItem, ctx, MergeTaskTypeEnum.Convert.getCode());

		new McConvertDispatcher().dispatchService(ctx);
	}

	/**
	 * 执行贡献任务
	 */
	public void execContribution(FixedItem fixedItem) {

		// Contribution always forces execution, and its single progress record counts the org's
		// filtered subtree.
		ExecuteContext ctx = fillExecuteContext(fixedItem, true);
		DynamicObject dyn = saveProgressInfo(fixedItem, (Long) ctx.getOrg().getId(), MergeTaskTypeEnum.Contribution.getCode());
		ctx.setProgressId(dyn.getLong("id"));
		new McContributionDispatcher().dispatchService(ctx);
		Long modelId = (Long) ctx.getModel().getId();
		Long orgId = (Long) ctx.getOrg().getId();

		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		// The success log entry is written once dispatchService has returned; its description is
		// org number, org name, the operation name and the success label.
		String opDescription = orgNode.getNumber() + " " + orgNode.getName() + " " + OpItemEnum.EXEC_CONTRIBUTION.getName() + ResultStatusEnum.SUCCESS.getName();
		OperationLogUtil.writeOperationLog(OpItemEnum.EXEC_CONTRIBUTION.getName(), opDescription, modelId, "bcm_mergecontrollist");
	}

	/**
	 *
	 * @param fixedItem 公共参数
	 * @param orgId 组织id
	 * @param taskType 任务类型
	 * @return 合并进度实体
	 */
	public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType) {
		// Defaults to counting the org's whole filtered subtree.
		return saveProgressInfo(fixedItem, orgId, taskType, true);
	}

	/**
	 * 保存进度，每执行一次都会产生一条progress记录
	 *
	 * @param fixedItem 		公共参数
	 * @param orgId     		组织id
	 * @param taskType  		任务类型
	 * @param containsChild 	是否包含子集
	 * @return 合并进度实体
	 */
	public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType, boolean containsChild) {

		// Each call saves a new progress row. With containsChild, the merge-structure-filtered
		// subtree is counted into leaf and non-leaf totals; for example three leaves and one
		// parent give orgleafcount 3 and orgsubcount 1. Without it, the org alone counts 1 in one
		// field, and both stay 0 when the org is not found.
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long yearId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		String yearNumber = fixedItem.getFyNum();
		int leafCount = 0;
		int subCount = 0;
		if (containsChild) {
			DynamicObjectCollection orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
			FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNumber, periodId);

			EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);
			for (DynamicObject org : orgChildren) {
				if (org.getBoolean("isleaf")) {
					leafCount++;
				} else {
					subCount++;
				}
			}
		} else {
			IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
			if (org != IDNumberTreeNode.NotFoundTreeNode) {
				if (org.isLeaf()) {
					leafCount = 1;
				} else {
					subCount = 1;
				}
			}
		}

		// For check-up tasks, any processing record with the same user, org, model, scenario,
		// year, period and counts is marked terminating and flagged for abort, so only the new
		// record remains processing.
		if (MergeTaskTypeEnum.CheckUp.getCode().equals(taskType)) {
			QFBuilder filter = new QFBuilder("userid", "=", RequestContext.get().getCurrUserId());
			filter.add("orgid", "=", orgId);
			filter.add("fstatus", "=", ProgressStatusEnum.PROCESSING.getCode());
			filter.add("tasktype", "=", taskType);
			filter.add("issueid", "=", modelId);
			filter.add("scenarioid", "=", scenarioId);
			filter.add("yearid", "=", yearId);
			filter.add("periodid", "=", periodId);
			filter.add("orgleafcount", "=", leafCount);
			filter.add("orgsubcount", "=", subCount);

			List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_mergeprogressentity", filter.toArray(), null, -1);
			List<Long> ids = primaryKeys.stream().map(LongUtil::toLong).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(ids)) {
				MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMING.getCode(), ids);
				AbortThreadHelper.setMergerProcessAbortFlag(ids);
			}
		}

		// Unlike saveMergeProgressInfo, no id is set here; the returned object carries the id it
		// has after the save.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
		obj.set("userid", RequestContext.get().getCurrUserId());
		obj.set("orgid", orgId);
		obj.set("fstatus", ProgressStatusEnum.PROCESSING.getCode());
		obj.set("tasktype", taskType);
		obj.set("issueid", modelId);
		obj.set("scenarioid", scenarioId);
		obj.set("yearid", yearId);
		obj.set("periodid", periodId);
		obj.set("orgleafcount", leafCount);
		obj.set("orgsubcount", subCount);
		obj.set("begintime", TimeServiceHelper.now());

		SaveServiceHelper.save(new DynamicObject[]{obj});
		return obj;
	}

	/**
	 * Each org gets its own check-up progress record, and checkUpChk waits for its worker tasks,
	 * so orgs are checked one after another.
	 */
	public void batchCheckUpChk(FixedItem fixedItem, boolean containsChild, String autoCalFlag) {
		fixedItem.getOrgList().forEach(org -> {
			SimpleItem orgSI = SimpleItem.newOne(org.getId(), org.getNumber());
			DynamicObject dyn = saveProgressInfo(fixedItem, (Long) org.getId(), MergeTaskTypeEnum.CheckUp.getCode(), containsChild);
			checkUpChk(fixedItem, orgSI, dyn.getLong("id"), containsChild, autoCalFlag);
		});
	}

	public ResultBox stageOp(FixedItem fixedItem, Map<String, Object> dataMap) {
		McContext mcContext = getMcContext(fixedItem);
		mcContext.setDataMap(dataMap);
		// The "stageoptype" entry of dataMap selects the flow operation that FlowOpService
		// performs.
		String opType = (String) dataMap.get("stageoptype");

		// Any non-null value under "isIgnoreOrgEffect", even false, turns the flag on.
		if (dataMap.get("isIgnoreOrgEffect") != null) {
			mcContext.setIgnoreOrgEffect(true);
		}
		FlowOpService flowService = new FlowOpService(mcContext, opType);
		return flowService.doSubmit();
	}

	public ResultBox archive(FixedItem fixedItem) {
		McContext mcContext = getMcContext(fixedItem);
		IMergeExecutor srv = new MergeArchiveExecutor();
		return srv.doSubmit(mcContext);
	}

	public ResultBox cancelArchive(FixedItem fixedItem) {
		McContext mcContext = getMcContext(fixedItem);
		IMergeExecutor srv = new MergeCancelArchiveExecutor();
		return srv.doSubmit(mcContext);
	}

	/**
	 * 检查用户是否可以审批当前组织
	 *
	 * @param org2Perm     组织与分类映射
	 * @param orgNumber    组织number
	 * @param flowstepId   流程步骤id
	 * @return 是否有审批权限
	 */
	public boolean checkApprPerm(Map<String, DynamicObject> org2Perm, String orgNumber, Long flowstepId) {
		// A null map or an org with no entry (or a null entry) means no permission class applies,
		// so approval is allowed. A permission class id of 0 denies it; any other class is checked
		// for the current user against the flow step id.
		if (null == org2Perm) {
			return true;
		}
		DynamicObject permclass = org2Perm.get(orgNumber);
		if (null == permclass) {
			return true;
		}
		if (permclass.getLong("permclass") == 0L) {
			return false;
		}
		return PermClassEntityHelper.isAuth(RequestContext.get().getCurrUserId(), permclass.getLong("permclass"), String.valueOf(flowstepId));
	}


	/**
	 * Returns true through a chain of shortcuts: the processing step (-1), a model with no auth
	 * rows, a model in the user's limited list, a model or org without permission classes. Only
	 * after those does it compare the user's granted steps with flowSort.
	 */
	public boolean hasStepAuth(long modelId, Long userId, int flowSort, Long orgId) {
		final int STEP_BACK = 100;
		final int STEP_SUBMIT = 98;
		final int STEP_PROCESSING = -1;
		if (flowSort == STEP_PROCESSING) {
			return true;
		}

		// The ThreadCache keys include the model id, so repeated calls on the same thread reuse
		// these query results instead of querying again.
		boolean hasData = (boolean) ThreadCache.get("auth_info_exists_" + modelId, () ->
				QueryServiceHelper.exists("bcm_auth_info", new QFilter("model", "=", modelId).toArray()));
		if (!hasData) {
			return true;
		}

		// 受限模型列表中包含当前模型 不需要进行步骤权限验证
		Set<Long> modelIds = ThreadCache.get("getLimitedModelListByUser", MemberPermHelper::getLimitedModelListByUser);
		if (modelIds.contains(modelId)) {
			return true;
		}

		// 查询该模型下组织的权限分类
		Map<Long, Long> permMap = ThreadCache.get("getAllPermissionByModel_" + modelId, () -> {
			QFilter range = new QFilter("model", "=", modelId)
					.and("entityname", "=", "bcm_entitymembertree");
			String fields = "entityid,permclass.id";
			DynamicObjectCollection permColl = QueryServiceHelper.query("bcm_permclass_entity", fields, range.toArray());
			return permColl.stream()
					.collect(Collectors.toMap(k -> k.getLong("entityid"),
							v -> v.getLong("permclass.id"), (dy1, dy2) -> dy1));
		});

		if (permMap.isEmpty()) {
			return true;
		}
		Long permClassId = permMap.get(orgId);
		// 当前组织没有配置权限分类 则不需要进行流程步骤的审批权限判断
		if (permClassId == null) {
			return true;
		}

		// Auth rows are gathered for the user, the user's groups and the related groups, then
		// grouped by auth class id so the org's permission class can be looked up directly.
		Map<Long, List<DynamicObject>> authInfoMap = ThreadCache.get("getAuthInfoListByUserGroup_" + modelId, () -> {
			Set<Long> userorgroup = new HashSet<>(10);
			userorgroup.add(userId);
			Set<Long> groupid = UserDistributeServiceHelper.queryAllGroupByUserId(userId);

			Set<String> grouprelid = PermClassEntityHelper.getRelGroupIds(groupid.stream().map(String::valueOf).collect(Collectors.toSet()));
			userorgroup.addAll(groupid);
			userorgroup.addAll(grouprelid.stream().map(Long::valueOf).collect(Collectors.toSet()));
			QFilter qf = new QFilter("model", "=", modelId);
			qf.and("users", "in", userorgroup);

			String selectFields = "authclass.id,level1,level2,level3,level4,level5,level6,level7,level8,level9,level10,level11,level12,level13,level14";
			List<DynamicObject> authInfoList = QueryServiceHelper.query("bcm_auth_info", selectFields, qf.toArray());
			return authInfoList.stream().collect(Collectors.groupingBy(o -> o.getLong("authclass.id")));
		});

		List<DynamicObject> authInfoList = authInfoMap.get(permClassId);
		// 用户在该权限分类下没有授权信息
		if (authInfoList == null) {
			// The org has a permission class, but the user holds no auth rows in it, so the step
			// is denied.
			return false;
		}
		DynamicObjectCollection flowSteps = ThreadCache.get("FlowStepApprovalInfo_" +
				modelId, () -> FlowStepServiceHelper.getFlowSteps(modelId));
		Map<String, DynamicObject> flowStepMap = flowSteps.stream().collect(Collectors.toMap(dy -> dy.getString("id"), Function.identity(), (dy1, dy2) -> dy1));

		for (DynamicObject auth : authInfoList) {
			// Each auth row has up to fourteen level columns, each naming a flow step id; blank
			// levels and steps no longer present are ignored.
			for (int j = 1; j <= 14; j++) {
				String authLevel = auth.getString("level" + j);
				if (StringUtils.isBlank(authLevel)) {
					continue;
				}
				// 下拉框中的流程步骤被删除的 则无该流程步骤权限
				if (flowStepMap.get(authLevel) == null) {
					continue;
				}
				DynamicObject stepDyn = flowStepMap.get(authLevel);
				int sort = stepDyn.getInt("sort");
				// 具有对报表驳回权限 则升级为具有对报表提交权限
				if (sort == STEP_BACK && flowSort == STEP_SUBMIT) {
					return true;
				}
				// 不为下提交/下驳回权限 且当前步骤权限大于要处理的流程步骤
				if (sort != STEP_BACK && flowSort < sort) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * 找到当前用户的审批权限
	 * @param modelId 模型id
	 * @param orgNumbers 组织number
	 */
	public Map<String, DynamicObject> getApprPerm(long modelId, Set<String> orgNumbers) {
		// Root users get an empty map; checkApprPerm then finds no entry for any org and allows
		// everything.
		if (MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId))) {
			return new HashMap<>();
		}

		Map<String, DynamicObject> org2Perm = new HashMap<>(16);

		QFilter filter = new QFilter("number", "in", orgNumbers);
		filter.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
		filter.and("model", "=", LongUtil.toLong(modelId));
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "id, number", filter.toArray());

		Map<String, Long> orgNumber2Id = query.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o.getLong("id")));
		QFilter perFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
		perFilter.and("entityname", "=", "bcm_entitymembertree");
		perFilter.and("entityid", "in", orgNumber2Id.values());
		DynamicObjectCollection dc = QueryServiceHelper.query("bcm_permclass_entity", "entityid, permclass", perFilter.toArray());
		Map<Long, DynamicObject> orgId2Permclass = dc.stream().collect(Collectors.toMap(o -> o.getLong("entityid"), o -> o));

		// Every requested number gets an entry; numbers without a matching org or permission class
		// map to null, which checkApprPerm treats as allowed.
		for (String orgNumber : orgNumbers) {
			DynamicObject permClass = orgId2Permclass.get(orgNumber2Id.get(orgNumber));
			org2Perm.put(orgNumber, permClass);
		}
		return org2Perm;
	}

	/**
	 * 检查下级公司流程状态
	 *
	 * @param pid            父组织id
	 * @param stepSort       指定下级组织流程状态
	 * @return 未满足流程状态的下级组织编码
	 */
	public String checkSubLevel(long modelId, long scenarioId, long yearId, long periodId, long pid, int stepSort) {
		// Checks the children from getOrgChildren, after the merge-structure filter and after
		// removing non-merge orgs; with no children left there is nothing to check and an empty
		// string is returned.
		DynamicObjectCollection orgChildren = OrgServiceHelper.getOrgChildren(modelId, pid);
		String modelNumber = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode fyNumber = MemberReader.findFyMemberById(modelNumber, yearId);
		FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNumber.getNumber(), periodId);
		EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);
		DynamicObjectCollection noMergeDoc = OrgServiceHelper.getNoMergeOrgList(orgChildren, modelId, scenarioId, yearId, periodId);
		orgChildren.removeAll(noMergeDoc);
		if (CollectionUtils.isEmpty(orgChildren)) {
			// 无下级组织 不需要远程调用获取流程状态
			return "";
		}
		Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		Map<Long, MergeData> mcMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);
		Set<Long> taskIds = new HashSet<>(mcMap.size());

		Map<Long, String> orgMap = new HashMap<>(mcMap.size());
		for (MergeData mergeData : mcMap.values()) {
			long taskId = 0;
			DynamicObject ecData = mergeData.getEcData();
			if (null != ecData) {
				taskId = ecData.getLong("flowtask");
				orgMap.put(ecData.getLong("id"), ecData.getString("orgnumber"));
				// When stepSort is positive, a child whose ec data has no flow task and is not
				// submitted is reported at once; the map is a HashMap, so which such child is
				// returned first is not fixed.
				if (taskId == 0 && stepSort > 0 && !mergeData.getMergeStatus().getFlow().isSubmit()) {
					// 下级组织 流程状态属于未到达下提交步骤状态则提示
					return ecData.getString("orgnumber");
				}
			}
			// Children without ec data or without a task add 0 here.
			taskIds.add(taskId);
		}
		String orgNumber = "";

		// 找出指定步骤后的流程id
		DynamicObjectCollection taskColl = FlowStepServiceHelper.getFlowTasks(taskIds);
		// The first task still below the required step sort is mapped back through its bizid,
		// which is the ec data id, to the child's org number; an empty string means every child
		// reached the step.
		Optional<DynamicObject> first = taskColl.stream().filter(t -> t.getInt("flowstep.sort") < stepSort).findFirst();
		if (first.isPresent()) {
			long bizId = first.get().getLong("bizid");
			orgNumber = orgMap.get(bizId);
		}
		return orgNumber;
	}

	/**
	 * Uses the same child selection as checkSubLevel and returns the number of the first child, in
	 * collection order, whose parent-currency flow is not submitted, or an empty string when all
	 * are submitted.
	 */
	public String checkSubPcStatus(long modelId, long scenarioId, long yearId, long periodId, long pid) {
		DynamicObjectCollection orgChildren = OrgServiceHelper.getOrgChildren(modelId, pid);
		String modelNumber = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode fyNumber = MemberReader.findFyMemberById(modelNumber, yearId);
		FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNumber.getNumber(), periodId);
		EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);
		DynamicObjectCollection noMergeDoc = OrgServiceHelper.getNoMergeOrgList(orgChildren, modelId, scenarioId, yearId, periodId);
		orgChildren.removeAll(noMergeDoc);
		if (CollectionUtils.isEmpty(orgChildren)) {
			// 无下级组织 不需要远程调用获取流程状态
			return "";
		}
		Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIds, scenarioId, yearId, periodId);
		for (DynamicObject orgChild : orgChildren) {
			McStatus mcStatus = mcStatusMap.get(orgChild.getLong("id"));
			if (!mcStatus.getPcFlow().isSubmit()) {
				return orgChild.getString("number");
			}
		}
		return "";
	}


	/**
	 * 取勾稽关系设置
	 *
	 * @param modelId    模型
	 * @param scenarioId 场景
	 * @param yearId     年
	 * @param periodId   期间
	 * @param orgIds     组织
	 * @param processType 报表类型
	 * @return 勾稽结果
	 */
	public Map<Long, Pair<String, String>> getChkCheckResult(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, String processType) {
		DynamicObjectCollection orgColl = QueryServiceHelper.query("bcm_entitymembertree",
				"id, copyfrom", new QFilter("id", "in", orgIds).toArray());
		// Copied orgs are mapped to their base org, since check reports are stored under the base
		// id.
		Collection<Long> baseOrgIds = orgColl.stream().map(o ->
				(o.getLong("copyfrom") == 0L) ? o.getLong("id") : o.getLong("copyfrom")).collect(Collectors.toSet());
		IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, scenarioId);
		boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
		QFilter modelFilter = new QFilter("model", "=", modelId);
		QFilter sceneFilter = new QFilter("scenario", "=", scenarioId);
		QFilter yearFilter = new QFilter("year", "=", yearId);
		QFilter periodFilter = new QFilter("period", "=", periodId);
		List<DynamicObject> chkReports;
		// In a versioned scenario, reports for versioned orgs come from this scenario and reports
		// for the other orgs come from the quoted scenario; only org ids whose member node exists
		// (id above 0) are sorted into either list.
		if (isVersioned) {
			// 版本场景的基础数据
			long quoteSceneId = (long) sceneNode.getProperty("scenequote.id");
			Set<String> versionedOrgNums = MergeEntityService.getInstance().getVersionedOrgs(modelId, scenarioId, yearId, periodId, orgIds);
			Set<Long> versionedOrgIds = new HashSet<>(versionedOrgNums.size());
			Set<Long> unVersionedOrgIds = new HashSet<>(16);
			for (Long orgId : baseOrgIds) {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
				// 仅处理存在的组织
				if (orgNode.getId() > 0) {
					if (versionedOrgNums.contains(orgNode.getNumber())) {
						versionedOrgIds.add(orgId);
					} else {
						unVersionedOrgIds.add(orgId);
					}
				}
			}
			QFilter versionedOrgFilter = new QFilter("org", "in", versionedOrgIds);
			QFilter[] versionedFilter = {modelFilter, sceneFilter, yearFilter, periodFilter, versionedOrgFilter};
			chkReports = QueryServiceHelper.query("bcm_chkreport", "id, org, chkresulttype, currency, process, orgparent,chkformula.id", versionedFilter);
			// 基础数据
			QFilter sourceSceneFilter = new QFilter("scenario", "=", quoteSceneId);
			QFilter unVersionedOrgFilter = new QFilter("org", "in", unVersionedOrgIds);
			QFilter[] unVersionedFilter = {modelFilter, sourceSceneFilter, yearFilter, periodFilter, unVersionedOrgFilter};
			chkReports.addAll(QueryServiceHelper.query("bcm_chkreport", "id, org, chkresulttype, currency, process, orgparent,chkformula.id", unVersionedFilter));
		} else {
			QFilter orgFilter = new QFilter("org", "in", baseOrgIds);
			QFilter[] filter = {modelFilter, sceneFilter, yearFilter, periodFilter, orgFilter};
			chkReports = QueryServiceHelper.query("bcm_chkreport",
					"id, org, chkresulttype, currency, process, orgparent,chkformula.id", filter);
		}
		Map<Long, List<DynamicObject>> orgChkMap = new HashMap<>(16);
		//勾稽关系筛选，过滤禁用状态的设置
		if(!chkReports.isEmpty()){
			//勾稽设置id
			List<Long> chkSettingIds = chkReports.stream().map(report -> report.getLong("chkformula.id")).collect(Collectors.toList());
			DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting", "id,status", new QFBuilder("id","in",chkSettingIds).toArray());
			//过滤禁用状态的设置
			Set<Long> enableSetting = chkSetting.stream()
					.filter(setting -> CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status")))
					.map(set -> set.getLong("id")).collect(Collectors.toSet());
			//勾稽报表
			orgChkMap = chkReports.stream().filter(rep -> enableSetting.contains(rep.getLong("chkformula.id")))
					.collect(Collectors.groupingBy(e -> e.getLong("org")));
		}
		Map<Long, Pair<String, String>> orgId2ChkCheckResult = new HashMap<>(16);
		Map<Long, IDNumberTreeNode> currencys = MemberReader.getAllNodeFromCache("bcm_currencymembertree", modelId);
		Map<Long, IDNumberTreeNode> processs = MemberReader.getAllNodeFromCache("bcm_processmembertree", modelId);
		// Orgs whose currency number is null are left out of this map and are skipped in the loop
		// below.
		Map<Long, String> orgId2CurrencyNumber = OrgCurrencyServiceHelper.getOrgsCurrency(new QFilter("id", "in", orgIds).toArray(), yearId, periodId).stream().filter(o -> o.get("currency.number") != null).collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("currency.number")));

		for (Long orgId : orgIds) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			long baseId = orgId;
			// A share org reads the reports of its base node.
			if (orgNode.isShare()) {
				baseId = orgNode.getBaseTreeNode().getId();
			}
			List<DynamicObject> chkList = orgChkMap.get(baseId);

			// Orgs with no enabled reports, no currency or no parent get no entry, and the caller
			// then falls back to the calculate status.
			if (chkList == null) {
				continue;
			}

			String orgEC = orgId2CurrencyNumber.get(orgId);
			IDNumberTreeNode parentNode = orgNode.getParent();

			if (orgEC == null || parentNode == null) {
				continue;
			}
			Long parentId = parentNode.getId();
			String parentNumber = parentNode.getNumber();
			String orgPC = orgId2CurrencyNumber.get(parentId);
			// When the parent's currency is missing from the batch, it is loaded singly, except
			// for the root "Entity" parent.
			if (orgPC == null && !parentNumber.equals("Entity")) {
				DynamicObject currencyDy = OrgCurrencyServiceHelper.getCurrencyDynById(parentId, yearId, periodId);
				if (currencyDy != null) {
					orgPC = currencyDy.getString("number");
				}
			}
			// 默认勾稽检查通过，未通过的置为不通过，优先级为 未通过 > 通过
			String ecResult = "C";
			String pcResult = "C";
			for (DynamicObject report : chkList) {
				long orgparentId = report.getLong("orgparent");
				// A report scoped to another parent is ignored; orgparent 0 means the report is
				// not scoped to any parent.
				if (orgparentId != 0 && orgparentId != parentId) {
					continue;
				}
				IDNumberTreeNode process = processs.get(report.getLong("process"));
				if (process == null || process.getId() == -1) {
					continue;
				}
				String processNumber = process.getNumber();
				IDNumberTreeNode currency = currencys.get(report.getLong("currency"));
				if (currency == null || currency.getId() == -1) {
					continue;
				}
				String reportCurrency = currency.getNumber();
				String chkResultType = report.getString("chkresulttype");
				if (!chkResultType.equals(String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()))) {
					continue;
				}

				// With no process type, both halves are evaluated: ec from erpt processes in the
				// org's own currency, pc from rpt processes in the parent's currency. The continue
				// after setting ec stops one report from also setting pc.
				if (processType == null) {
					if (ecResult.equals("C") && orgEC.equals(reportCurrency) && getRealProcessSet("erpt").contains(processNumber)) {
						ecResult = "U";
						continue;
					}
					if (pcResult.equals("C") && orgPC != null && orgPC.equals(reportCurrency) && getRealProcessSet("rpt").contains(processNumber)) {
						pcResult = "U";
					}
					continue;
				}

				// With a process type, reports outside its processes are skipped. "erpt" marks ec
				// regardless of currency; any other type marks pc only in the parent's currency.
				// For example, type "rpt" with an unpassed "Rpt" report in the parent's currency
				// gives ("C","U").
				if (!getRealProcessSet(processType).contains(processNumber)) continue;
				if (processType.equals("erpt")) {
					ecResult = "U";
					break;
				}
				if (orgPC != null && orgPC.equals(reportCurrency)) {
					pcResult = "U";
					break;
				}
			}
			orgId2ChkCheckResult.put(orgId, Pair.onePair(ecResult, pcResult));
		}
		return orgId2ChkCheckResult;
	}

	/**
	 * 获取下级中未提交的组织列表
	 */
	public List<Tuple<Long, String, String>> getUnCommitOrgs(FixedItem fixedItem) {
		// Returns id, number and name of every descendant in the period's merge structure whose ec
		// flow is not submitted; orgs missing from the status map also count as not submitted.
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long fyId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		long orgId = fixedItem.getOrgId();
		String fyNum = fixedItem.getFyNum();

		DynamicObjectCollection children = OrgServiceHelper.getAllOrgChildren(modelId, orgId);
		FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNum, periodId);
		EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, children);
		List<Long> orgIds = children.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
		List<Long> commitOrgIds = new ArrayList<>(orgIds.size());
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIds, scenarioId, fyId, periodId);
		mcStatusMap.forEach((o, m) -> {
			if (m.getFlow().isSubmit()) {
				commitOrgIds.add(o);
			}
		});
		List<Tuple<Long, String, String>> unCommits = children.stream().filter(o -> !commitOrgIds.contains(o.getLong("id")))
				.map(s -> new Tuple<>(s.getLong("id"), s.getString("number"), s.getString("name"))).collect(Collectors.toList());
		return unCommits;
	}

	public void checkUpChk(FixedItem fixedItem, SimpleItem org, long progressId, boolean containsChild, String autoCalFlag) {
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long periodId = fixedItem.getPeriodId();
		long orgId = (Long) org.getId();
		String modelNum = fixedItem.getModelNum();
		String scenarioNum = fixedItem.getScenarioNum();
		String yearNum = fixedItem.getFyNum();
		String periodNum = fixedItem.getPeriodNum();
		String orgNumber = org.getNumber();

		// Checks either the given org alone or every org in its filtered subtree, keyed by id.
		Map<Long, String> orgMap = new HashMap<>(16);
		if (!containsChild) {
			orgMap.put(orgId, orgNumber);
		} else {
			DynamicObjectCollection allChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
			FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
			EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, allChildren);
			for (DynamicObject dot : allChildren) {
				orgMap.put(dot.getLong("id"), dot.getString("number"));
			}
		}


		// The latch is sized to the org count, and each task counts down exactly once, in the
		// abort branch or in finally, so the await below always ends when the tasks have run.
		CountDownLatch latch = new CountDownLatch(orgMap.size());
		for (Map.Entry<Long, String> entry : orgMap.entrySet()) {

			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, entry.getKey());
			IDNumberTreeNode parentOrgNode = orgNode.getParent();
			ThreadPoolService.runMergeChkThread(() -> {
				//取消校验后，直接结束
				if (containsChild && progressId != 0 && AbortThreadHelper.isAbortMergerProcess(progressId)) {
					latch.countDown();
					return;
				}

				try {
					// An org without a parent node is not checked at all.
					if (null != parentOrgNode) {
						String ec = orgNode.getCurrency();
						ICalContext calContext = new CalContext(modelNum, orgNode.getNumber(), yearNum, periodNum, scenarioNum, ec);
						calContext.setProperty("reporttype", CHKReportType.mergecombine.getSign());
						calContext.setProperty("chksourcetype", ChkSourceEnum.MERGE);
						calContext.setProperty("orgparent", parentOrgNode.getId());
						calContext.setProperty("orgpnumber", parentOrgNode.getNumber());
						calContext.setProperty("originalOrgId", entry.getKey());
						// 自动校验 不做本外币区分
						if (autoCalFlag.equals("0") || autoCalFlag.equals("1")) {
							logger.info("MergeCheck_EC begin");
							ChkCheckServiceHelper.check(calContext);
							logger.info("MergeCheck_EC end");
						}

						String pc = parentOrgNode.getCurrency();
						ICalContext pcctx = new CalContext(modelNum, orgNode.getNumber(), yearNum, periodNum, scenarioNum, pc);
						pcctx.setProperty("reporttype", CHKReportType.mergecombine.getSign());
						pcctx.setProperty("chksourcetype", ChkSourceEnum.MERGE);
						pcctx.setProperty("orgparent", parentOrgNode.getId());
						pcctx.setProperty("orgpnumber", parentOrgNode.getNumber());
						pcctx.setProperty("originalOrgId", entry.getKey());

						// The parent-currency check runs only when the parent has a currency that
						// differs from the org's; otherwise it would repeat the entity-currency
						// check.
						if (pc != null && !pc.equals(ec) && (autoCalFlag.equals("0") || autoCalFlag.equals("2"))) {
							logger.info("MergeCheck_PC begin");
							ChkCheckServiceHelper.check(pcctx);
							logger.info("MergeCheck_PC end");
						}
					}
				} catch (Exception e) {
					logger.error("MergeCheckErrorInfo:\n", e);
				} finally {
					latch.countDown();
				}
			});
		}
		try {
			// After every task finishes, the progress record ends as TERMINATION if abort was
			// flagged and SUCCESS otherwise, and a log entry is written; progress id 0 skips both.
			latch.await();
			if(progressId != 0 ){
				ProgressStatusEnum status ;
				if (AbortThreadHelper.isAbortMergerProcess(progressId)) {
					status = ProgressStatusEnum.TERMINATION;
				} else {
					status = ProgressStatusEnum.SUCCESS;
				}
				DynamicObject mergeProgress = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
				mergeProgress.set("fstatus", status.getCode());
				mergeProgress.set("endtime", TimeServiceHelper.now());
				SaveServiceHelper.save(new DynamicObject[]{mergeProgress});
				// 记录操作到日志里
				String opDescription = String.format("%1$s %2$s %3$s %4$s%5$s", orgNumber, yearNum, periodNum, MergeTaskTypeEnum.CheckUp.getText(), status.getText());
				OperationLogUtil.writeOperationLog(MergeTaskTypeEnum.CheckUp.getText(), opDescription, modelId, "bcm_mergecontrollist");
			}
		} catch (InterruptedException e) {
			// Interruption while waiting is rethrown unchecked, so the progress record keeps its
			// processing status.
			throw new RuntimeException(e);
		}
	}

	private McContext getMcContext(FixedItem fixedItem) {
		return new McContext(fixedItem.getModel(), fixedItem.getScenario(), fixedItem.getFy(), fixedItem.getPeriod(), fixedItem.getOrgList());
	}

	private ExecuteContext fillExecuteContext(FixedItem fixedItem, boolean isForceExec) {
		ExecuteContext ctx;
		// Serializes the selected orgs as "id,number;" pairs and drops the trailing separator; for
		// example orgs (1,"A") and (2,"B") give "1,A;2,B".
		ctx = new ExecuteContext(fixedItem.getModel(), fixedItem.getOrg(), fixedItem.getFy(), fixedItem.getPeriod(), fixedItem.getScenario(), isForceExec);
		ctx.setUserId(RequestContext.get().getCurrUserId());
		Collection<SimpleItem> orgList = fixedItem.getOrgList();
		if (CollectionUtils.isNotEmpty(orgList)) {
			StringBuilder str = new StringBuilder();
			orgList.forEach(t -> str.append(t.<Long>getId()).append(",").append(t.getNumber()).append(";"));
			str.deleteCharAt(str.length() - 1);
			ctx.put("orgs", str.toString());
		}
		return ctx;
	}

	private ExecuteContext fillExecuteContext(FixedItem fixedItem, MergeCondition condition) {
		// Forced execution needs a non-null condition with mergeCondition 2; with a null
		// condition, none of the flags below are set.
		boolean isForceExec = (null != condition && condition.getMergeCondition() == 2);
		ExecuteContext ctx = fillExecuteContext(fixedItem, isForceExec);
		if (null != condition) {
			// Each skip flag is on only when its condition value is 1, and mergeAll only when the
			// scope is 1.
			ctx.setMergeAll(condition.getMergeScope() == 1);
			ctx.setSkipCheck(condition.getInterCheckCondition() == 1);
			ctx.setSkipPcRule(condition.getPcRuleCondition() == 1);
			ctx.setSkipEcRule(condition.getEcRuleCondition() == 1);
			ctx.setSkipInvElim(condition.getInvElimCondition() == 1);
			ctx.setSkipCommPaperElim(condition.getCommonPaperElimCondition() == 1);
			ctx.setSkipIntrElim(condition.getIntrElimCondition() == 1);
		}
		return ctx;
	}

	/**
	 * 给定时任务使用
	 *
	 * @param condition  合并条件
	 * @param fixedItem  合并详情
	 * @return 上下文
	 */
	public ExecuteContext fillExecuteContextForTask(FixedItem fixedItem, MergeCondition condition) {
		return fillExecuteContext(fixedItem, condition);
	}

	private DynamicObject saveMergeProgressInfo(FixedItem fixedItem, long userId, long orgId, boolean isAll) {

		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long fyId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		String fyNum = fixedItem.getFyNum();
		DynamicObjectCollection orgChildren;
		// The whole merge uses all descendants, and a partial merge uses getDirectOrgChildren;
		// both are filtered by the merge structure before counting.
		if (isAll) {
			orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
		} else {
			orgChildren = OrgServiceHelper.getDirectOrgChildren(modelId, orgId, true);
		}
		FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNum, periodId);
		EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);

		int leafCount = 0;
		int subOrgCount = 0;
		List<Long> subOrgIds = new ArrayList<>();
		for (DynamicObject org : orgChildren) {
			if (org.getBoolean("isleaf")) {
				leafCount++;
			} else {
				subOrgCount++;
				subOrgIds.add(org.getLong("id"));
			}
		}

		Date now = TimeServiceHelper.now();
		// The id is generated before saving so that the progress cache and the data-source log
		// rows can refer to it.
		long id = GlobalIdUtil.genGlobalLongId();
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
		obj.set("id", id);
		obj.set("userid", userId);
		obj.set("orgid", orgId);
		obj.set("fstatus", ProgressStatusEnum.PROCESSING.getCode());
		obj.set("tasktype", MergeTaskTypeEnum.OneKeyMerge.getCode());
		obj.set("issueid", modelId);
		obj.set("scenarioid", scenarioId);
		obj.set("yearid", fyId);
		obj.set("periodid", periodId);
		obj.set("orgleafcount", leafCount);
		obj.set("orgsubcount", subOrgCount);
		obj.set("begintime", now);

		SaveServiceHelper.save(new DynamicObject[]{obj});
		ProgressCacheHelper.initProcess(id);

		// merge set log data
		QFilter qcf = new QFilter("model", "=", modelId);
		qcf.and("scenario", "=", LongUtil.toLong(scenarioId));
		qcf.and("year", "=", fyId);
		qcf.and("period", "=", periodId);
		qcf.and("org", "in", subOrgIds);
		DynamicObjectCollection mergeDataSets = QueryServiceHelper.query("bcm_mergesetentity", "org, mergedatasource", new QFilter[]{qcf});
		Map<Long, String> mdsMap = new HashMap<>(mergeDataSets.size());
		for (DynamicObject mds : mergeDataSets) {
			mdsMap.put(mds.getLong("org"), mds.getString("mergedatasource"));
		}

		long logId = obj.getLong("id");
		List<DynamicObject> mergeSetLogs = new ArrayList<>(subOrgIds.size());
		for (Long tempOrgId : subOrgIds) {
			DynamicObject mergeSetLog = BusinessDataServiceHelper.newDynamicObject("bcm_mergedatasetlog");
			mergeSetLog.set("logid", logId);
			mergeSetLog.set("org", tempOrgId);
			mergeSetLog.set("modifier", userId);
			mergeSetLog.set("modifytime", now);
			String value = mdsMap.get(tempOrgId);
			if (null != value) {
				mergeSetLog.set("mergedatasource", value);
			} else {
				mergeSetLog.set("mergedatasource", MergeDataSourceEnum.SIRpt.getIndex());
			}
			mergeSetLogs.add(mergeSetLog);
		}
		SaveServiceHelper.save(mergeSetLogs.toArray(new DynamicObject[0]));

		return obj;
	}

	public ResultBox updateCheckStatus(FixedItem fixedItem, boolean isComplete, Boolean includeChildren) {
		McContext mcContext = getMcContext(fixedItem);
		Map<String, Object> includeMap = new HashMap<>(2);
		// includeChildren is passed through the data map unchanged, and may be null, for the
		// check-complete executors to read.
		includeMap.put("includeChildren", includeChildren);
		mcContext.setDataMap(includeMap);
		IMergeExecutor srv;
		if (isComplete) {
			srv = new CheckCompleteExecutor();
		} else {
			srv = new CheckCancelCompleteExecutor();
		}
		return srv.doSubmit(mcContext);
	}

	public ResultBox versioned(FixedItem fixedItem, Map<String, Object> resultMap) {
		McContext mcContext = getMcContext(fixedItem);
		mcContext.setDataMap(resultMap);
		IMergeExecutor srv = new DataVersionedExecutor();
		return srv.doSubmit(mcContext);
	}

	public ResultBox cancelVersioned(FixedItem fixedItem, Map<String, Object> resultMap) {
		McContext mcContext = getMcContext(fixedItem);
		mcContext.setDataMap(resultMap);
		IMergeExecutor srv = new DataCancelVersionedExecutor();
		return srv.doSubmit(mcContext);
	}

	/**
	 * Model-level configuration switch that turns merge-completion notices on or off.
	 */
	private boolean isSendMessageByCslExecute(Long modelId) {
		return ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_NOTICE_BY_MERGE.getNumber());
	}

	/**
	 * One cache entry per progress id holds the set of org numbers calculated during that
	 * smart-merge run.
	 */
	private String getOrgsCacheKey(Long progressId) {
		return "CslExecuteOrgs_" + progressId;
	}

	/**
	 * 智能合并中 已计算的组织保存信息
	 *
	 * @param progressId 智能合并进度
	 * @param orgNumber  已计算的组织
	 */
	public void saveOrgCacheByCalc(Long progressId, String orgNumber, Long modelId) {
		// Does nothing when notices are off. The DLock on the cache key serializes this
		// read-modify-write across concurrent calculation threads; when the lock is not acquired
		// within 10000 ms, the org is only logged and is left out of the notice.
		if (!isSendMessageByCslExecute(modelId)) {
			return;
		}
		String cacheKey = getOrgsCacheKey(progressId);
		long millis = 10000;
		try (DLock lock = DLock.create(cacheKey)) {
			if (lock.tryLock(millis)) {
				try {
					Set<String> orgNumbers = AppCacheServiceHelper.get(cacheKey, Set.class);
					if (null == orgNumbers) {
						orgNumbers = new HashSet<>(16);
					}
					orgNumbers.add(orgNumber);
					AppCacheServiceHelper.put(cacheKey, orgNumbers, 1800);
				} finally {
					lock.unlock();
				}
			} else {
				logger.info(String.format("进度[%s]中组织[%s]存入计算消息通知缓存失败，获取锁超时",
						progressId, orgNumber));
			}
		}
	}

	/**
	 * 智能合并中 已计算的组织发送消息通知
	 *
	 * @param progressId 智能合并进度
	 * @param entryOrgId 智能合并组织
	 */
	public void sendMessageByCalc(Long progressId, Long entryOrgId, FixedItem fixedItem) {
		Long modelId = fixedItem.getModelId();
		String cacheKey = getOrgsCacheKey(progressId);
		Set<String> orgNumbers = AppCacheServiceHelper.get(cacheKey, Set.class);
		// An empty set or notices turned off returns before the try block, so the cache entry is
		// then left in place.
		if (CollectionUtils.isEmpty(orgNumbers) || (!isSendMessageByCslExecute(modelId))) {
			return;
		}
		try {
			Map<String, Set<Long>> org2users = MemberPermHelper.getHasEntityPermByNumber(fixedItem.getModelId(), orgNumbers.stream().collect(Collectors.toList()));
			// Users with permission on several calculated orgs are deduplicated, so each gets one
			// notice.
			List<Long> userList = org2users.values().stream().flatMap(s -> s.stream()).distinct().collect(Collectors.toList());
			if (CollectionUtils.isEmpty(userList)) {
				return;
			}
			String orgName = MemberReader.findEntityMemberById(modelId, entryOrgId).getName();
			String scene = MemberReader.findScenaMemberById(modelId, fixedItem.getScenarioId()).getName();
			String fy = MemberReader.findFyMemberById(modelId, fixedItem.getFyId()).getName();
			String period = MemberReader.findPeriodMemberById(modelId, fixedItem.getPeriodId()).getName();
			String username = RequestContext.get().getUserName();

			String title = ResManager.loadKDString("智能合并消息通知", "MergeControlService_17", "fi-bcm-business", new Object[0]);
			String content = String.format(ResManager.loadKDString("【%1$s】在【%2$s】【%3$s】【%4$s】【%5$s】执行了智能合并",
					"MergeControlService_18", "fi-bcm-business", new Object[0]), username, scene, fy, period, orgName);

			MessageServiceUtil.sendMessageByNotice(title, content, userList);
		} finally {
			// The cache entry is removed once a send has been attempted, whether or not any users
			// were found.
			AppCacheServiceHelper.remove(cacheKey);
		}
	}

	/**
	 * 向被催办组织的有权限用户发送催办消息
	 *
	 * @param currentOrg 当前组织
	 * @param orgNumbers 被催办的组织编码
	 * @param title      消息标题，单独定义
	 */
	private void sendMessageByReminder(DynamicObject currentOrg, List<String> orgNumbers, String title) {
		if (CollectionUtils.isEmpty(orgNumbers)) {
			return;
		}
		// The model, year, scenario and period shown in the message are read from currentOrg's
		// parent object, not from a FixedItem.
		DynamicObject parent = (DynamicObject) currentOrg.getParent();
		Long modelId = parent.getLong("model.id");

		Map<String, Set<Long>> org2users = MemberPermHelper.getHasEntityPermByNumber(modelId, orgNumbers);
		if (org2users.isEmpty()) {
			return;
		}

		String contentFmt = ResManager.loadKDString("请按时提交【%1$s】【%2$s】【%3$s】【%4$s】", "MergeControlService_19", "fi-bcm-business", new Object[0]);


		String modelNumber = parent.getString("model.number");
		String fy = parent.getString("year.name");
		String scene = parent.getString("scenario.name");
		String period = parent.getString("period.name");

		// Sends one notice per org to that org's permitted users; the arguments fill the scene,
		// year, period and org name placeholders.
		for (Map.Entry<String, Set<Long>> entry : org2users.entrySet()) {
			String orgNumber = entry.getKey();
			String orgName = MemberReader.findEntityMemberByNum(modelNumber, orgNumber).getName();
			String content = String.format(contentFmt, scene, fy, period, orgName);
			MessageServiceUtil.sendMessageByNotice(title, content, entry.getValue().stream().collect(Collectors.toList()));
		}
	}


	/**
	 * 合并流程催办：催办当前期间流程未提交的下级组织。
	 *
	 * @param fixedItem  公共参数 ， currentOrg 当前登录的组织，用于寻找下级组织进行催办
	 */
	public void mergeReminder(FixedItem fixedItem, DynamicObject currentOrg) {
		// Takes the visible, structure-filtered descendants without the current org, then removes
		// non-merge orgs and their children before looking up flow status.
		DynamicObjectCollection orgTree = getOrgTreeSimple(fixedItem,currentOrg.getLong("id"), false, false, false);
		OrgServiceHelper.delNoMergeOrgListAllChildren(orgTree, fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId(), currentOrg.getLong("id"));
		if (CollectionUtils.isEmpty(orgTree)) {
			return;
		}
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long yearId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		Set<Long> orgIds = orgTree.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		Map<Long, MergeData> mcDataMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);
		// Every org whose ec flow status is not "C" (shown as submitted by getFlowName) is
		// reminded.
		List<String> orgNumbers = mcDataMap.entrySet().stream().filter(e -> !Objects.equals("C", e.getValue().getMergeStatus().getFlow().getStatus())).map(e -> e.getValue().getOrgNode().getNumber()).collect(Collectors.toList());

		String title = ResManager.loadKDString("智能合并流程催报", "MergeControlService_20", "fi-bcm-business", new Object[0]);
		sendMessageByReminder(currentOrg, orgNumbers, title);
	}

	/**
	 * 合并任务催办
	 *
	 * @param fixedItem    公共参数
	 * @param currentOrg   当前登录的组织，用于寻找下级组织进行催办
	 */
	public String taskReminder(FixedItem fixedItem, DynamicObject currentOrg) {
		// Returns null when there is nothing to remind or once reminders are sent; otherwise
		// returns a message explaining why no reminder was sent.
		DynamicObjectCollection orgTree = getOrgTreeSimple(fixedItem,currentOrg.getLong("id"), false, false, false);
		OrgServiceHelper.delNoMergeOrgListAllChildren(orgTree, fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId(), currentOrg.getLong("id"));
		if (CollectionUtils.isEmpty(orgTree)) {
			return null;
		}

		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long yearId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();

		List<TaskRecordModel> taskRecordList = UserTaskHelper.getTaskRecordByMerge(modelId, scenarioId, yearId, periodId);
		if (CollectionUtils.isEmpty(taskRecordList)) {
			String resultMsg = ResManager.loadKDString("当前期间不存在合并任务。", "MergeControlService_22", "fi-bcm-business", new Object[0]);
			return resultMsg;
		}
		// Only the first merge task record is checked for completion.
		if (TaskReocrdStatusEnum.COMPLETE == taskRecordList.get(0).getTaskRecordStatus()) {
			String resultMsg = String.format(ResManager.loadKDString("当前期间合并任务“%s”已完成。", "MergeControlService_23", "fi-bcm-business", new Object[0]), taskRecordList.get(0).getTaskTemplateModel().getName());
			return resultMsg;
		}
		// Copied orgs are mapped to their base members, since user tasks are stored against those
		// ids.
		Set<Long> orgIds = QueryMemberDetailsHelper.change2BaseMember(orgTree.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
		String selectProperties = "id,member";
		DynamicObjectCollection userTaskList = UserTaskHelper.queryUserTaskList(modelId, orgIds, taskRecordList.stream().map(e -> e.getId()).collect(Collectors.toSet()), TaskStatusEnum.PROCESSING, selectProperties);
		if (CollectionUtils.isEmpty(userTaskList)) {
			String resultMsg = String.format(ResManager.loadKDString("当前组织“%s”范围内不存在合并任务。", "MergeControlService_24", "fi-bcm-business", new Object[0]), currentOrg.getString("name"));
			return resultMsg;
		}
		List<String> orgNumbers = userTaskList.stream().map(e -> MemberReader.findEntityMemberById(modelId, e.getLong("member")).getNumber()).collect(Collectors.toList());
		String title = ResManager.loadKDString("智能合并任务催报", "MergeControlService_21", "fi-bcm-business", new Object[0]);
		sendMessageByReminder(currentOrg, orgNumbers, title);

		return null;
	}

	public DynamicObjectCollection getOrgTreeSimple(FixedItem fixedItem, Long pid, boolean isContainSelf, boolean onlyMergeOrg, boolean isContainName) {
		DynamicObjectCollection orgTree = new DynamicObjectCollection();
		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long yearId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		String yearNum = fixedItem.getFyNum();
		// Builds rows from the cached member tree instead of querying each org. The row type comes
		// from a one-row query of pid, so rows hold id, memberid, number, copyfrom and, when
		// requested, name.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, pid);
		List<IDNumberTreeNode> list = new ArrayList<>(orgNode.getAllChildren().size() + 1);
		if (isContainSelf) {
			list.add(orgNode);
		}
		list.addAll(orgNode.getAllChildren());
		DynamicObjectType entityType = getOrg(modelId, pid, isContainName).getDynamicObjectType();

		for (IDNumberTreeNode node : list) {
			DynamicObject org = new DynamicObject(entityType);
			org.set("id", node.getId());
			org.set("number", node.getNumber());
			org.set("memberid", node.getId());
			org.set("copyfrom", node.getCopyfromId());
			if (isContainName) {
				org.set("name", node.getName());
			}
			orgTree.add(org);
		}
		List<Long> allOrgId = orgTree.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		//过滤没有权限的成员
		Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", allOrgId);
		List<DynamicObject> dynList = orgTree.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());
		orgTree = new DynamicObjectCollection();
		orgTree.addAll(dynList);
		FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
		EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTree);
		// onlyMergeOrg removes every non-merge org; otherwise dealNoMergeOrgList runs only when
		// names are included.
		if (onlyMergeOrg) {
			OrgServiceHelper.delNoMergeOrgListAll(orgTree, modelId, scenarioId, yearId, periodId);
		} else {
			if (isContainName) {
				OrgServiceHelper.dealNoMergeOrgList(orgTree, modelId, scenarioId, yearId, periodId);
			}
		}
		return orgTree;
	}

	private DynamicObjectCollection getOrg(Long modelId, long orgId, boolean isContainName) {
		QFilter qcs = new QFilter("model", "=", modelId);
		qcs.and("id", "=", orgId);
		// The selected fields fix the row type that getOrgTreeSimple reuses, so the fields it sets
		// must be present here.
		String ORGSELECT_FIELDS = "id,id as memberid,number,copyfrom";
		if (isContainName) {
			ORGSELECT_FIELDS = ORGSELECT_FIELDS + ",name";
		}
		return QueryServiceHelper.query("bcm_entitymembertree", ORGSELECT_FIELDS, new QFilter[]{qcs});
	}
}
