/*
 * Contract for the state of one integration run. It exposes the scheme, currency, scene, fiscal
 * year, period, organisation and model as id/text pairs, along with the integration service class
 * and a free-form parameter bag. It also offers lookups over the dimension mappings and ways to
 * clear them. DIIntegrateContext implements it and builds the mappings on first use.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

public interface DIIIntegrateContext {
    /**
     * 集成方案
     * @return
     */
    Pair<Long, String> getSchema();

    /**
     * 币别
     * @return
     */
    Pair<Long, String> getCurrency();

    /**
     * 场景
     * @return
     */
    Pair<Long, String> getScene();

    /**
     * 会计年度
     * @return
     */
    Pair<Long, String> getFy();

    /**
     * 财务期间
     * @return
     */
    Pair<Long, String> getPeriod();

    /**
     * 主体
     * @return
     */
    Pair<Long, String> getOrg();

    /**
     * 模型
     * @return
     */
    Pair<Long, String> getModel();

    /**
     * 集成服务
     * @return
     */
    Class<? extends AbstractDIIntegrateService> getServiceClass();

    <T> T getCustomParam(String key);

    <T> void putCustomParam(String key, T value);

    Map<String, List<String>> getDefMapping();

    List<DIMappedRow> getCombineMapping();
    List<DIMappedRow> getSpecialCombMapping();

    List<DIMappedRow> getSimpleMappingByKey(String key);

    Map<Integer, Object> getSimpleMappingIndexByKey(String key);

    Map<Long, String> getDimIndexByKey(String key);

    Set<String> getAllSrcDim();

    Set<String> getAllTarDim();

    Map<String, String> getSingleDimMapExtend();

    Set<String> getTarDimFromComb();

    /**
     * The clear methods drop cached mapping data, so a lookup made after a clear may not return
     * what it returned before.
     */
    void clearCombineMapping();

    void clearSimpleMapping(String key);

    void clearSimpleMapping();

    void clearAllMapping();

    IntegrateProductEnum getSrcProduct();

    /**
     * In DIIntegrateContext this never returns null, because an empty list stands in when none was
     * set.
     */
    ValueList getValueList();

    void setValueList(ValueList values);
}
