/*
 * Builds dynamic shareholding ratio records for each selected consolidation node from the period's
 * investment transactions. calculateResult loads the share relations between leaf companies of the
 * merge org and resolves, for each transaction, the org versions in effect at that time through
 * queryEffectiveOrgList. It files the transaction under every common parent of holder and investee
 * that appears in the parameter's org unit list. Transactions accumulate in merge2relaKey2NodeMap
 * through queryDynamicStockNode, and the resulting DynamicStockNode trees are then walked to stamp
 * context fields onto each output record. Nothing here clears that map.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.DynamicStockNode;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.invstructuretable.model.OrgPathNode;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 动态占比计算(最小公共父节点算法)
 *
 */
class MinParentDynamicStockCalculate extends AbstractDynamicStockCalculate {

	//最小公共父节点+(持股企业+被持股企业) ：动态占比节点信息
	private final Map<String, Table<String, String, DynamicStockNode>> merge2relaKey2NodeMap = new HashMap<>(16);

	public MinParentDynamicStockCalculate(InvStructureContext ctx, InvDynamicStockParam param) {
		super(ctx, param);
	}


	@Override
	public List<DynamicObject> calculateResult() {
		// Only transactions where both holder and investee are leaf companies under the merge org
		// are loaded. initNewlyAdded changes are excluded, and investdate must fall between the
		// period's start and end dates.
		Set<String> leafChildrenNumSet = TreeStructureServiceHelper.getNumbers(getCtx().queryMergeOrg().getAllChildren(0));
		QFBuilder qf = new QFBuilder("model","=", getCtx().getModelId());
		qf.add("sharecase","=", getCtx().getShareCaseId());
		qf.add("shareholder.number","in", leafChildrenNumSet);
		qf.add("investeecompany.number","in", leafChildrenNumSet);
		qf.add("invchangetype.number","!=", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
		qf.add("investdate","<=", getCtx().getEndDate());
		qf.add("investdate",">=", getCtx().getStartDate());

		// Sorting by date replays transactions in time order. Within one date, records are ordered
		// by the change flag descending, which the loop below reads to decide when to reload org
		// versions.
		DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invsharerela", String.join(",", InvDynamicStockRatioHelper.getInvShareRelaSelectField()), qf.toArray(),null).orderBy(new String[]{"investdate asc", "invchangetype.change desc"});
		DynamicObjectCollection shareRelaDyList = ORMUtil.toDynamicObjectCollection(ds, "bcm_invsharerela");

		//查询所有公司合并路径
		Set<Long> orgPathScope = new HashSet<>();
		// Gathers the ids on every org path of every holder and investee, so one change-record
		// query covers all orgs the loop can meet.
		for (DynamicObject shareRela : shareRelaDyList) {
			orgPathScope.addAll(getCtx().queryOrgPathNode(shareRela.getString("shareholder.number")).allIdPath());
			orgPathScope.addAll(getCtx().queryOrgPathNode(shareRela.getString("investeecompany.number")).allIdPath());
		}

		//获取公司变更记录
		DynamicObjectCollection orgRecords = EntityVersioningUtil.getOrgChangeRecordNoName(orgPathScope);
		// The starting org versions are those in effect in the period before the current one.
		// Element 0 names the year member and element 1 the period member.
		String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(getCtx().getModelNum(), getCtx().getFyNum(), getCtx().getPeriodNum(), true);
		Long lastYear = MemberReader.findFyMemberByNum(getCtx().getModelNum(), lastPeriodIncludeYear[0]).getId();
		Long lastPeriod = MemberReader.findPeriodMemberByNum(getCtx().getModelNum(), lastPeriodIncludeYear[1]).getId();
		Table<String, Long, IDNumberTreeNode> effectiveOrgList = queryEffectiveOrgList(lastYear, lastPeriod, null, new ArrayList<>(orgRecords));

		Map<String, ChangeTypeModel> invChangeTypeModel = InvestServiceHelper.getInvChangetypeModel(getCtx().getModelId());
		Map<String, OrgPathNode> tempMap = new HashMap<>();
		//遍历投资交易信息
		for (DynamicObject shareRela : shareRelaDyList) {
			// A change type that names a related type is replaced by that type before its change
			// flag is read.
			ChangeTypeModel changeType = invChangeTypeModel.get(shareRela.getString("invchangetype.number"));
			if (StringUtils.isNotEmpty(changeType.relatedChangeType())) {
				changeType = invChangeTypeModel.get(changeType.relatedChangeType());
			}
			// A flag of "1" rebuilds the effective org table for the current period as of this
			// transaction's investdate. The path cache is cleared because paths built from the old
			// table would be stale.
			if ("1".equals(changeType.change())) {
				effectiveOrgList = queryEffectiveOrgList(getCtx().getFyId(), getCtx().getPeriodId(), shareRela.getDate("investdate"), new ArrayList<>(orgRecords));
				tempMap.clear();
			}

			String shareholderNum = shareRela.getString("shareholder.number");
			String investeecompanyNum = shareRela.getString("investeecompany.number");
			// Each row maps a consolidation scheme id to that company's effective node, so a
			// company present in several schemes yields several nodes, which are merged into one
			// path.
			Collection<IDNumberTreeNode> shareholderIds = effectiveOrgList.row(shareholderNum).values();
			Collection<IDNumberTreeNode> investeecompanyIds = effectiveOrgList.row(investeecompanyNum).values();

			// Paths are cached by company number until the next reload. For example, if A holds B
			// and then A holds C, A's path is built once and reused.
			OrgPathNode shareHolderPath = tempMap.computeIfAbsent(shareholderNum, key -> new OrgPathNode().mergeAllOrgNode(shareholderIds));
			OrgPathNode investPath = tempMap.computeIfAbsent(investeecompanyNum, key -> new OrgPathNode().mergeAllOrgNode(investeecompanyIds));

			//查询被持股企业与持股企业的第一共同父节点
			shareHolderPath.getCommonPathNode(investPath).stream()
					.filter(mergeNum -> getParam().getOrgUnitNumLists().contains(mergeNum))
					.forEach(mergeNum -> {
						//放入共同合并节点的持股关系MAP
						queryDynamicStockNode(mergeNum, shareholderNum, investeecompanyNum).addChildDynamicStockInfo(shareRela);
					});
		}

		List<DynamicObject> result = new ArrayList<>();
		merge2relaKey2NodeMap.forEach((mergeNum, stockNodeTable) -> {
			//获取当前传入的所选合并节点
			IDNumberTreeNode mergeNode = MemberReader.findEntityMemberByNum(getCtx().getModelNum(), mergeNum);
			//持股企业 -> 被持股企业 -> 节点
			for (Table.Cell<String, String, DynamicStockNode> cell : stockNodeTable.cellSet()) {
				// The same number is looked up as an InternalCompany member for the holder side
				// and as an Entity member for the investee side, because the output record
				// references the two dimensions separately.
				IDNumberTreeNode shareholder = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "InternalCompany", cell.getRowKey());
				IDNumberTreeNode investeecompany = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "Entity", cell.getColumnKey());

				InvDynamicStockRatioHelper.iteratorDynamicStockNode(cell.getValue(), (changeType, tempDy) -> {
					tempDy.set("model", getCtx().getModelId());
					//设定上下文信息
					tempDy.set("scenario", getCtx().getScenarioId());
					tempDy.set("year", getCtx().getFyId());
					tempDy.set("period", getCtx().getPeriodId());
					tempDy.set("status", "0");
					tempDy.set("modifytime", getCtx().curDate());
					tempDy.set("modifierid", RequestContext.getOrCreate().getCurrUserId());
					tempDy.set("sharecase", getCtx().getShareCaseId());

					//设定动态占比信息
					tempDy.set("shareholder", shareholder.getId());
					tempDy.set("investeecompany", investeecompany.getId());
					tempDy.set("merge", mergeNode.getId());

					// Only level 2 records under calculation type 2 pass through
					// keepModifyDynamicStock. Level 3 details and other calculation types are
					// added without that call.
					if (getParam().calType() == 2 && tempDy.getInt("level") == 2) {
						keepModifyDynamicStock(mergeNode.getNumber(), shareholder.getNumber(), investeecompany.getNumber(), changeType, tempDy);
					}
					result.add(tempDy);
				});
			}
		});
		return result;
	}

	/**
	 * Returns a table of company number by consolidation scheme id to effective org node for the
	 * given year and period, optionally limited by specialLastDate. The thread cache key holds the
	 * year, period and date but not orgRecords, so a later call in the same cache scope with the
	 * same key gets the first result.
	 */
	public Table<String, Long, IDNumberTreeNode> queryEffectiveOrgList(Long fyId, Long period, Date specialLastDate, ArrayList<DynamicObject> orgRecords) {
		return BcmThreadCache.get("queryEffectiveOrgList", fyId, period, specialLastDate, () -> {
			FilterOrgStructParam orgParam = new FilterOrgStructParam(getCtx().getModelId(), getCtx().getScenarioId(), fyId, period)
					.setOpenSortedDictionary(true)
					.setCheckStructInfo(ConfigServiceHelper.getBoolParam(getCtx().getModelId(), "isMergeInfoStruct"))
					.setSpecialLastDate(specialLastDate);
			//过滤后的公司
			Set<Long> effOrgIds = EntityVersioningUtil.filterOrgsByVersionNew(orgParam, orgRecords).keySet();

			//将公司按变动类型排序，先出现的排在前面
			//key:公司编码, value:排序后的公司id
			Map<String, List<Long>> sorted = EntityVersioningUtil.sortOrgByChangeType(getCtx().getModelNum(), null,
					effOrgIds, orgParam.getSortedDictionary());

			// Each company's ids arrive sorted by change type, so the first id met for a scheme is
			// kept and later ones for the same number and scheme are skipped. For example, ids
			// [11, 12] both under scheme 5 keep only 11.
			Table<String, Long, IDNumberTreeNode> effTable = HashBasedTable.create();
			sorted.forEach((childNum,sortedOrgList) -> {
				for (Long sortedOrgId : sortedOrgList) {
					IDNumberTreeNode sortedOrgNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", sortedOrgId);
					Long cslId = sortedOrgNode.getProperty("cslscheme.id");
					if (effTable.contains(childNum, cslId)) {
						continue;
					}
					effTable.put(childNum, cslId, sortedOrgNode);
				}
			});
			return effTable;
		});
	}

	/**
	 * Lazily creates the per-merge table and the node for the holder and investee pair. Repeated
	 * transactions between the same pair under one merge node therefore accumulate in one
	 * DynamicStockNode built with this calculator's scale.
	 */
	private DynamicStockNode queryDynamicStockNode(String mergeNum, String shareholder, String investeecompany) {
		Table<String, String, DynamicStockNode> table = merge2relaKey2NodeMap.computeIfAbsent(mergeNum, key -> HashBasedTable.create());
		DynamicStockNode stockNode = table.get(shareholder, investeecompany);
		if (stockNode == null) {
			stockNode = new DynamicStockNode(getCtx(), scale());
			table.put(shareholder, investeecompany, stockNode);
		}
		return stockNode;
	}
}
