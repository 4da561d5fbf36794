package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.DimMember;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

	/**
	 * 给定汇率组
	 * 
	 * @param row2Rate
	 */
	private void rateSethandle(Map<Integer, String> row2Rate, Sheet effectiveSheet, Set<String> fillColIndexSet) {

		List<String> dimensionNumList = DimensionServiceHelper.getDimensionNumListByModel(getModelId());
		IPageCache pageCache = this.getPageCache();
		String srcCurrencyNum = getSrcCurrencyNum();
		String cvtCurrNum = getCvtCurrencyNum();

		Long sourceCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();

		long modelId = getModelId();
		List<Map<String, Object>> cellValues = new ArrayList<>(10);

		boolean notExistRate = false, existPartRate = false;

		// 是否来自修改汇率处理
		boolean isFromModifyRate = pageCache.get("modifyrate") != null;
		Map<String, RateModel> orgRateModel = new HashMap<>(16);

		try {
			Map<String, Integer> indexmap = createOrGetIndexMap();

			boolean isEntryExchangeRate = RptAdjustEntryCopyHelper.isEntryExchangeRate(getModelId());

			RateModel rateModel = null;
			BigDecimal rateAnnexed = null;
			Map acctTypeAndChangeWay = null;
			Map<Integer, List<DynamicObject>> seqUserDefGroupNotFilter = null;
			Map<String, Pair<Long, String>> yearAndScenAndPeriod = getYearAndScenAndPeriod();

			if (!isFromModifyRate && isEntryExchangeRate) {
				acctTypeAndChangeWay = getAccAndChange(row2Rate, effectiveSheet, indexmap);
				seqUserDefGroupNotFilter = RptAdjustEntryCopyHelper.getSeqGroupNotFilter(modelId, yearAndScenAndPeriod);
			}

			List<String> cvtCurrencyNumbers = getCvtCurrencyNumberList(cvtCurrNum);

			for (Map.Entry<Integer, String> entry : row2Rate.entrySet()) {

				for (String cvtCurrencyNumber : cvtCurrencyNumbers) {

					Integer rowIndex = entry.getKey();
					String rateNumber = entry.getValue();
					String realCvtCurrencyNumber = resloveRowCurrency(rowIndex, cvtCurrencyNumber).p2;

					int orgCol = indexmap.get("Entity"), col = indexmap.get("rate");

					// Extra currencies have their own rate column keyed "rate_" plus the currency
					// number, for example "rate_C1" for number C1.
					if (!cvtCurrNum.equals(cvtCurrencyNumber)) {
						col = indexmap.get(getCvtColumnKey("rate", cvtCurrencyNumber));
					}

					// A non-null set limits filling to cells whose "row_col" key it holds. Null
					// fills every row.
					if (fillColIndexSet != null && !fillColIndexSet.contains(rowIndex + "_" + col)) {
						continue;
					}

					boolean isMultiply = true;
					BigDecimal rateValue = BigDecimal.ZERO;

					realCvtCurrencyNumber = resloveRowCurrency(rowIndex, realCvtCurrencyNumber).p2;

					// In multi-currency mode, a row converting into the source currency itself
					// uses rate 1 without a lookup.
					if (isMultipleCurrency() && srcCurrencyNum.equals(realCvtCurrencyNumber)) {
						rateValue = BigDecimal.ONE;
					} else {
						Cell orgCell = effectiveSheet.getCell(rowIndex, orgCol);

						// Rows with no org member are left unchanged.
						if (orgCell == null || orgCell.getUserObject("membid") == null)
							continue;

						String orgId = String.valueOf(orgCell.getUserObject("membid"));

						// Lookups are cached per org id and conversion currency for this call
						// only, so repeated rows reuse one query.
						String orgRateModelKey = orgId + "_" + cvtCurrencyNumber;
						if (orgRateModel.containsKey(orgRateModelKey)) {
							rateModel = orgRateModel.get(orgRateModelKey);
						} else {
							// When per-entry rates are off, or the call comes from modifying
							// rates, the rate is queried for the merge node instead of the row's
							// org. The cache key still uses the row's org id.
							if (!isEntryExchangeRate || isFromModifyRate) {
								orgId = Long.toString(getAdjustModel().getMergeId());
							}

							try {
								rateModel = ExchangeQueryService.queryExchange(modelId, getAdjustModel().getScenarioId(),
										getAdjustModel().getYearId(), getAdjustModel().getPeriodId(),
										Long.parseLong(orgId), srcCurrencyNum, realCvtCurrencyNumber);
							} catch (Exception e) {
								notExistRate = true;
								setNullRate(effectiveSheet, cvtCurrNum, cellValues, indexmap, cvtCurrencyNumber,
										rowIndex, col);
								continue;
							}
							orgRateModel.put(orgRateModelKey, rateModel);
						}

						isMultiply = rateModel.isMultiply();
						rateValue = rateModel.getRateByNumber(rateNumber);

						if (!isFromModifyRate && isEntryExchangeRate) {

							int accCol = indexmap.get("Account"), changeCol = indexmap.get("ChangeType");
							Cell accCell = effectiveSheet.getCell(rowIndex, accCol);
							Cell changeCell = effectiveSheet.getCell(rowIndex, changeCol);

							String orgNumber = null;

							// With no org member number on the cell, the merge node's number is
							// used, and orgId switches to the merge id for the user-defined rate
							// lookup.
							if (orgCell.getUserObject("membnumber") == null) {
								orgId = Long.toString(getAdjustModel().getMergeId());

								QFilter filter = new QFilter("id", "=", orgId);
								DynamicObject member = QueryServiceHelper.queryOne("bcm_entitymembertree",
										"id,number", new QFilter[] { filter });
								orgNumber = member.getString("number");
							} else {
								orgNumber = String.valueOf(orgCell.getUserObject("membnumber"));
							}

							// A row without account or change-type members is skipped entirely.
							// The base rate found above is not written either.
							if (accCell == null || changeCell == null || accCell.getUserObject("membnumber") == null
									|| changeCell.getUserObject("membnumber") == null) {
								continue;
							}

							String accNumber = String.valueOf(accCell.getUserObject("membnumber"));
							String changeTypeNumber = String.valueOf(changeCell.getUserObject("membnumber"));
							Map<String, String[]> scopeMap = getScope(effectiveSheet, dimensionNumList, indexmap,
									rowIndex);

							String rateAnnexedNumber = RptAdjustEntryCopyHelper.getConvertRateNumber4UserDef(modelId,
									yearAndScenAndPeriod, scopeMap, orgId, orgNumber, seqUserDefGroupNotFilter,
									sourceCurrencyId, srcCurrencyNum,
									Long.parseLong(getCvtCurrencyId(realCvtCurrencyNumber)),
									realCvtCurrencyNumber);

							// "hasCvtNumber" keeps the base rate from rateNumber. An empty result
							// derives the rate from account type and change type. Any other value
							// names the rate to read from the same model.
							if (!"hasCvtNumber".equals(rateAnnexedNumber)) {
								if (StringUtils.isEmpty(rateAnnexedNumber)) {
									try {
										rateAnnexed = RptAdjustEntryCopyHelper.getAdaptiveRate(rateModel,
												acctTypeAndChangeWay, accNumber, changeTypeNumber);
									} catch (Exception e) {
										notExistRate = true;
										setNullRate(effectiveSheet, cvtCurrNum, cellValues, indexmap, cvtCurrencyNumber,
												rowIndex, col);
										continue;
									}
								} else {
									rateAnnexed = rateModel.getRateByNumber(rateAnnexedNumber);
								}

								if (rateAnnexed != null) {
									rateValue = new BigDecimal(rateAnnexed.toString());
								}
							}

						}
					}

					// A zero rate counts as missing. The cell is cleared and the row skipped,
					// which also keeps the reciprocal below from dividing by zero.
					if (BigDecimal.ZERO.compareTo(rateValue) == 0) {
						notExistRate = true;
						setNullRate(effectiveSheet, cvtCurrNum, cellValues, indexmap, cvtCurrencyNumber, rowIndex, col);
						continue;
					}

					// A non-multiply rate model is stored as its reciprocal at 16 decimals,
					// half-up. For example, a looked-up value of 8 is written as
					// 0.1250000000000000.
					BigDecimal rate = isMultiply ? rateValue : BigDecimal.ONE.divide(rateValue, 16,
							BigDecimal.ROUND_HALF_UP);

					getAdjustSheetHandler().setCellValue(rowIndex, Integer.valueOf(col), rate);

					// The last argument is null for the primary conversion currency and the
					// currency number for the extra ones. It selects which amount columns follow
					// the rate.
					AdjustOffsetHelper.updateByRate(getAdjustModel(), indexmap, effectiveSheet, rowIndex, cellValues,
							rate, cvtCurrNum.equals(cvtCurrencyNumber) ? null : cvtCurrencyNumber);
				}
			}
		} catch (Exception e) {
			notExistRate = true;
		}

		// Collected cell updates are pushed in one batch, and only then are amounts recalculated.
		mergeInvokeUpdateValueCommands(cellValues);
		calMoney();

		if (notExistRate) {

			String msg = ResManager.loadKDString("无相关汇率，请先在汇率管理中维护，或者直接输入汇率。",
					"RptAdjustOffsetPlugin_39", "fi-bcm-formplugin", new Object[0]);
			String str = ResManager.loadKDString("部分分录行的科目", "RptAdjustOffsetPlugin_40",
					"fi-bcm-formplugin", new Object[0]);

			this.getView().showTipNotification(existPartRate ? (str + msg) : msg);
		}

	}

	private void setNullRate(Sheet effectiveSheet, String cvtCurrNum, List<Map<String, Object>> cellValues,
			Map<String, Integer> indexmap, String cvtCurrencyNumber, Integer rowIndex, int col) {

		// Only a cell that holds a value is touched. It is cleared, its dependent amounts are
		// recomputed with a null rate, and the pending updates are sent to the client at once.
		Cell cell = effectiveSheet.getCell(rowIndex, col);

		if (cell.getValue() != null) {
			AdjustModelUtil.setBigDecimalValue(cell, null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, col, null));
			AdjustOffsetHelper.updateByRate(getAdjustModel(), indexmap, effectiveSheet, rowIndex, cellValues, null,
					cvtCurrNum.equals(cvtCurrencyNumber) ? null : cvtCurrencyNumber);

			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
			cacheSpreadModel();
		}
	}

	/**
	 * The primary conversion currency always comes first. In multi-currency mode the other
	 * currency members follow, skipping the primary one. Otherwise the list has one element.
	 */
	private List<String> getCvtCurrencyNumberList(String cvtCurrencyNum) {
		List<String> cvtCurrencyNumbers = new ArrayList<>(10);

		if (isMultipleCurrency()) {
			cvtCurrencyNumbers.add(cvtCurrencyNum);
			List<DimMember> multipleCurrency = this.getMultipleCurrency(false);
			for (DimMember dimMember : multipleCurrency) {
				String cvtCurrNum = dimMember.getNumber();

				if (!cvtCurrencyNum.equals(cvtCurrNum)) {
					cvtCurrencyNumbers.add(cvtCurrNum);
				}
			}
		} else {
			cvtCurrencyNumbers.add(cvtCurrencyNum);
		}
		return cvtCurrencyNumbers;
	}

	private String getCvtColumnKey(String key, String cvtCurrencyNumber) {
		return key + "_" + cvtCurrencyNumber;
	}

	private String getCvtCurrencyNum() {
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
		String cvtCurrencyNum;
		if (currIndex == null) { // 没有币种列时取表头币种
			DynamicObject curr = (DynamicObject) getModel().getValue("bcm_currencymembertree_currency");
			cvtCurrencyNum = curr.getString("number");
		} else { // 有币种列时使用EC
			cvtCurrencyNum = "EC";
		}
		return cvtCurrencyNum;
	}

	private String getCvtCurrencyId(String number) {

		// The id is kept in the page cache under "EC_id" after the first query.
		String cvtCurrencyId = this.getPageCache().get("EC_id");
		if (cvtCurrencyId == null) {
			QFilter idFilter = new QFilter("number", "=", number);
			QFilter modelFilter = new QFilter("model", "=", getModelId());
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
					"id", new QFilter[] { idFilter, modelFilter });

			cvtCurrencyId = currency.getString("id");
			getPageCache().put("EC_id", cvtCurrencyId);
		}

		return cvtCurrencyId;
	}

	/**
	 * The source currency is the model's pre-conversion currency, resolved by model number and
	 * currency id.
	 */
	private String getSrcCurrencyNum() {
		return MemberReader.findCurrencyMemberById(
				MemberReader.findModelNumberById(getAdjustModel().getModelId()),
				getAdjustModel().getCvtBeforeCurrencyId()).getNumber();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		String key = event.getProperty().getName();

		if ("bcm_mycompanymembertree_mycompany".equals(key)) {
			BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7) event.getSource();
			source.setIncludeVar(true);
		}
		FormShowParameter formShowParameter = event.getFormShowParameter();
		// Process fields get a close callback keyed by the field name, and a caption showing the
		// adjust type from the "opentype" parameter.
		if (key.endsWith("process")) {
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			formShowParameter.setCloseCallBack(closeCallBack);
			formShowParameter.setCaption(
					String.format(ResManager.loadKDString("过程成员-%s", "RptAdjustOffsetPlugin_42",
							"fi-bcm-formplugin", new Object[0]),
							AdjustTypeEnum.getAdjustTypeByVal((String) this.getFormCustomParam("opentype")).getName()));
		} else if (key.equals("entity")) {

			// The merge node cannot change once an entity common dimension already has a member.
			for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
				if (DimTypesEnum.ENTITY.getNumber().equals(com.getDimension().getNumber())
						&& com.getMember() != null) {
					throw new KDBizException(
							ResManager.loadKDString("已存在分录或已选择组织，不可切换合并节点。",
									"RptAdjustOffsetPlugin_43", "fi-bcm-formplugin", new Object[0]));
				}
			}

			// It also cannot change while ifComCanChange reports false.
			if (!ifComCanChange())
				throw new KDBizException(
						ResManager.loadKDString("已存在分录或已选择组织，不可切换合并节点。",
								"RptAdjustOffsetPlugin_43", "fi-bcm-formplugin", new Object[0]));

		} else if (key.endsWith("entity") || key.equals("org")) {
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			formShowParameter.setCloseCallBack(closeCallBack);
			formShowParameter.setCaption(
					ResManager.loadKDString("组织成员-", "RptAdjustOffsetPlugin_44", "fi-bcm-formplugin",
							new Object[0]));
			formShowParameter.setCustomParam("modelId", this.getModelId());
			DynamicObject cslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
			if (cslScheme != null) {
				formShowParameter.setCustomParam("cslscheme", cslScheme.getLong("id"));
			}

			// These parameters tell the org picker that it serves an adjustment and should return
			// distinct numbers.
			formShowParameter.setCustomParam("isAdjustOrg", "1");
			formShowParameter.setCustomParam("needDistinctNumber", "true"); // 查询成员是否需要去重
		} else if (key.endsWith("period")) {
			// 校验情景的SP配置，并按情景过滤期间
			DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree_scenario");
			// The scenario must already be chosen. Its SP configuration is checked before its id
			// is used to filter periods.
			DimensionServiceHelper.checkSPConfig(true, scenarioDy, this.getModelId(), this.getModel(),
					"bcm_periodmembertree_period");
			DimensionServiceHelper.buildPeriodFilter(this.getModelId(), scenarioDy.getLong("id"),
					formShowParameter);
		}
		
		if (key.startsWith("bcm_userdefinedmembertree")) {
			String number = splitDimNumByF7key(key);
			BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) event.getSource();
			bdEdit.getQFilters().add(new QFilter("model", "=", getAdjustModel().getModelId()));
			bdEdit.getQFilters().add(new QFilter("dimension.number", "=", number));
			// 按维度过滤
			Map<String, Object> f7map = (Map<String, Object>) SerializationUtils
					.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);// Key为维度编码
			// The cached map links dimension number to dimension id. A number missing from it
			// gives "null", and parseLong throws.
			Long dimId = Long.parseLong(String.valueOf(f7map.get(number)));
			event.getCustomQFilters().add(new QFilter("dimension.id", "=", dimId));
		}
		if (key.equalsIgnoreCase("templatecatalog")) {
			PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
			QFilter model = new QFilter("model", "=", getModelId());
			// Only catalogs of type 3 or root nodes are offered.
			QFilter type = new QFilter("catalogtype", "=", "3").or("parent.id", "=", 0L);

			boolean isAdmin = MemberPermHelper
					.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
			QFilter finalFilters = model.and(type);
			// Users with root permission on the model see every matching catalog. Others are
			// limited to the ids they hold permission for.
			if (!isAdmin) {
				Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog", "id, parent.id",
						finalFilters.toArray(), "level");
				Set<Long> ids = PermClassCache.getPermissionIds(getPageCache(), maps.values());
				if (CollectionUtils.isEmpty(ids)) {
					// The always-false condition makes the picker show nothing when no catalog is
					// permitted.
					finalFilters.and("1", "=", 0);
				} else {
					finalFilters.and("id", "in", ids);
				}
			}
			// This replaces any custom filters set earlier for this event.
			event.setCustomQFilters(Collections.singletonList(finalFilters));

		} 
		if ("bcm_audittrialmembertree_audittrail".equalsIgnoreCase(key)) {
			QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
			qf.and("isleaf", "=", "1");
			qf.and("datasource", "=", "3");
			// The list is created first so the filter can be appended.
			if (event.getCustomQFilters() == null) {
				event.setCustomQFilters(new ArrayList<QFilter>());
			}
			event.getCustomQFilters().add(qf);

		}
		
	}


}
