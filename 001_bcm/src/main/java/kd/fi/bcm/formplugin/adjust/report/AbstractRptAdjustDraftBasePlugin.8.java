package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * Draft-side base for report adjustments. It saves sheet rows per currency, keeps debit and credit
 * totals in the page cache, and keeps linkage and check-record mappings consistent with the rows
 * that remain.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener,IAfterEventHandle {


	/**
	 * 处理删除的分录行产生的关联的校验记录.
	 * 删除关联行后,删除对应的映射关系,并更新已不再被引用的校验记录的分录状态;联动页面不处理.
	 */
	private void dealCheckRecordEntryList() {
		// Linkage pages hold no check-record mappings of their own, so there is nothing to
		// reconcile.
		if (isLinkPage()) return;//联动页面无需处理
		//1.找出处理之后所有表格里被引用的联动调整的ID,用来分析出哪些调整行被删除了
		Set<Long> adjustDataIds = new HashSet<>(16);
		for (Integer num : getEffectRows()) {
			Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(getEffectiveSheet().getCell(num, createOrGetIndexMap().get("groupnum")));
			if (adjustDataInfo != null) {
				adjustDataIds.add(LongUtil.toLong(adjustDataInfo.get("id")));
			}
		}
		//2.找出 联动调整记录的校验记录的映射关系
		DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping",
				"id,elim.id,elimentry.id,linkid", new QFilter[] { new QFilter("model", "=", getModelId()),
						new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
						new QFilter("elim.id", "=", getAdjustModel().getId()) });

		//3.获得需要删除关联的校验记录,获得需要删除的映射.
		List<Long> checkEntryIds = new ArrayList<>(16);
		List<Long> needDeleteMappingIds = new ArrayList<>(16);
		List<Long> allCheckEntryIds = new ArrayList<>(10);
		mappings.stream().forEach(e -> {
			// A mapping whose adjustment row is no longer on any sheet row belongs to a deleted
			// row. Its check entry and the mapping itself are queued for cleanup.
			if (!adjustDataIds.contains(e.getLong("elimentry.id"))) {
				checkEntryIds.add(e.getLong("linkid"));
				needDeleteMappingIds.add(e.getLong("id"));
			}
			// Every linked check entry is collected, including still-referenced ones, so the query
			// below sees each record's full set of entries from this adjustment.
			allCheckEntryIds.add(e.getLong("linkid"));
		});
		//3.处理被删除的联动分录行关联的校验记录
		if (!checkEntryIds.isEmpty()){
			//分析哪些校验记录已经没有被引用的分录了,只有一个校验记录所有的分录都不再被引用时,才处理此校验记录
			Map<Long,Boolean> checkDataMap = new HashMap<>(16);
			QueryServiceHelper.queryDataSet("CheckConstant.FORM_CHECKRECORD", "bcm_checkrecord", "id,entryentity.id",
					new QFilter[]{new QFilter("entryentity.id","in",allCheckEntryIds)},null,-1).forEachRemaining(e->{
				// computeIfAbsent never overwrites false while put always writes false. A record
				// stays true only if every one of its entries is unreferenced, whatever order rows
				// arrive in.
				if (checkEntryIds.contains(e.getLong("entryentity.id"))){
					//已不再被引用的分录
					checkDataMap.computeIfAbsent(e.getLong("id"),v->true);
				}else {
					//仍被引用的分录,只要有一个仍被引用,则不处理此校验记录
					checkDataMap.put(e.getLong("id"),false);
				}
			});
			//4.1 待更新状态的校验记录
			List<Long> deleteCheckIds = new ArrayList<>(10);
			checkDataMap.forEach((k,v)->{
				if (v){
					deleteCheckIds.add(k);
				}
			});
			//4.2 真删需要删除的映射
			DeleteServiceHelper.delete("bcm_linkadjust_mapping",new QFilter[]{new QFilter("id","in",needDeleteMappingIds)});
			//4.3 更新校验记录分录状态
			AdjustmentServiceHelper.updateCheckEntryState(deleteCheckIds,false);
		}
	}

	/**
	 * 创建联动调整.
	 */
	private RptAdjustStatusEnum createLink(String oldStatus, RptAdjustStatusEnum saveStatus, long newSourceid,
			IPageCache pageCache, AdjustModel model, DynamicObject t) {
		String linkCreateType = getAdjustModel().getLinkCreateType();
		// Linkage is built only when the create type is empty or set to auto-create; any other
		// type returns the status unchanged.
		boolean mustCondition = kd.bos.util.StringUtils.isEmpty(linkCreateType)
				|| linkCreateType.equals(AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
		if (!mustCondition) return saveStatus;//仅在联动创建类型为空或自动生成调整时创建联动

		//0.如果已存在联动生成的分录，仅在状态改变或直接修改单据时重新生成联动，否则直接返回
		QFBuilder sourceQF = new QFBuilder();
		// Both this adjustment and its linkage source are searched, so a linkage row hanging off
		// either one counts as already generated.
		sourceQF.add("adjust", "in", new Long[] { newSourceid, model.getLinkagelinksourceId() });
		sourceQF.add("entrysource",
				"in",
				new String[] { EntrySourceEnum.MANUALLINKAGECREATE.getValue() +"", EntrySourceEnum.CHECKLINKAGECREATE.getValue() +"", EntrySourceEnum.INVLINKAGECREATE.getValue()+"" });

		if (QueryServiceHelper.exists("bcm_rptadjustdata", sourceQF.toArray())) {
			//状态改变(相对于编辑状态 而言)，重新生成联动
			boolean flag = !oldStatus.equals(saveStatus.status()) && RptAdjustStatusEnum.COMMIT!=saveStatus;
			//直接修改单据 则需要更新联动
			boolean isAutoCreateLink= flag || isModifyStatus();
			if (!isAutoCreateLink)return saveStatus;
		}
		//1.确定是否需要生成联动
		//2.创建联动
		LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(),
				getAdjustModel().getYearId(), getAdjustModel().getScenarioId(), getAdjustModel().getPeriodId(),
				Collections.singletonList(newSourceid), Boolean.TRUE);
		LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();

		// If a generated linkage row has incomplete dimensions, the save falls back to TEMPSAVE in
		// three places at once: the stored adjustment, the page cache flag and the in-memory
		// model. These must stay in step for later steps to see the same status.
		if (!linkageDataCollector.createLinkageIsOk(newSourceid)) {
			getView().showTipNotification(ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。",
					"AbstractRptAdjustDraftBasePlugin_70", "fi-bcm-formplugin", new Object[0]), 5000);
			pageCache.put("isSuccess", "false");
			saveStatus = RptAdjustStatusEnum.TEMPSAVE;
			DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
			sourceAdjust.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
			SaveServiceHelper.update(new DynamicObject[] { sourceAdjust });
			model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());//对model状态的重置
			return saveStatus;
		}
		return saveStatus;
	}


	/**
	 * 写操作日志.
	 *
	 * @param operation
	 *          操作名称
	 * @param isSuc
	 *          是否成功
	 */
	protected void writeOperationLogForConsole(String operation, boolean isSuc) {
		StringJoiner sj = new StringJoiner(" ");
		String modelnumber = MemberReader.findModelNumberById(getAdjustModel().getModelId());
		sj.add(getAdjustModel().getNumber());
		//关联实体
		if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
		// The entity name is added only for relation processes, so the log text has three or four
		// parts.
		sj.add(MemberReader.findEntityMemberById(getAdjustModel().getModelId(),getAdjustModel().getMergeId()).getName());
		}
		
		sj.add(MemberReader.findFyMemberById(modelnumber, getAdjustModel().getYearId()).getName()).add(MemberReader.findPeriodMemberById(modelnumber,getAdjustModel().getPeriodId()).getName());
		String txt = isSuc ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
		// The log text reads like "number [entity] year period ,operationResult".
		writeLog(operation, String.format("%1$s ,%2$s%3$s ", sj.toString(), operation, txt));
	}


	@Override
	public String getBizEntityNumber() {
		return "bcm_adjustoffset_entry";
	}

	protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
		return null;
	}
	
	/**
	 * get multi-currency dataobject list for batch save.
	 * 
	 * @param datetmp
	 *            template dataobject
	 * @param multipleCurrency
	 *            the list of multi-currencys
	 * @param muitlCurrencyIndexMap
	 *            the index map of muti-currency, currency->index
	 * @return multi-currency dataobject list.
	 */
	private List<DynamicObject> getMultiCurrencyDataList(DynamicObject datetmp, List<DimMember> multipleCurrency,
			Map<String, Integer> muitlCurrencyIndexMap) {
		List<DynamicObject> datalist = null;
		List<DynamicObject> singleCurrcydatalist = getData2Save(datetmp, multipleCurrency, muitlCurrencyIndexMap);
		// An empty result is returned as null, not as an empty list.
		if (singleCurrcydatalist != null && !singleCurrcydatalist.isEmpty()) {
			datalist = new ArrayList<>(10);
			datalist.addAll(singleCurrcydatalist);
		}

		return datalist;
	}

	/** 按缓存中的合计值重置状态栏 */
	public void resetMoney() {
		String debtor = getPageCache().get("debtorTo");
		String lender = getPageCache().get("lenderTo");
		// This must run after recalMoneyFromCache has cached both totals. new BigDecimal on a null
		// string throws NullPointerException.
		setReportStausBar(new BigDecimal(debtor), new BigDecimal(lender));
	}
	//--------------------------------------------------------接口暴露-------------------------------------------------------------

	/** 计算合计值 */
	protected void calMoney() {
		recalMoneyFromCache();
	}
	/** 以缓存中的数据为准 */
	protected void recalMoneyFromCache() {
		// step1.重新累计余额类型和累计借贷金额
		int size = getEffectiveSheet().getMaxRowCount();
		// Row 0 is excluded. For example, a max row count of 5 checks rows 1 to 4.
		List<Integer> effectRows = IntStream.range(1,size).boxed().collect(Collectors.toList());

		BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(getAdjustModel().getBalancetype());
		// UNBALANCE is totalled as BALANCE, so the status bar always shows summed debits and
		// credits.
		if (balanceTypeEnum == BalanceTypeEnum.UNBALANCE) {
			balanceTypeEnum = BalanceTypeEnum.BALANCE;
		}
		// 从缓存中表格值获取值
		Map<String, AdjustBalanceCheckModel> map = new AdjustBalanceCheckService(getModelId())
				.checkAdjustBalance(

						isCalcBefore(),
						balanceTypeEnum.getIndex(), getAdjustModel(),
						getEffectiveSheet(), effectRows);

		BigDecimal debtor = new BigDecimal(0);
		BigDecimal lender = new BigDecimal(0);
		for (AdjustBalanceCheckModel value : map.values()) {
			debtor = debtor.add(value.getDebitSum());
			lender = lender.add(value.getCreditSum());
		}
		// These cached strings are what resetMoney later reads back.
		getPageCache().put("debtorTo", debtor.toString());
		getPageCache().put("lenderTo", lender.toString());
		setReportStausBar(debtor, lender);

	}

	protected boolean isCalcBefore() {
		return false;
	}

	private void setDisplayContent(String status) {
		if (status != null) {
			StatusBarModel statusBarModel = new StatusBarModel();
			statusBarModel.setStatus(status);
			SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
		}
	}

	/**
	 * 借贷不平衡时，设置选中行和ui提示.
	 *
	 * @param groupnumIndex
	 *          分组列的索引
	 * @param group
	 *          错误数据所在的行索引
	 * @param effectiveSheet
	 *          当前页签视图
	 * @param cellValues
	 *          请求参数
	 * @param needSetGroupCellValue
	 *          是否重置分组列的值
	 * @param balanceType
	 *          平衡类型
	 */
	private void dealBanlanceError(int groupnumIndex, List<Integer> group, Sheet effectiveSheet, List<Map<String, Object>> cellValues,
			boolean needSetGroupCellValue, String balanceType) {
		// rc is the row span from the first to the last grouped row, gaps included. For example,
		// group [2,3,6] gives 3 + (6-3-1) = 5 rows, which selects rows 2 to 6. This assumes the
		// group is non-empty and ascending.
		int rc = group.size();
		for (int z = 0; z < group.size(); z++) {
			if (z + 1 < group.size()) {
				int row = group.get(z);
				int nextRow = group.get(z + 1);
				if (nextRow - row > 1) {
					rc = rc + nextRow - row - 1;
				}
			}
		}
		Map<String, Object> params = AdjustModelUtil.packedSelectCellMap(group.get(0), 0, rc,
				effectiveSheet.getMaxColumnCount());
		SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport", params);

		// A balance type of "3" gets the per-organization message; every other type gets the
		// grouping message.
		if ("3".equals(balanceType)) {
			getView().showTipNotification(ResManager.loadKDString(
					"选中区域数据各组织借贷不平衡，请检查各组织的借贷是否平衡，或者修改平衡类型。",
					"AbstractRptAdjustDraftBasePlugin_71", "fi-bcm-formplugin", new Object[0]));
		} else {
			getView().showTipNotification(ResManager.loadKDString(
					"选中区域数据的借贷不平衡，请检查分组设置，或者重新指定分组，或者修改平衡类型。",
					"AbstractRptAdjustDraftBasePlugin_72", "fi-bcm-formplugin", new Object[0]));
		}
		getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(group));
		// Blocks closing the window while an unbalanced selection is pending.
		getPageCache().put("canCloseWindow", String.valueOf(false));

		if (needSetGroupCellValue) {
			// Passing null clears the group numbers of the offending rows, both in the sheet and
			// in the client update list.
			setGroupCellValue(group, groupnumIndex, effectiveSheet, cellValues, null);//此方法为重置分组，在错误号分组后，需要将分组编号置为空
		}

	}

	private void setGroupCellValue(List<Integer> group, int groupnumIndex, Sheet effectiveSheet,
                                   List<Map<String, Object>> cellValues, String value) {
		for (Integer integer : group) {
			int row = integer;
			Cell groupCell = effectiveSheet.getCell(row, groupnumIndex);
			groupCell.setValue(value);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, groupnumIndex, value));
		}

	}

    //-------------------------------------内部业务方法------------------------------------------------------------------

	private List<DynamicObject> getData2Save(DynamicObject datetmp) {
		return getData2Save(datetmp, null, null);
	}

    private List<DynamicObject> getData2Save(DynamicObject datetmp, List<DimMember> multipleCurrency,
                                             Map<String, Integer> muitlCurrencyIndexMap) {
		//获取当前维度和维度索引的映射关系
        Map<String, Integer> indexmap = createOrGetIndexMap();
        List<Integer> effectRow = getEffectRows();
        AdjustModel model = getAdjustModel();
        List<DynamicObject> datalist = null;
        if (!isMultiCurrencySave()) {
            datalist = new ArrayList<>(effectRow.size());
        } else if(effectRow != null && multipleCurrency != null){
            // The capacity is rows times currencies, for example 10 rows × 3 currencies = 30. If
            // multi-currency save has no currency list, datalist stays null.
            datalist = new ArrayList<>(effectRow.size() * multipleCurrency.size());
        }

        Sheet effectiveSheet = getEffectiveSheet();
        String orgid = String.valueOf(getAdjustModel().getMergeId());
        if (effectRow != null) {

            for (int i = 0; i < effectRow.size(); i++) {
                int r = effectRow.get(i);
                // A linkage page saves only rows whose entry source is a linkage source.
                if (isLinkPage() && !EntrySourceEnum.getLinkList().contains(getAdjustSheetHandler()
                        .getCellValue(r, createOrGetIndexMap().get("entrysource"),Integer.class))) {
                    continue;//联动页面仅保存联动分录
                }
                String currrntOrgCurNumber = null;
                Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(r);
                Pair<String, String> currPair = resloveRowCurrency(r,
                        defaultCurrMap.get("number").toString());
                String curid = currPair.p1 == null ? defaultCurrMap.get("id").toString() : currPair.p1;
                String curnumber = currPair.p2;
                // The row's own resolved currency is kept here, because curnumber is overwritten
                // in the foreign-currency loop below.
                currrntOrgCurNumber = curnumber;
                if (isMultiCurrencySave()){
                    // 默认币种作为本位币(sheet表本来的金额作为本位币)
                    singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                    // 其它外币对应数据
                    for (DimMember currMember : multipleCurrency) {
                        curnumber = currMember.getNumber();
                        curid =  String.valueOf(currMember.getId());
                        singleRptaAdjustData(datetmp, indexmap, muitlCurrencyIndexMap, effectRow, model, curnumber, curid,
                                datalist, orgid, effectiveSheet,i,true,currrntOrgCurNumber,i,false);
                    }
                }else {
                    // 默认币种作为本位币(sheet表本来的金额作为本位币)
                    singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                }

                
            }
        }
        return datalist;
		
	}
	
	/**
	 * 解析当前行币种值
	 * 
	 * @param row  row
	 * @return pair<id:number>
	 */
	protected Pair<String, String> resloveRowCurrency(int row) {
		indexMap = createOrGetIndexMap();
		String currNum = null;
		Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
		// With no currency column, the form's currency is used. Failing that, RAdj falls back to
		// DC and other processes to EC.
		if (currIndex == null) { // 表格中没有币种列,取界面上的币种
			DynamicObject curr = (DynamicObject) getValue(sugarF7Key("bcm_currencymembertree",
					"Currency"));
			if (curr != null) {
				currNum = curr.getString("number");
			} else {
				currNum = "RAdj".equals(getAdjustModel().getProcess()) ? "DC" : "EC";
			}

		} else {
			Cell currCell = getEffectiveSheet().getCell(row, currIndex);
			// A cell without a member number passes null on, and the conversion below then
			// resolves null.
			if (currCell.getUserObject("membnumber") != null) {
				currNum = (String) currCell.getUserObject("membnumber");
			}
		}
		return resloveRowCurrency(row, currNum);
	}
	
	/**
	 * 币种为DC或EC时，根据实体成员找到对应的币种实际值.
	 * 
	 * @param row  当前行
	 * @param cvtCurrencyNum 转换币种number(为当前行的默认币种或原始币种值)
	 * @return pair<id:number>
	 */
	protected Pair<String, String> resloveRowCurrency(int row, String cvtCurrencyNum) {
		boolean isRAdj = "ERAdj".equals(getAdjustModel().getProcess()) || "RAdj".equals(getAdjustModel().getProcess());
		boolean isDc = "DC".equals(cvtCurrencyNum);
		boolean isEc = "EC".equals(cvtCurrencyNum);
		// For these processes DC reads the entity's conversion currency ("cvtcurrency"). EC, and
		// DC elsewhere, reads its "Currency" property.
		boolean isPc = isDc && ("CCADJ".equals(getAdjustModel().getProcess()) || "EJE".equals(getAdjustModel().getProcess()) || "CADJ".equals(getAdjustModel().getProcess()) || "ADJ".equals(getAdjustModel().getProcess())||"RAdj".equals(getAdjustModel().getProcess()));
		DimMemberNode dimMemberNode = null;
		if (isEc || isDc) {
			indexMap = createOrGetIndexMap();
			// Relation processes take the entity from the merge node. Others read the row's entity
			// cell, which must then exist in the index map.
			if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
				dimMemberNode = getInputMemberReader().resolveSingleDimMemInputValue(
						DimTypesEnum.ENTITY.getNumber(), getAdjustModel().getMergeId());

			} else {
				dimMemberNode = getInputMemberReader()
						.resolveSingleDimMemInputValue(
								DimTypesEnum.ENTITY.getNumber(), LongUtil.toLong(getEffectiveSheet().getCell(row, indexMap.get(DimTypesEnum.ENTITY.getNumber()))
										.getUserObject("membid")));
			}

		}
		// Currencies other than DC or EC are looked up as given.
		cvtCurrencyNum = dimMemberNode == null ? cvtCurrencyNum
				: (String) dimMemberNode.getProperty(isPc ? "cvtcurrency" : "Currency");
		return Pair.onePair(MemberReader.findCurrencyMemberByNum(getCtx().getModelNum(), cvtCurrencyNum).getId()
				.toString(), cvtCurrencyNum);
	}

	
	protected Map<String, Object> getDefaultCurrByRowIndex(int row) {
		Map<String, Object> member = new HashMap<>(16);
		if (isCurrInSpread()) {
			// This uses the indexMap field without rebuilding it, so createOrGetIndexMap must have
			// run first.
			Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
			Cell currCell = getEffectiveSheet().getCell(row, currIndex);
			// A missing cell leaves the map empty, and callers then find no id or number.
			if (currCell != null) {
				member.put("id", currCell.getUserObject("membid"));
				member.put("number", currCell.getUserObject("membnumber"));
				member.put("name", currCell.getUserObject("membname"));
			}
		} else {
			DynamicObject currDy = getModel().getDataEntity().getDynamicObject(
					sugarF7Key("bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber()));
			// Without a currency in the sheet or on the form, saving cannot continue.
			if (currDy == null) {
				throw new KDBizException(ResManager.loadKDString("通用维输入币不能为空。",
						"AbstractRptAdjustDraftBasePlugin_73", "fi-bcm-formplugin", new Object[0]));
			}
			member.put("id", currDy.getLong("id"));
			member.put("number", currDy.getString("number"));
			member.put("name", currDy.getString("name"));
		}
		return member;
	}
	

}
