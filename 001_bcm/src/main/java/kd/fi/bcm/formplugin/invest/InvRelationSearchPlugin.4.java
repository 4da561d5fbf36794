package kd.fi.bcm.formplugin.invest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.service.InvShareholdingValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,
		TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener {

	/**
	 * 保存动态股比
	 */
	private void saveDynamicStockRadio(InvRelationLogService logService) {
		//先收集数据，再统一入库
		Set<DynamicObject> needUpdateData = new HashSet<>(16);
		Set<DynamicObject> needNewSaveData = new HashSet<>(16);
		Set<Long> needDeleteData = new HashSet<>(16);
		//包括标记删除的
		DynamicObjectCollection doc = queryDynamicStockRadio("-1");
		// groupingBy rejects a null key, so every queried record must carry a status. Only "0"
		// (live) and "1" (deleted) are used below.
		Map<String, List<DynamicObject>> groupBystatusMap =
				doc.stream().collect(Collectors.groupingBy(entry -> entry.getString("status")));

		//key为id
		Map<Long, DynamicObject> dyns = groupBystatusMap.get("0") != null ? groupBystatusMap.get("0")
				.stream().collect(Collectors.toMap(entry -> entry.getLong("id"), entry -> entry, (
						first, second) -> first))
				: new HashMap<>(16);

		//被标记删除的动态股比
		//key为 '持股企业（投资单位）编码&被投企业编码&变动类型编码'
		Map<String, DynamicObject> deletedDyns = groupBystatusMap.get("1") != null ?
				groupBystatusMap.get("1").stream().collect(Collectors.toMap(
						entry -> generateKey(entry, false), entry -> entry, (first, second) -> first)) :
				new HashMap<>(16);

		//页面数据
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");

		//查出页面数据和页面删除数据
		Set<Long> rowIds = rows.stream().map(entry -> entry.getLong("stockradioid")).collect(
				Collectors.toSet());
		// Live records whose id is not the stockradioid of any page row are only marked with
		// status "1" later, never physically removed, so they can be revived by key.
		needDeleteData.addAll(
				dyns.keySet().stream().filter(id -> !rowIds.contains(id)).collect(Collectors.toSet()));
		needDeleteData.stream().map(dyns::get).forEach(logService::logDynamicDelete);

		// seq is the row's position on the page. It is stored as seqnum for every branch so the
		// saved order follows the grid.
		int seq = 0;
		for (DynamicObject row : rows) {
			DynamicObject dataOld = dyns.get(row.getLong("stockradioid"));
			if (dataOld != null) {
				needUpdateData.add(copyRowDataToDyn(row, dataOld, seq));
				// 动态股比更新
				logService.logDynamicModify(row, dataOld, row.getDynamicObject("changetype"));
			} else if (deletedDyns.get(generateKey(row, true)) != null) {
				needUpdateData.add(copyRowDataToDyn(row, deletedDyns.get(generateKey(row, true)), seq));
				// 新增动态股比
				logService.logDynamicAddNew(row, row.getDynamicObject("changetype"));
			} else {
				DynamicObject newDynObject =
						BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
				//预先生成全局ID
				newDynObject.set("id", GlobalIdUtil.genGlobalLongId());
				needNewSaveData.add(copyRowDataToDyn(row, newDynObject, seq));
				// 新增动态股比
				logService.logDynamicAddNew(row, row.getDynamicObject("changetype"));
			}
			seq++;
		}
		// The three writes share one transaction: mark deletions, insert new records, then update
		// existing ones. Any failure writes a failed-save operation log, rolls everything back and
		// rethrows, so no partial save survives. The logService calls above have already run by
		// this point.
		try (TXHandle txHandle = TX.required()) {
			try {
				//先标删除
				InvDynamicStockRatioHelper.updateDynStockRadioStatus(needDeleteData, "1");
				//再新增
				InvDynamicStockRatioHelper.newAddSave(needNewSaveData);
				//最后更新
				InvDynamicStockRatioHelper.updateDynStockRadioInfo(needUpdateData);
			} catch (Throwable throwable) {
				writeOperationLog(getOperationSave(), getOperationStstusFail());
				txHandle.markRollback();
				throw throwable;
			}
		}
	}

	/**
	 * 将entryentity100的属性拷到动态股比的属性
	 *
	 * @param row    当前行
	 * @param oldDyn 旧动态股比
	 * @return 新的动态股比
	 */
	private DynamicObject copyRowDataToDyn(DynamicObject row, DynamicObject oldDyn, int seq) {
		// Builds a fresh object from the old one but keeps the old id, so the save updates that
		// record rather than inserting a duplicate.
		DynamicObject newDynObject =
				BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
		//先克隆数据
		DynamicObjectUtils.copy(oldDyn, newDynObject);
		//使用旧ID
		newDynObject.set("id", oldDyn.getLong("id"));
		String selectedNodeId = this.getPageCache().get("nodeSelected");
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		selectedOrgId = getEntityBaseMemberId(selectedOrgId);
		IDataModel dataModel = getModel();
		// These are read without null checks, so callers must validate first; checkF7 is that
		// guard.
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");

		Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
		Date now = TimeServiceHelper.now();

		newDynObject.set("model", model.getLong("id"));
		newDynObject.set("scenario", scenario.getLong("id"));
		newDynObject.set("year", year.getLong("id"));
		newDynObject.set("scenario", scenario.getLong("id"));
		newDynObject.set("period", period.getLong("id"));
		newDynObject.set("merge", selectedOrgId);

		newDynObject.set("shareholder", row.getLong("shareholder100.id"));
		newDynObject.set("investeecompany", row.getLong("investeecompany100.id"));
		newDynObject.set("invchangetype", row.getLong("changetype.id"));
		newDynObject.set("confirmopenscale", row.getBigDecimal("confirmopenscale"));
		newDynObject.set("confirmchangescale", row.getBigDecimal("confirmchangescale"));
		newDynObject.set("confirmsharescale", row.getBigDecimal("confirmsharescale"));
		newDynObject.set("modifierid", userId);
		newDynObject.set("modifytime", now);
		newDynObject.set("status", "0");
		newDynObject.set("level", 2);
		newDynObject.set("seqnum", seq);

		//关联模板设置
		DynamicObjectCollection invelimtemplate = newDynObject.getDynamicObjectCollection("invelimtemplate");
		// Cleared so the saved templates are exactly the page's list, not those copied from the
		// old record.
		invelimtemplate.clear();
		//获取设置的模板字符串
		if (StringUtils.isNotEmpty(row.getString("linktempid100"))) {
			// The value is a ";"-separated id list with empty segments skipped, e.g. "11;;22;"
			// gives two template entries.
			String[] split = row.getString("linktempid100").split(";");
			for (String id : split) {
				if (StringUtils.isNotEmpty(id)) {
					DynamicObject dynamicObject = invelimtemplate.addNew();
					dynamicObject.set("fbasedataid", id);
				}
			}
		}
		return newDynObject;
	}

	/**
	 * 生成唯一主键
	 */
	private String generateKey(DynamicObject e, boolean isRowData) {
		// Page rows and stored records use different field names, but both must yield the same
		// "shareholder&investee&changetype" number string, e.g. "A01&B02&C1", for deleted records
		// to be matched.
		if (isRowData) {
			return String.join("&", e.getString("shareholder100.number"),
					e.getString("investeecompany100.number"), e.getString("changetype.number"));
		} else {
			return String.join("&", e.getString("shareholder.number"),
					e.getString("investeecompany.number"), e.getString("invchangetype.number"));
		}
	}

	/**
	 * 校验动态股比数据
	 */
	private List<String> validateDynamicStockRadio() {

		String selectedNodeId = this.getPageCache().get("nodeSelected");

		// Each early return gives an empty list, which callers read as "no errors". Validation
		// passes silently when no node is selected, checkValue fails or checkF7 reports a problem.
		if (StringUtil.isEmptyString(selectedNodeId)) {
			return Collections.emptyList();
		}
		if (!checkValue()) {
			return Collections.emptyList();
		}
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		if (this.checkF7(selectedOrgId) != null) {
			return Collections.emptyList();
		}
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");

		long modelId = getModelId();
		String msgHead = ResManager.loadKDString("动态股比第%1$s条数据 ", "InvRelationSearchPlugin_5",
				"fi-bcm-formplugin", new Object[]{});
		return validateBeforeSave(selectedOrgId, rows, modelId, msgHead);

	}

	/**
	 * 校验体系、情景、财年、期间及合并节点是否已选择
	 */
	private String checkF7(Long selectedOrgId) {
		IDataModel dataModel = getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");

		// An org id of 0 counts as not selected.
		if (model == null || year == null || scenario == null || period == null
				|| selectedOrgId == 0L) {
			return ResManager.loadKDString("请正确选择体系情景财年期间合并节点。", "InvRelationSearchPlugin_9",
					"fi-bcm-formplugin", new Object[0]);
		}
		return null;
	}

	private List<String> validateBeforeSave(Long selectedOrgId, Collection<DynamicObject> rows,
			long modelId, String msgHead) {
		AtomicInteger atomicInteger = new AtomicInteger(0);
		InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);

		String shareholderPropName = ResManager.loadKDString("投资单位", "InvRelationSearchPlugin_101",
				"fi-bcm-formplugin", new Object[]{});
		String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchPlugin_102",
				"fi-bcm-formplugin", new Object[]{});

		InvValidateHelper<DynamicObject> validate =
				new InvValidateHelper<DynamicObject>(validator).add(() -> validator.notNull("shareholder100",
								shareholderPropName))
						.add(() -> validator.notNull("investeecompany100", investedCompanyPropName))
						.add(() -> validator.notNull("changetype",
								ResManager.loadKDString("变动类型", "InvRelationSearchPlugin_103",
										"fi-bcm-formplugin", new Object[]{})))
						.add(() -> validator.notNull("confirmopenscale",
								ResManager.loadKDString("确认期初持股比例", "InvRelationSearchPlugin_104",
										"fi-bcm-formplugin", new Object[]{})))
						.add(() -> validator.notNull("confirmsharescale",
								ResManager.loadKDString("确认期末持股比例", "InvRelationSearchPlugin_105",
										"fi-bcm-formplugin", new Object[]{})))
						.add(() -> validator.notNull("confirmchangescale",
								ResManager.loadKDString("确认确认变动持股比例", "InvRelationSearchPlugin_106",
										"fi-bcm-formplugin", new Object[]{})))
						.add(() -> validator.ratioBetween0To100("confirmopenscale",
								ResManager.loadKDString("确认期初持股比例", "InvRelationSearchPlugin_104",
										"fi-bcm-formplugin", new Object[]{})))
						.add(() -> validator.ratioBetween0To100("confirmsharescale",
								ResManager.loadKDString("确认期末持股比例", "InvRelationSearchPlugin_105",
										"fi-bcm-formplugin", new Object[]{})))
						.add(() -> validator.independentOrg("shareholder100.number", shareholderPropName))
						.add(() -> validator.independentOrg("investeecompany100.number", investedCompanyPropName))
						.add(() -> validator.notEquals("shareholder100.number", "investeecompany100.number"))
						.add(() -> validator.uniqueComboByKey("changetype.number",
								new String[]{"shareholder100.number", "investeecompany100.number"}));

		List<Integer> errorRows = new ArrayList<>(16);

		// The counter is bumped for every row in filter, so inside flatMap it holds the 1-based
		// number of the row being handled. This holds only because the outer stream is sequential.
		// If the third row fails, the head is formatted with 3 and index 2 is recorded for
		// selection.
		List<String> collect = rows.stream().map(validate::doValidate).filter((list) -> {
			atomicInteger.getAndIncrement();
			return !list.isEmpty();
		}).flatMap((list) -> {
			int i = atomicInteger.get();
			errorRows.add(i - 1);

			// The row number is inserted only when the head contains "%1$s"; otherwise the head is
			// used as is.
			String head = Optional.ofNullable(msgHead)
					.map((h) -> h.contains("%1$s") ? String.format(h, i) : h).orElse("");
			// Collecting to a list keeps encounter order even from a parallel stream, so messages
			// stay in order.
			return list.parallelStream().map((msg) -> head + msg);

		}).collect(Collectors.toList());
		selectRows("entryentity100", errorRows);
		return collect;
	}

	/**
	 * 校验非动态股比
	 *
	 * @return 校验消息
	 */
	private List<String> validateStaticStockRadio() {
		List<String> rs = new ArrayList<>(16);
		long modelId = getModelId();
		String selectedNodeId = this.getPageCache().get("nodeSelected");
		if (StringUtil.isEmptyString(selectedNodeId)) {
			return Collections.emptyList();
		}
		if (!checkValue()) {
			return Collections.emptyList();
		}
		Map<String, String> number2NameMap = new HashMap<>(16);
		List<String> checkDirectRs = new ArrayList<>(16);
		InvRelationTypeHelper.consumeStaticRelationsType(modelId,
			(TripleConsumer) (number, name, isUse) -> _lambda$validateStaticStockRadio$46(number2NameMap,
					(String) number, (ILocaleString) name, (Boolean) isUse));

		// Checks relation types 1 to 25, one grid each, entryentity1 to entryentity25.
		for (int i = 0; i < 25; i++) {
			InvValidateHelper<DynamicObject> validate = getInvValidateHelper(i);

			int type = i + 1;
			String entity = "entryentity" + type;
			//获得页签名称
			String relationType = number2NameMap.get(String.valueOf(type));
			String msgHead = ResManager.loadKDString("%1$s第%2$s条数据 ", "InvRelationSearchPlugin_107",
					"fi-bcm-formplugin", new Object[]{});
			AtomicInteger atomicInteger = new AtomicInteger(0);
			DynamicObjectCollection rows = this.getModel().getEntryEntity(entity);

			List<Integer> errorRows = new ArrayList<>(16);
			rs.addAll(rows.stream()
					.map(validate::doValidate)
					.filter((list) -> {
						atomicInteger.incrementAndGet();
						return !list.isEmpty();
					}).flatMap((list) -> {
						String head = Optional.ofNullable(msgHead).map((h) -> {
							int rowNumber = atomicInteger.get();
							// Row indexes are recorded only inside this map, i.e. only when
							// msgHead is non-null.
							errorRows.add(rowNumber - 1);
							return String.format(h, relationType, rowNumber);
						}).orElse("");
						return list.parallelStream().map((msg) -> head + msg);

					}).collect(Collectors.toList()));
			selectRows(entity, errorRows);
			if (InvRelaTypeEnum.DirectRelaType.getType().equals(String.valueOf(type))) {
				checkDirectRs = checkDirectRelas(rows, String.valueOf(type));
			}
		}

		// Direct-relation findings alone are only shown as a tip and not returned, so they do not
		// fail validation. If other errors exist, they join the returned list.
		if (!checkDirectRs.isEmpty()
				&& rs.isEmpty()) {
			this.getView().showTipNotification(String.join("\n", checkDirectRs));
		} else {
			rs.addAll(checkDirectRs);
		}

		return rs;
	}

	private void selectRows(String entity, List<Integer> errorRows) {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entity);
		// Clears any earlier selection first so only this run's failing rows are highlighted. The
		// last failing row gets focus.
		entryGrid.selectRows(-1);
		if (!errorRows.isEmpty()) {
			int[] rowNumbers = new int[errorRows.size()];
			for (int j = 0; j < errorRows.size(); j++) {
				rowNumbers[j] = errorRows.get(j);
			}
			entryGrid.selectRows(rowNumbers, rowNumbers[rowNumbers.length - 1]);
		}
	}

	private InvValidateHelper<DynamicObject> getInvValidateHelper(int i) {
		int type = i + 1;
		String relaType = String.valueOf(type);
		String shareholder = "shareholder" + type;
		String investedCompany = "investeecompany" + type;
		String shareholderNumber = "shareholder" + type + ".number";
		String investedCompanyNumber = "investeecompany" + type + ".number";
		String minConfirmScale = "minconfirmscale" + type;
		String rowPkKey = "invrelation" + type + "_id";

		InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(getModelId());
		String shareholderPropName = ResManager.loadKDString("投资单位", "InvRelationSearchPlugin_101",
				"fi-bcm-formplugin", new Object[]{});
		String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchPlugin_102",
				"fi-bcm-formplugin", new Object[]{});
		InvValidateHelper<DynamicObject> validate =
				new InvValidateHelper<DynamicObject>(validator).add(() -> validator.nonEmptyAndUndeletedDependentSource("bcm_invrelation",
								rowPkKey, shareholder, "shareholder", shareholderPropName))
						.add(() -> validator.nonEmptyAndUndeletedDependentSource(
								"bcm_invrelation", rowPkKey, investedCompany, "investeecompany", investedCompanyPropName))
						.add(() -> validator.independentOrg(shareholderNumber, shareholderPropName))
						.add(() -> validator.independentOrg(investedCompanyNumber, investedCompanyPropName))
						.add(() -> validator.uniqueCombo(relaType, new String[]{shareholderNumber, investedCompanyNumber}));

		// Types 1 to 3 check confirmed plus minority ratio. All other types check the minority
		// ratio alone.
		if (i < 3) {
			String confirmScale = "confirmscale" + type;
			return validate.add(() -> validator.stockRadioSumLessThen100(
					ResManager.loadKDString("确认持股比例+少数持股比例", "InvRelationSearchPlugin_108",
							"fi-bcm-formplugin", new Object[]{}), new String[]{confirmScale, minConfirmScale}));
		}
		return validate.add(() -> validator.stockRadioSumLessThen100(
				ResManager.loadKDString("持股比例", "InvRelationSearchPlugin_109", "fi-bcm-formplugin",
						new Object[]{}), new String[]{minConfirmScale}));
	}

	/**
	 * A single message is shown as a tip. Several are joined by line breaks into one OK dialog.
	 */
	private void showValidateMsg(IFormView view, List<String> result) {
		if (result.isEmpty()) {
			return;
		} else if (result.size() == 1) {
			view.showTipNotification(result.get(0));
		} else {
			view.showConfirm(ResManager.loadKDString("校验不通过！", "InvRelationSearchPlugin_110",
					"fi-bcm-formplugin", new Object[]{}), String.join("\n", result), MessageBoxOptions.OK,
					ConfirmTypes.Default, null);
		}
	}

	/**
	 * Returns true when a problem was found and shown, false when the structure is acceptable.
	 */
	private boolean validateMergeStruct() {
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("mergestruct");
		long numberBlankCount =
				entryColl.stream().map((en) -> en.get("mergeorgnumber")).filter(StringUtils::isBlank)
						.count();
		// isBlank also catches null, so the grouping below never sees a null or blank number key.
		if (numberBlankCount > 0) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("合并架构信息设置组织编码不能为空，%1$s条数据存在编码为空。", "MergeDataSetListPlugin_12", "fi-bcm-formplugin", new Object[0]), numberBlankCount));
			return true;
		} else {
			Map<String, Long> number2Count = entryColl.stream().collect(Collectors.groupingBy((en) -> en.getString("mergeorgnumber"), Collectors.counting()));
			Set<String> repNumbers = number2Count.entrySet().stream().filter((en) -> en.getValue() > 1L).map(Map.Entry::getKey).collect(Collectors.toSet());
			if (!repNumbers.isEmpty()) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("合并架构信息设置组织编码不能重复，%1$s存在重复。", "MergeDataSetListPlugin_13", "fi-bcm-formplugin", new Object[0]), String.join(",", repNumbers)));
				return true;
			} else {
				return false;
			}
		}
	}
}
