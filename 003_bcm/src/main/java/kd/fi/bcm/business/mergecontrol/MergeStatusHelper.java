/*
 * Wraps the MergeStatusService singleton in static methods, so callers can read merge statuses and
 * update calculation status without holding the service. Read methods fetch MergeData from the
 * service and return only its McStatus, either for one organization or as a map with the service's
 * keys. Write methods pass their arguments straight through to the service. Separate overloads
 * choose between the default currency and a named translation currency.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;

/**
 * @description：合并流程状态的帮助类
 */
public class MergeStatusHelper {

	private MergeStatusHelper() {
		// Throwing here, rather than relying only on the private modifier, also blocks reflective
		// instantiation; every member is static.
		throw new IllegalStateException("Illegal Class Constructor");
	}

	// 服务接口层实现类的统一实例
	private static final MergeStatusService msService = MergeStatusService.getInstance();

	// 根据合并数据相关维度，获取合并状态
	public static McStatus getMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
		// Looks up one organization's MergeData for the model, scenario, year and period, and
		// keeps only its status.
		return msService.getMergeData(modelId, scenarioId, yearId, periodId, orgId).getMergeStatus();
	}

	// 获取折算币种合并状态
	public static McStatus getMcStatusByCurrencyNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber) {
		// Same as getMcStatus, but the service selects the MergeData for the given currency
		// number.
		return msService.getMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, currencyNumber).getMergeStatus();
	}

	// 批量获取合并状态
	public static Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
		// Default-currency path: isManual is false and no currency number reaches the service.
		return batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgIds, false, null);
	}

	// 批量获取折算币种的合并状态
	public static Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, String pcCurrency) {
		// Same call with isManual set to true and pcCurrency forwarded as the currency number.
		return batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgIds, true, pcCurrency);
	}

	/**
	 * Both public batch overloads end here, so the conversion from MergeData to McStatus lives in
	 * one place.
	 */
	private static Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, boolean isManual, String currencyNumber) {
		Map<Long, MergeData> mcDataMap = msService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds, isManual, currencyNumber);
		// Sized from the service result; an empty result gives an empty map, not null.
		Map<Long, McStatus> mcMap = new HashMap<>(mcDataMap.size());
		for (Map.Entry<Long, MergeData> entry : mcDataMap.entrySet()) {
			// Keys are copied unchanged, so each organization id maps to the status taken from its
			// own MergeData.
			mcMap.put(entry.getKey(), entry.getValue().getMergeStatus());
		}
		return mcMap;
	}

	// 多期间下批量获取合并状态
	public static Map<String, McStatus> batchGetMcStatus4Periods(Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds, Collection<Long> orgIds) {
		// Covers several scenarios, years and periods in one call. The String keys are built by
		// the service and passed through as they are, so callers must look them up in the same
		// form.
		Map<String, MergeData> mcDataMap = msService.batchGetMcData4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);
		Map<String, McStatus> mcMap = new HashMap<>(mcDataMap.size());
		for (Map.Entry<String, MergeData> entry : mcDataMap.entrySet()) {
			mcMap.put(entry.getKey(), entry.getValue().getMergeStatus());
		}
		return mcMap;
	}

	// 根据合并数据相关维度，更新计算状态
	public static void updateCalcStatus(Long modelId, Long scenarioId, Long fyId, Long periodId, String orgNumber) {
		// Identifies the organization by number, while batchUpdateCalcStatus below takes ids; fyId
		// fills the year position.
		msService.updateCalcStatus(modelId, scenarioId, fyId, periodId, orgNumber);
	}

	// 根据合并数据相关维度及币种，更新计算状态
	public static void updateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long fyId, Long periodId, String orgNumber,
			String currencyNumber) {
		msService.updateCalcStatusByCurrencyNum(modelId, scenarioId, fyId, periodId, orgNumber, currencyNumber);
	}

	// 根据合并数据相关维度，批量更新计算状态
	public static void batchUpdateCalcStatus(Long modelId, Long scenarioId, Long fyId, Long periodId, Collection<Long> orgIds) {
		// Takes organization ids, whereas the currency variant below takes organization numbers,
		// so callers must convert between the two forms.
		msService.batchUpdateCalcStatus(modelId, scenarioId, fyId, periodId, orgIds);
	}

	// 根据币种批量更新计算状态
	public static void batchUpdateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long fyId, Long periodId, String currencyNum,
			Collection<String> orgNumbers) {
		msService.batchUpdateCalcStatusByCurrencyNum(modelId, scenarioId, fyId, periodId, currencyNum, orgNumbers);
	}
}
