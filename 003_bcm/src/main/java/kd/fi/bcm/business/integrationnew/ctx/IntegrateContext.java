/*
 * Holds the state of one integration run and builds the expensive parts only when first asked for.
 * The constructors store the source dimension pairs and the service class, then initEnv creates a
 * MappedModelBuilder bound to this context and empty parameter and result maps. Mapped groups, the
 * dimension model, the mapped relation, the member caches, the mapped org/currency/fy/period and
 * the all-version template ids are each computed on their first request and reused after that.
 * Results accumulate through mapRow2Value, and clone yields a copy that shares the built models
 * but has its own parameters and an empty result.
 */
package kd.fi.bcm.business.integrationnew.ctx;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.dimension.data.MemberNumToIdCache;
import kd.fi.bcm.business.integrationnew.model.MappedModelBuilder;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedMembItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.IServiceMappedGroupSupplier;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 集成上下文
 */
public class IntegrateContext implements IIntegrateContext, Cloneable {
    /**
     * Null until getCombineMappedGroup builds the list; the same list is returned after that.
     */
    private List<MappedGroup> combineMappedGroups;
    private List<MappedGroup> formulaMappedGroups;

    private Pair<Long, String> model;//模型
    private Pair<Long, String> scheme;//方案
    private Pair<Long, String> currency;//币种
    private Pair<Long, String> fy;//财年
    private Pair<Long, String> period;//期间
    private Pair<Long, String> org;//组织

    /**
     * Keyed by dimension id and built in one pass on the first getMappedDimItemById call.
     */
    private Map<Long, MappedDimItem> mappedDimItems;
    private Map<String, Object> customParams;

    private MappedModelBuilder builder;
    private Map<MappedRow, ValueList> result;
    private DimMappedRelation mappedRelation;

    private MemberNumToIdCache idCache;
    private MemberMsgCache memsCache;

    private Pair<Long, String> mapCurrency;//映射后的币种
    private Pair<Long, String> mapFy;//映射后的财年
    private Pair<Long, String> mapPeriod;//映射后的期间
    private Pair<Long, String> mapOrg;//映射后的组织
    /**
     * The second constructor replaces this set with the caller's own set, which
     * getAllVersionTemplateIds then expands.
     */
    private Set<Long> templateIds = new HashSet<>();
    /**
     * Stays empty until getAllVersionTemplateIds fills it; if the expansion yields nothing, the
     * lookup is repeated on the next call.
     */
    private Set<Long> allVersionTemplateIds = new HashSet<>();//所有版本的模板ID

    private IServiceMappedGroupSupplier supplier;
    /**
     * Filled by the supplier on the first getServiceMappedGroup call.
     */
    private List<MappedGroup> supplierGroups;

    /**
     * Computed once per entity number and dimension number; a ConcurrentHashMap so computeIfAbsent
     * stays atomic if several threads check members.
     */
    private Map<String, Set<String>> nonLeafMembMap = new ConcurrentHashMap<>();   //按实体编码和维度编码缓存的非叶子成员编码

    Class<? extends AbstractIntegrateService> serviceClass;

    /**
     * This constructor leaves templateIds empty, so getAllVersionTemplateIds returns an empty set
     * for such a context.
     */
    public IntegrateContext(Pair<Long, String> model,
                            Pair<Long, String> scheme,
                            Pair<Long, String> currency,
                            Pair<Long, String> fy,
                            Pair<Long, String> period,
                            Pair<Long, String> org,
                            Class<? extends AbstractIntegrateService> serviceClass) {
        this.model = model;
        this.currency = currency;
        this.scheme = scheme;
        this.fy = fy;
        this.period = period;
        this.org = org;
        this.serviceClass = serviceClass;
        // Called only after every field is assigned, since the builder is handed this context.
        initEnv();
    }

    public IntegrateContext(Pair<Long, String> model,
                            Pair<Long, String> scheme,
                            Pair<Long, String> currency,
                            Pair<Long, String> fy,
                            Pair<Long, String> period,
                            Pair<Long, String> org,
                            Set<Long> templateIds,
                            Class<? extends AbstractIntegrateService> serviceClass) {
        this.model = model;
        this.currency = currency;
        this.scheme = scheme;
        this.fy = fy;
        this.period = period;
        this.org = org;
        this.templateIds = templateIds;
        this.serviceClass = serviceClass;
        initEnv();
    }

    @Override
    public void setServiceMappedGroupSupplier(IServiceMappedGroupSupplier supplier) {
        this.supplier = supplier;
    }

    /**
     * Without this step, putCustomParam, mapRow2Value and every lazy builder call would hit null
     * fields.
     */
    private void initEnv() {
        this.builder = new MappedModelBuilder(this);
        this.customParams = new HashMap<>();
        this.result = new HashMap<>();
    }

    @Override
    public List<MappedGroup> getCombineMappedGroup() {
        if (combineMappedGroups != null) {
            return combineMappedGroups;
        }
        // A null list returned by the builder is not cached, so the build would run again on the
        // next call.
        this.combineMappedGroups = builder.buildCombineMappedGroup();
        return this.combineMappedGroups;
    }

    @Override
    public List<MappedGroup> getFormulaMappedGroup() {
        if (formulaMappedGroups != null) {
            return formulaMappedGroups;
        }
        this.formulaMappedGroups = builder.buildFormulaMappedGroup();
        return this.formulaMappedGroups;
    }

    @Override
    public MappedDimItem getMappedDimItemById(Long dimId) {
        if (mappedDimItems == null) {
            // Any dimId missing from the built map makes this method return null.
            this.mappedDimItems = builder.buildMappedDimModel();
        }
        return this.mappedDimItems.get(dimId);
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
        // The cast is unchecked: a missing key returns null, and a wrong T fails with
        // ClassCastException where the caller assigns the value.
        return (T) this.customParams.get(key);
    }

    @Override
    public <T> void putCustomParam(String key, T val) {
        this.customParams.put(key, val);
    }

    @Override
    public void mapRow2Value(MappedRow row, ValueList value) {
        // A row that is equal to an earlier key replaces that row's value list.
        this.result.put(row, value);
    }

    @Override
    public Map<MappedRow, ValueList> getResult() {
        return result;
    }

    @Override
    public Map<Object, DimMappedRelation.DimAndDefValRela> getSourceDefaultValsMap() {
        // Forces the mapped relation to be built if it does not exist yet.
        return getMappedRelation().getSourceDefaultValsMap();
    }

    @Override
    public Map<Object, DimMappedRelation.DimAndDefValRela> getTargetDefaultValsMap() {
        return getMappedRelation().getTargetDefaultValsMap();
    }

    @Override
    public DimMappedRelation getMappedRelation() {
        if (this.mappedRelation == null) {
            this.mappedRelation = builder.buildDimMappedRelation();
        }
        return this.mappedRelation;
    }

    @Override
    public MemberNumToIdCache getIdsCache() {
        if (this.idCache == null) {
            // The cache is bound to the model id (p1); no setter exists for the model, so one
            // cache stays valid for the whole context.
            this.idCache = new MemberNumToIdCache(this.model.p1);
        }
        return this.idCache;
    }

    @Override
    public MemberMsgCache getMemsCache() {
        if (this.memsCache == null) {
            this.memsCache = new MemberMsgCache(this.model.p1);
        }
        return this.memsCache;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the groups, dimension model, mapped relation,
        // member caches, template sets, the non-leaf cache and the builder are shared with the
        // original. The shared builder still holds the original context.
        IntegrateContext context = (IntegrateContext) super.clone();
        // Parameters are copied so that puts on the clone do not reach the original, and the
        // result starts empty so each clone collects its own rows.
        context.customParams = new HashMap<>(this.customParams);
        context.result = new HashMap<>();
        return context;
    }

    /**
     * Does not clear mapOrg, so once getMapOrg has cached a value, a new org is not reflected
     * unless setMapOrg is also called.
     */
    public void setOrg(Pair<Long, String> org) {
        this.org = org;
    }

    /**
     * Likewise leaves any cached mapCurrency in place.
     */
    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    @Override
    public void setMapOrg(Pair<Long, String> mapOrg) {
        this.mapOrg = mapOrg;
    }

    @Override
    public Pair<Long, String> getMapOrg() {
        if (this.mapOrg == null) {
            // Maps the source org number (p2) through the entity member tree. A null result is not
            // cached, so the lookup repeats on the next call.
            this.mapOrg = IntegrationUtil.getCommonSingleMappedMembInfo(this, "bcm_entitymembertree", this.org.p2);
        }
        return this.mapOrg;
    }

    @Override
    public void setMapCurrency(Pair<Long, String> mapCurrency) {
        this.mapCurrency = mapCurrency;
    }

    @Override
    public Pair<Long, String> getMapCurrency() {
        if (this.mapCurrency == null) {
            // Maps the source currency number through the currency member tree, cached in the same
            // way as the mapped org.
            this.mapCurrency = IntegrationUtil.getCommonSingleMappedMembInfo(this, "bcm_currencymembertree", this.currency.p2);
        }
        return this.mapCurrency;
    }

    @Override
    public void setMapFy(Pair<Long, String> mapFy) {
        this.mapFy = mapFy;
    }

    @Override
    public Pair<Long, String> getMapFy() {
        if (this.mapFy == null) {
            // Maps the source fiscal-year number through the fiscal-year member tree.
            this.mapFy = IntegrationUtil.getCommonSingleMappedMembInfo(this, "bcm_fymembertree", this.fy.p2);
        }
        return this.mapFy;
    }

    @Override
    public void setMapPeriod(Pair<Long, String> mapPeriod) {
        this.mapPeriod = mapPeriod;
    }

    @Override
    public Pair<Long, String> getMapPeriod() {
        if (this.mapPeriod == null) {
            // Maps the source period number through the period member tree.
            this.mapPeriod = IntegrationUtil.getCommonSingleMappedMembInfo(this, "bcm_periodmembertree", this.period.p2);
        }
        return this.mapPeriod;
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        if (supplierGroups != null) {
            return supplierGroups;
        }
        // Throws only when nothing is cached yet, so the supplier must be set before the first
        // call.
        if (supplier == null) {
            throw new KDBizException("not init IServiceMappedGroupSupplier!");
        }
        supplierGroups = supplier.getServiceMappedGroup();
        return supplierGroups;
    }

    @Override
    public boolean isNonLeafMemb(MappedMembItem item) {

        // The cache key combines the entity number and dimension number, so user-defined dimensions
        // sharing one entity each get their own entry, matching the query below.
        Set<String> set = nonLeafMembMap.computeIfAbsent(item.getMappedDim().getEntityNumb() + "#" + item.getMappedDim().getNumber(), k -> {

            // 自定义维度成员按维度number过滤
            QFBuilder qf = new QFBuilder();
            // Selects only members whose isleaf flag is "0", which are the non-leaf members.
            qf.add("isleaf", "=", "0");
            // Other member trees are queried over the whole entity, because only the user-defined
            // tree holds several dimensions.
            if (item.getMappedDim().getEntityNumb().startsWith("bcm_userdefinedmembertree")) {
                qf.add("dimension.number", "=", item.getMappedDim().getNumber());
            }
            Set<String> nums = new HashSet<>();
            // try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(),
                    item.getMappedDim().getEntityNumb(), "number", qf.toArray(), null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    nums.add(row.getString("number"));
                }
            }
            return nums;
        });

        // For example, a member in entity E with dimension D and number M builds the set for key
        // "E#D" once, then tests M against it; leaf or unknown numbers give false.
        return set.contains(item.getNumber());
    }

    @Override
    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    @Override
    public Set<Long> getAllVersionTemplateIds() {
        // Expands only when the caller supplied template ids, so an empty templateIds set never
        // triggers a query.
        if (this.allVersionTemplateIds.isEmpty() && !templateIds.isEmpty()) {
            Collection<Long> allVersionTemplateIds = TemplateUtils.getAllVersionTemplateIds(templateIds);
            this.allVersionTemplateIds = Sets.newHashSet(allVersionTemplateIds);
        }
        return this.allVersionTemplateIds;
    }

    @Override
    public Class<? extends AbstractIntegrateService> getServiceClass() {
        return this.serviceClass;
    }
}
