/*
 * Builds check records from a multidimensional result set. doGroup keeps the nonzero rows that
 * pass the filters and turns the trade-currency rows into ReportData. It attaches the matching
 * reporting-currency and original-currency amounts by rewriting keys, then groups the data by
 * currency, entity pair and template. doConvert then turns each group into records for the entries
 * that match. Next, doDiff balances every record, converts diff-entry member numbers to ids and
 * renumbers the entries in sorted order. Last, doRemoveZero drops zero entries and records that
 * are left empty. Subclasses choose the template set through getElimType. All steps share the
 * state held in ctx.
 */
package kd.fi.bcm.business.check.executor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.diff.DiffHandler;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.ReportData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * 核对与对账模板取数逻辑
 */
public abstract class AbstractCheckExecutor implements ICheckExecutor {

	/**
	 * 上下文
	 */
	protected ICheckContext ctx;

	/**
	 * The context provides the templates, dimensions, field mapping, parent map and progress
	 * counter that every step reads.
	 */
	public AbstractCheckExecutor(ICheckContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public List<CheckRecord> check(List<CheckRecord> recs, DiffModeEnum mode) {
		// Balancing runs before zero removal, so any entry that balancing leaves at zero is
		// dropped as well; a non-null mode overrides each record's own diff mode.
		doDiff(recs, mode);
		doRemoveZero(recs);
		return recs;
	}

	@Override
	public List<CheckRecord> check(IMDResultSet rs) {
		// doGroup may return null, and doDiff and doRemoveZero both return early on null, so in
		// that case this method returns null.
		List<CheckRecord> recs = doGroup((MDResultSet) rs);
		// The step counter is advanced once after each of the three stages.
		ctx.getCheckParam().stepCount();

		doDiff(recs, null);
		ctx.getCheckParam().stepCount();

		doRemoveZero(recs);
		ctx.getCheckParam().stepCount();
		return recs;
	}


	/**
	 * 平衡数
	 */
	protected void doDiff(List<CheckRecord> recs, DiffModeEnum diffMode) {
		if (recs == null || recs.size() == 0) {
			return;
		}

		// The mode argument's value is used when it is given; otherwise each record's own diff
		// mode is used.
		recs.stream().forEach(e -> DiffHandler.balance(e, diffMode != null ? diffMode.getValue() : e.getDiffMode()));

		recs.stream().forEach(r -> r.getEntries().forEach(e -> {
			if (e.isDi()) {
				// 平衡差异行 差异情况将类目成员转换为ID
				e.setEntryorg(CheckUtil.getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, e.getEntryorgnumber()));
				// The my-company id is resolved only when the context supports that dimension.
				if (ctx.isSpptMyCompany()) {
					e.setEntrymycompany(CheckUtil.getMembIdFromCache(ctx, PresetConstant.MYCOMPANY_DIM, e.getEntrymycompanynumber()));
				}
				// The internal-company id is filled only when it is missing or zero and a number
				// exists to resolve it from.
				if (e.getEntrycompany() == null || e.getEntrycompany() == 0L) {
					if (e.getEntrycompanynumber() != null)
						e.setEntrycompany(CheckUtil.getMembIdFromCache(ctx, PresetConstant.INTERNALCOMPANY_DIM, e.getEntrycompanynumber()));
				}
			}
		}));
		// 平衡后排序
		recs.parallelStream().forEach(r -> r.getEntries().sort(CheckRecord.Entry::compareTo));
		// Sequence numbers are reassigned from 0 after sorting, so seq follows the sorted order.
		recs.stream().forEach(r -> {
			int i = 0;
			for (CheckRecord.Entry e : r.getEntries()) {
				e.setSeq(i++);
			}
		});
	}



	protected void doRemoveZero(List<CheckRecord> recs) {
		if (recs == null || recs.size() == 0) {
			return;
		}
		List<CheckRecord> needRemoveRec = new ArrayList<>(10);
		for (CheckRecord rec : recs) {
			// 移除全部金额为零的分录
			List<CheckRecord.Entry> entries = rec.getEntries();
			if (entries.size() > 0) {
				List<CheckRecord.Entry> needRemoveEntry = new ArrayList<>(10);
				for (CheckRecord.Entry entry : (entries)) {
					// compareTo ignores scale, so 0.00 also counts as zero and is removed.
					if (entry.getValue().compareTo(BigDecimal.ZERO) == 0) {
						needRemoveEntry.add(entry);
					}
				}
				if (needRemoveEntry.size() > 0) {
					// Removals are collected first and applied afterwards, so the list is never
					// changed while it is being iterated.
					entries.removeAll(needRemoveEntry);
				}
			}
			// A record that ends up with no entries is removed, and so is one that arrived with
			// none.
			if (entries.size() == 0) {
				needRemoveRec.add(rec);
			}
		}
		recs.removeAll(needRemoveRec);
	}

	/**
	 * 拿取源数据并分组
	 */
	@SuppressWarnings("all")
	protected List<CheckRecord> doGroup(MDResultSet rs) {
		// Returns null right away when the context has no template list for this executor's elim
		// type.
		List<CheckTmpl> tmpls = getTmplList(ctx);
		if (tmpls == null || tmpls.isEmpty()) {
			return null;
		}
		List<ReportData> datas = new ArrayList<>(rs.getFetchSize());
		// Rewinds the result set so that every row is read, even if it was iterated before.
		rs.beforeFirst();
		// 构建同rs下的本位币和原币数据
		Map<String, Row> ecDataMap = new HashMap<>();
		Map<String, Row> ocDataMap = new HashMap<>();
		while (rs.next()) {
			Row row = rs.getRow();
			// A row can fall into more than one bucket; for example, when the trade and reporting
			// currencies are the same, it becomes ReportData and is also indexed as a
			// reporting-currency row.
			if (checkRow(row)) {
				String tc = CheckUtil.getTc(ctx, row);
				String ec = CheckUtil.getEc(ctx, row);
				String currency = row.getString(PresetConstant.CURRENCY_DIM);
				if (currency.equals(tc)) {
					datas.add(buildReportData(row, ctx.getFieldMapped()));
				}
				if (currency.equals(ec)) {
					ecDataMap.put(genDataKey(ctx, row), row);
				}
				if (currency.equals("OC")) {
					ocDataMap.put(genDataKey(ctx, row), row);
				}
			}
		}
		boolean isChangeProcess = false;
		// 包含调整数据且启用了调整检查规则
		if (ctx.isIncludeADJ() && ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "isSupportCheckADJRule") && ctx.getProperty("rptdata") != null) {
			// 本位币数据改取rptdata中的行
			isChangeProcess = true;
			// Rows from rptdata are added to the reporting-currency index and replace any row
			// already stored under the same key.
			MDResultSet rptdata = (MDResultSet) ctx.getProperty("rptdata");
			rptdata.beforeFirst();
			while (rptdata.next()) {
				Row rptRow = rptdata.getRow();
				ecDataMap.put(genDataKey(ctx, rptRow), rptRow);
			}
		}

		for (ReportData data : datas) {
			String tc = CheckUtil.getTc(ctx, data.getRow());
			String ec = CheckUtil.getEc(ctx, data.getRow());
			//本位币
			data.setEc(ec);
			//交易币
			data.setTc(tc);

			// 生成本位币数据key
			String entity = data.getRow().getString(PresetConstant.ENTITY_DIM);
			String tcKey = genDataKey(ctx, data.getRow());
			// The key is the tc key with its currency part swapped, e.g. "...&currencyUSD&..."
			// becomes "...&currencyCNY&...". Because the pattern carries '&' on both sides, a
			// currency dimension sitting last in the key is not replaced.
			String ecKey = tcKey.replace("&" + PresetConstant.CURRENCY_DIM + tc + "&", "&" + PresetConstant.CURRENCY_DIM + ec + "&");
			if (isChangeProcess) {
				String realEntity = entity;
				// Under this path the process part TARPT becomes Rpt, and an entity such as A_B
				// becomes B, the text between the first and second underscores.
				ecKey = ecKey.replace("&" + PresetConstant.PROCESS_DIM + "TARPT" + "&", "&" + PresetConstant.PROCESS_DIM + "Rpt" + "&");
				if (entity.contains("_")) {
					realEntity = entity.split("_")[1];
				}
				ecKey = ecKey.replace(PresetConstant.ENTITY_DIM + entity + "&", PresetConstant.ENTITY_DIM + realEntity + "&");
			}
			//取本位币
			Row ecRow = ecDataMap.get(ecKey);
			if (ecRow != null) {
				data.setEcValue(ecRow.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
			} else {
				data.setEcValue(BigDecimal.ZERO);
			}

			// The original-currency key swaps only the currency part; the process and entity
			// rewrites above do not apply to it.
			String ocKey = genDataKey(ctx, data.getRow()).replace("&" + PresetConstant.CURRENCY_DIM + tc + "&", "&" + PresetConstant.CURRENCY_DIM + "OC" + "&");
			Row ocRow = ocDataMap.get(ocKey);
			if (ocRow != null) {
				data.setOcValue(ocRow.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
			} else {
				data.setOcValue(BigDecimal.ZERO);
			}

		}
		// Returns null when no row survived as trade-currency data.
		if (datas.size() == 0) {
			return null;
		}

		/**
		 * 第一层按币种分组，第二层按实体组合分组，第三层按核对模板分组
		 */
		Map<String, Map<EntityKey, Map<CheckTmpl, List<ReportData>>>> rows =
				datas.parallelStream().collect(Collectors.groupingBy(ReportData::getCurrency,
						Collectors.groupingBy(ReportData::genEntityKey,
								Collectors.groupingBy(e -> {
									return e.genCheckTmplKey(tmpls);
								}))));

		return doConvert(rows);
	}


	/**
	 * 核对模板元素过滤类型
	 */
	protected ElimTypeEnum getElimType() {
		// The default always throws, so a subclass must override this; doGroup calls it first,
		// through getTmplList.
		throw new KDBizException(ResManager.loadKDString("子类必须重写getElimType方法", "AbstractCheckExecutor_1", "fi-bcm-business", new Object[0]));
	}

	/**
	 * 拿取核对模板集合
	 */
	private List<CheckTmpl> getTmplList(ICheckContext ctx) {
		// May return null when the map has no entry for this type's number; doGroup treats that
		// the same as an empty list.
		return ctx.getCheckTmplMap().get(getElimType().getNumber());
	}

	/**
	 * 将rs数据转化为报表数据模型
	 */
	private ReportData buildReportData(Row row, Map<String, String> fieldMapped) {
		ReportData data = new ReportData(row, fieldMapped);
		// 根据币种对取出的金额做处理
		BigDecimal scaleValue = dealScale(ctx.getModel(), data.getScenario(), data.getCurrency(), data.getAccount(), row.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
		data.setValue(scaleValue);
		return data;
	}

	/**
	 * 根据币种对取出的金额做处理
	 */
	protected BigDecimal dealScale(Pair<Long, String> model, String scenario, String currency, String account, BigDecimal value) {
		// A null amount stays null, and doConvert later skips any data whose value is null.
		if (value == null) {
			return null;
		}
		Integer scale = CurrencyScaleHandler.getNewCurrencyScale(model.p1, scenario, currency, account);
		return CurrencyScaleHandler.handleByScaleEnum(value, scale);
	}

	/**
	 * 过滤行数据
	 */
	private boolean checkRow(Row row) {
		String entity = CheckUtil.convertToRealEntity(row.getString(PresetConstant.ENTITY_DIM));
		String iccompany = row.getString(PresetConstant.INTERNALCOMPANY_DIM);
		// Without my-company support, the row's own entity stands in as my company.
		String mycompany = CheckUtil.convertToRealEntity(ctx.isSpptMyCompany() ? row.getString(PresetConstant.MYCOMPANY_DIM) : entity);
		// A null amount makes compareTo throw, and the catch turns that into a rejection as well.
		try {
			// 金额为空或者0时过滤
			BigDecimal value = row.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField());
			if (BigDecimal.ZERO.compareTo(value) == 0) {
				return false;
			}
		} catch (Throwable t) {
			return false;
		}

		boolean isPass = true;
		if (ctx.isSpptMyCompany()) {
			// Looks up the common parent of the my-company and internal-company pair.
			Pair<Long, String> parent = ctx.getParentMap().get(EntityKey.genKey(mycompany, iccompany));
			if (parent != null && Objects.equals(parent.p2, entity)) {
				// 共同上级为当前实体时不参与核对
				isPass = false;
			}
		}
		if (ctx.isCompany()) {
			// 按公司核对时只保留本方或对方为当前公司的数据
			return isPass && (mycompany.equals(ctx.getCheckParam().getEntity().p2)
					|| iccompany.equals(ctx.getCheckParam().getEntity().p2));
		}
		return isPass;
	}

	/**
	 * 多维分组数据转换为核对记录
	 */
	@SuppressWarnings("all")
	private List<CheckRecord> doConvert(Map<String, Map<EntityKey, Map<CheckTmpl, List<ReportData>>>> rows) {
		// The parent map must be filled before this method runs, or a business exception is
		// thrown.
		Map<EntityKey, Pair<Long, String>> parentMap = this.ctx.getParentMap();
		if (parentMap == null) {
			throw new KDBizException(ResManager.loadKDString("未初始化两两公司的共同上级", "AbstractCheckExecutor_2", "fi-bcm-business", new Object[0]));
		}
		List<CheckRecord> recList = new ArrayList<>(rows.size());
		rows.forEach((currency, entityMap) -> {
			entityMap.forEach((entityKey, tmplMap) -> {
				// 跳过共同上级为根节点或本方与对方相同的组合
				if (!"Entity".equals(parentMap.get(entityKey).p2) && !(entityKey.getMycompany().equals(entityKey.getCompany()))) {
					// 共同上级状态为真时只记录锁定信息
					if (this.ctx.getOrgStatus().getOrDefault(parentMap.get(entityKey).p2, Boolean.FALSE))
						CheckUtil.saveLockInfo(ctx, parentMap.get(entityKey).p2, Long.valueOf("-1"));
					else
						tmplMap.forEach((tmpl, dataList) -> {
							// Templates with no number or with id 0 produce no records.
							if (tmpl.getNumber() == null || tmpl.getId() == 0L) {
								return;
							}
							List<Pair<ReportData, CheckTmpl.Entry>> dataPairs = new ArrayList<>(16);
							dataList.forEach(data -> {
								// Each data item is paired only with the first template entry it
								// matches; unmatched data is dropped.
								Optional<CheckTmpl.Entry> opt = tmpl.getEntries().stream().filter(te -> CheckRecordHelper.matchReportDataAndCheckTmplEntry(data, te)).findFirst();
								if (opt.isPresent() && data.getValue() != null) {
									dataPairs.add(Pair.onePair(data, opt.get()));
								}
							});
							// 无匹配数据不生成
							if (dataPairs.size() > 0) {
								// For example, pairs marked "0" and "1" under a template that is
								// not group debit/credit lead to six newCheckRecord calls: "0",
								// "1" and "2" for each value of the boolean flag; any null result
								// is skipped.
								boolean isContainsMyop = dataPairs.stream().anyMatch(p -> "0".equals(p.p2.getEntrymyop()));
								boolean isContainsMyOrOp = dataPairs.stream().anyMatch(p -> "1".equals(p.p2.getEntrymyop()) || "2".equals(p.p2.getEntrymyop()));
								if (isContainsMyop) {
									// rec1
									CheckRecord rec1Myop = CheckRecordHelper.newCheckRecord(ctx, currency, entityKey, tmpl, dataPairs, true, "0");
									if (rec1Myop != null) {
										recList.add(rec1Myop);
									}
								}
								if (isContainsMyOrOp) {
									CheckRecord rec1My = CheckRecordHelper.newCheckRecord(ctx, currency, entityKey, tmpl, dataPairs, true, "1");
									if (rec1My != null) {
										recList.add(rec1My);
									}
									CheckRecord rec1Op = CheckRecordHelper.newCheckRecord(ctx, currency, entityKey, tmpl, dataPairs, true, "2");
									if (rec1Op != null) {
										recList.add(rec1Op);
									}
								}
								// 非分组借贷时再生成第二类记录
								if (!tmpl.isGroupDC()) {
									if (isContainsMyop) {
										// rec2
										CheckRecord rec2Myop = CheckRecordHelper
												.newCheckRecord(ctx, currency, entityKey, tmpl, dataPairs, false, "0");
										if (rec2Myop != null) {
											recList.add(rec2Myop);
										}
									}
									if (isContainsMyOrOp) {
										CheckRecord rec2My = CheckRecordHelper
												.newCheckRecord(ctx, currency, entityKey, tmpl, dataPairs, false, "1");
										if (rec2My != null) {
											recList.add(rec2My);
										}
										CheckRecord rec2Op = CheckRecordHelper
												.newCheckRecord(ctx, currency, entityKey, tmpl, dataPairs, false, "2");
										if (rec2Op != null) {
											recList.add(rec2Op);
										}
									}
								}
							}
						});
				}

			});
		});
		return recList;
	}

	/**
	 * 根据上下文维度字段生成dataKey
	 */
	private String genDataKey(ICheckContext ctx, Row row) {
		// The key is each dimension name followed by its row value, joined by '&'. Preset
		// dimensions are first mapped to their field names, and the trailing '&' is removed.
		StringBuilder sb = new StringBuilder();
		for (String dim : ctx.getAllDims()) {
			if (CheckConstant.PRESET_DIMFIELDS.contains(dim)) {
				dim = ctx.getFieldMapped().get(dim);
			}
			sb.append(dim).append(row.getString(dim)).append("&");

		}
		sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}


}
