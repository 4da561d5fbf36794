package kd.fi.bcm.business.integration.di.provider;

import java.util.Map;

/**
 * SCHEME_PARAM is the filter-map key that holds scheme parameters rather than a dimension.
 * Implementations skip it when building the dimension filter.
 */
public interface IDIImportDataService {
    String SCHEME_PARAM = "schemeparam";
    /**
     * Polling interval in milliseconds while waiting on a service flow, for example 5000 ms means
     * one state query every 5 seconds.
     */
    int SLEEP_TIME = 5000;

    /**
     * 导入数据
     *
     * @param schemeId   清单方案id
     * @param executeId  执行方案id
     * @param modelId    模型id
     * @param scenarioId 场景id
     * @param yearId     年id
     * @param periodId   期间id
     * @param currencyId 币别id
     * @param orgId      组织id
     * @return 导入结果
     */
    @SuppressWarnings("squid:S00107")
    Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId,
                                   Long yearId, Long periodId, Long currencyId, Long orgId);

    /**
     * 数据导入
     *
     * @param schemeId     清单方案id
     * @param executeId    执行方案id
     * @param modelId      模型id
     * @param scenarioId   场景id
     * @param yearId       年id
     * @param periodId     期间id
     * @param currencyId   币别id
     * @param orgId        组织id
     * @param serviceParam 服务流程参数
     * @return 导入结果
     */
    Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId, Long periodId,
                                   Long currencyId, Long orgId, String serviceParam);
}
