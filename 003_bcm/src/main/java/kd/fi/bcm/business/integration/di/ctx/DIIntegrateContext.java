/*
 * Holds one integration run's settings and its lazily built mapping data. The constructor fixes
 * model, scheme, scene, fiscal year, period and service class, while org and currency can be
 * replaced later through setters. Every mapping getter reads a named entry of a single map.
 * DIMappedBuilder builds that map from model and scheme on first access, and it is kept until
 * clearAllMapping drops it. The other clear methods edit its "allMapping" entry in place. The
 * source product is read from the scheme record once and cached, and custom parameters live in a
 * plain HashMap.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

public class DIIntegrateContext implements DIIIntegrateContext {
    private  Pair<Long, String> model;
    private  Pair<Long, String> scheme;
    private IntegrateProductEnum srcProduct;

    private  Pair<Long, String> scene;
    private  Pair<Long, String> currency;
    private  Pair<Long, String> fy;
    private  Pair<Long, String> period;
    private  Pair<Long, String> org;

    /**
     * Storage behind getCustomParam and putCustomParam; a later put for the same key replaces the
     * earlier value.
     */
    private Map<String, Object> customParams;

    /**
     * Null until a mapping getter first runs. Its entries read here are "allMapping",
     * "defMapping", "allSrcDim", "allTarDim", "singleDimMapExtend", "tarDimFromComb",
     * "mappingIndex" and "dimIndex".
     */
    private Map<String, Object> mappingMap;

    private ValueList valueList;

    Class<? extends AbstractDIIntegrateService> serviceClass;

    public DIIntegrateContext(Pair<Long, String> model, Pair<Long, String> scheme, Pair<Long, String> currency,
                              Pair<Long, String> scene, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> org,
                              Class<? extends AbstractDIIntegrateService> serviceClass){
        this.model = model;
        this.currency = currency;
        this.scene = scene;
        this.scheme = scheme;
        this.fy = fy;
        this.period = period;
        this.org = org;
        this.serviceClass = serviceClass;
        // Creating the parameter map here lets getCustomParam and putCustomParam work right after
        // construction.
        initEnv();
    }

    private void initEnv() {
        this.customParams = new HashMap<>(); // 临时存储一些动态参数
    }

    @Override
    public Pair<Long, String> getSchema() {
        return this.scheme;
    }

    @Override
    public Pair<Long, String> getCurrency() {
        return this.currency;
    }

    @Override
    public Pair<Long, String> getScene() {
        return this.scene;
    }

    @Override
    public Pair<Long, String> getFy() {
        return this.fy;
    }

    @Override
    public Pair<Long, String> getPeriod() {
        return this.period;
    }

    @Override
    public Pair<Long, String> getOrg() {
        return this.org;
    }

    @Override
    public Pair<Long, String> getModel() {
        return this.model;
    }

    @Override
    public <T> T getCustomParam(String key) {
        // Unchecked cast: asking for the wrong type gives a ClassCastException where the caller
        // assigns the result, not here, and a missing key gives null.
        return (T)this.customParams.get(key);
    }

    @Override
    public <T> void putCustomParam(String key, T val) {
        this.customParams.put(key, val);
    }

    @Override
    public ValueList getValueList() {
        // With no list set, each call returns a new empty ValueList that is not kept, so changes
        // to it are lost unless it is passed to setValueList.
        return (valueList == null) ? new ValueList() : valueList;
    }

    @Override
    public void setValueList(ValueList values) {
        this.valueList = values;
    }

    /**
     * Changing org or currency leaves the cached mappings in place, since they are built from
     * model and scheme only.
     */
    public void setOrg(Pair<Long, String> org) {
        this.org = org;
    }
    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    /**
     * 获取所有的映射关系 以及映射关系相关的信息 第一次调用会初始化 之后调用会直接返回初始化后的映射关系
     * @return
     * 映射关系集合：allMapping
     * 默认值映射：defMapping
     * 维度扩展关系：singleDimMapExtend
     */
    private Map<String, Object> getMappingMap() {
        // Built once per context; later calls return the same map until clearAllMapping resets it
        // to null.
        if (this.mappingMap == null) {
            this.mappingMap = new DIMappedBuilder().getAllMapping(this.model, this.scheme);
        }
        return this.mappingMap;
    }

    /**
     * 默认值的处理
     * @return
     */
    @Override
    public Map<String, List<String>> getDefMapping() {
        return (Map<String, List<String>>) getMappingMap().get("defMapping");
    }

    /**
     * 组合映射
     * @return
     */
    @Override
    public List<DIMappedRow> getCombineMapping() {
        // Missing or cleared combination mappings give a new empty list, so the result is never
        // null, but adding to that list does not change the cache.
        return ((Map<String, List<DIMappedRow>>)getMappingMap().get("allMapping")).get("CombMapping") == null ? new ArrayList<>(1) :
               ((Map<String, List<DIMappedRow>>)getMappingMap().get("allMapping")).get("CombMapping");
    }

    /**
     *  特殊组合映射
     * @return
     */
    @Override
    public List<DIMappedRow> getSpecialCombMapping(){
        return ((Map<String, List<DIMappedRow>>)getMappingMap().get("allMapping")).get("SpecialCombMapping") == null ? new ArrayList<>(1) :
                ((Map<String, List<DIMappedRow>>)getMappingMap().get("allMapping")).get("SpecialCombMapping");
    }

    /**
     * 获取所有的源映射维度
     * @return
     */
    @Override
    public Set<String> getAllSrcDim() {
        return (Set<String>) getMappingMap().get("allSrcDim");
    }

    /**
     * 获取所有的目标维度
     * @return
     */
    @Override
    public Set<String> getAllTarDim() {
        return (Set<String>) getMappingMap().get("allTarDim");
    }

    /**
     * 获取维度扩展关系
     * @return
     */
    @Override
    public Map<String, String> getSingleDimMapExtend() {
        return (Map<String, String>) getMappingMap().get("singleDimMapExtend");
    }

    /**
     * 获取组合映射中的目标维度
     * @return
     */
    @Override
    public Set<String> getTarDimFromComb() {
        return (Set<String>) getMappingMap().get("tarDimFromComb");
    }

    /**
     * 普通的映射处理
     * @param key
     * @return
     */
    @Override
    public List<DIMappedRow> getSimpleMappingByKey(String key) {
        // Unlike the combination getters, this returns null when the key was never mapped or has
        // been cleared.
        return ((Map<String, List<DIMappedRow>>)getMappingMap().get("allMapping")).get(key);
    }

    /**
     * 字段在中间表中的位置
     * @param key
     * @return
     */
    @Override
    public Map<Integer, Object> getSimpleMappingIndexByKey(String key) {
        return ((Map<String, Map<Integer, Object>>)getMappingMap().get("mappingIndex")).get(key);
    }

    /**
     * 维度索引
     * @param key
     * @return
     */
    @Override
    public Map<Long, String> getDimIndexByKey(String key) {
        return ((Map<String, Map<Long, String>>)getMappingMap().get("dimIndex")).get(key);
    }

    /**
     * 清除组合映射信息
     */
    @Override
    public void clearCombineMapping() {
        ((Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping")).put("CombMapping", null);
    }

    /**
     * 清除普通映射信息
     * @param key
     */
    @Override
    public void clearSimpleMapping(String key) {
        ((Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping")).put(key, null);
    }

    /**
     * Removes every allMapping entry except "CombMapping", so "SpecialCombMapping" goes too. With
     * keys CombMapping, SpecialCombMapping and one dimension key, only CombMapping remains, and
     * getSpecialCombMapping then returns an empty list. Calling this before any mapping getter
     * first builds the mapping.
     */
    @Override
    public void clearSimpleMapping() {
        Map<String, List<DIMappedRow>> allMapping=(Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping");
        allMapping.keySet().removeIf(mapKey -> !"CombMapping".equals(mapKey));
    }

    /**
     * 清除所有的映射的信息以及相关
     */
    @Override
    public void clearAllMapping() {
        // The next mapping getter rebuilds everything through DIMappedBuilder.
        this.mappingMap = null;
    }

    @Override
    public IntegrateProductEnum getSrcProduct() {
        // On first call, loads the scheme record by its id (scheme.p1) and caches the enum. If no
        // enum matches the number, the field stays null and the record is loaded again on the next
        // call.
        if(srcProduct==null){
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(this.scheme.p1, "bcm_isscheme", "issrc.number");
            srcProduct=IntegrateProductEnum.getEnumByNumber(dyn.getString("issrc.number"));
        }
        return srcProduct;
    }
    @Override
    public Class<? extends AbstractDIIntegrateService> getServiceClass() {
        return serviceClass;
    }
}
