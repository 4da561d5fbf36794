package kd.fi.bcm.business.integration.di.service;

/**
 * Entry point for building the data processing plan of one integration scheme.
 */
public interface IDIDataHandleService {

    /**
     * 方案的数据处理
     *
     * @param schemeId        方案
     * @param workflowVersion 工作空间版本
     * @param modelId         模型
     */
    void createPlan(long schemeId, long workflowVersion, long modelId);
}
