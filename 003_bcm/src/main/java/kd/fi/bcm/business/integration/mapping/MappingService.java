/*
 * Checks and maintains the dimension mappings (bcm_isdimmap records) of one integration scheme,
 * reached through a MappingContext that holds the scheme and its source and target products.
 * checkDim loads the scheme's mappings in sequence order and runs staged checks: single and
 * combined mappings, the fixed dimensions, multi-currency, and each product's required dimensions,
 * plus extra rules for an XExtend source. checkEnableDimAndAdd and insertDimPreData write preset
 * mappings through MappingBuilder. generateVO and generateMemAndComVO hand work to a strategy
 * chosen by mapping type. getDimMappingName lazily caches dimension and base-entity names on the
 * instance, so one instance serves one scheme.
 */
package kd.fi.bcm.business.integration.mapping;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;

public class MappingService {

    /**
     * Dimension number that a single mapping's source must carry to count as the one
     * multi-currency mapping in checkDim.
     */
    private static final String GlCurrency = "Currency";
    /**
     * Holds the scheme and products; instance methods read it, and those that call checkContext
     * fail fast when it is null.
     */
    private MappingContext context;
    /**
     * Base-entity number to name for the scheme, filled on the first getDimMappingName call and
     * reused afterwards.
     */
    private Map<String, String> baseEntMap;
    /**
     * Model dimension number to name, filled together with baseEntMap so both are loaded once per
     * instance.
     */
    private Map<String, String> dimMap;


    /**
     * Leaves context null, so only the static helpers and generateVO work until a context is
     * supplied.
     */
    public MappingService() {
    }


    /**
     * 构造函数
     *
     * @param scheme
     */
    public MappingService(DynamicObject scheme) {
        this.context = new MappingContext(scheme);
    }


    /**
     * 构造函数
     *
     * @param scheme
     * @param initPre 创建pre阶段是否校验维度
     */
    public MappingService(DynamicObject scheme, boolean initPre) {
        // initPre is passed straight to the MappingContext constructor.
        this.context = new MappingContext(scheme, initPre);
    }

    public MappingService(MappingContext context) {
        this.context = context;
    }

    /**
     * 对没有启用的维度检查是否需要补充禁用维度
     */
    public void checkEnableDimAndAdd() {
        // 确保context
        checkContext();
        // The scheme's primary key scopes the mapping query below.
        DynamicObject scheme = context.getScheme();

        // 查询源、目标产品禁用且未映射的维度
        IProduct sourceProduct = this.context.getSource();
        // Each map is keyed by dimension number and is shrunk in place by checkExist, so what
        // remains is disabled and still unmapped.
        Map<String, DynamicObject> srcMissCheckDim = sourceProduct.checkEnableMissDim(scheme);

        IProduct targProduct = this.context.getTarget();
        Map<String, DynamicObject> targMissCheckDim = targProduct.checkEnableMissDim(scheme);

        QFilter[] filters = null;
        filters = new QFilter[]{new QFilter("scheme", "=", scheme.getPkValue())};
        // Mappings of every type count here, since checkExist removes a dimension found in any
        // source or target entry.
        DynamicObject[] dimmappings = queryDimmapping(filters);
        if (isDimNotEmpty(dimmappings)) {
            for (DynamicObject dimmapping : dimmappings) {
                checkExist(srcMissCheckDim, dimmapping, "isdimmapsrcentry", "srcdimension");
                checkExist(targMissCheckDim, dimmapping, "isdimmaptargentry", "tagdimension");
            }
        }
        // The products turn the leftover maps into preset rows; empty arrays mean nothing needs
        // inserting.
        String[][] missSrcDim = sourceProduct.getMissDim(srcMissCheckDim);
        String[][] missTargetDim = targProduct.getMissDim(targMissCheckDim);

        // 存在未映射的禁用维度时插入预数据
        if (missSrcDim.length > 0 || missTargetDim.length > 0) {
            // A separate context built from the scheme and this property drives the build, so
            // this.context is not changed.
            MappingProperty property = new MappingProperty(sourceProduct.getClass(), targProduct.getClass());
            property.setDefaultsrcmappings(missSrcDim);
            property.setDefaulttargetmappings(missTargetDim);
            // Sequence 500 is the ordering value given to the inserted preset mappings.
            property.setSeq(500);
            MappingBuilder.getInstance(new MappingContext(scheme, property)).buildPreData();
        }

    }

    /**
     * Removes from checkDimNumbers every dimension number referenced by the given entry collection
     * of one mapping, mutating the caller's map; an empty map or a missing collection leaves it
     * unchanged.
     */
    private void checkExist(Map<String, DynamicObject> checkDimNumbers, DynamicObject dimmapping, String entry, String field) {
        // Skips the entry scan once every number has already been matched.
        if (checkDimNumbers.size() > 0) {
            DynamicObjectCollection collection = dimmapping.getDynamicObjectCollection(entry);
            if (collection != null) {
                for (DynamicObject dim : collection) {
                    String number = dim.getDynamicObject(field).getString("number");
                    // Each entry row must reference a dimension, since its number is read without
                    // a null check.
                    if (checkDimNumbers.containsKey(number)) {
                        checkDimNumbers.remove(number);
                    }
                }
            }
        }
    }

    /**
     * 仅剔除已映射的情景维度
     */
    private void checkExistScenario(Map<String, DynamicObject> checkDimNumbers, DynamicObject dimmapping, String entry, String field) {
        if (checkDimNumbers.size() > 0) {
            DynamicObjectCollection collection = dimmapping.getDynamicObjectCollection(entry);
            if (collection != null) {
                for (DynamicObject dim : collection) {
                    String number = dim.getDynamicObject(field).getString("number");
                    // Only the Scenario key is ever removed, so single mappings clear Scenario and
                    // no other target dimension.
                    if ("Scenario".equals(number) && checkDimNumbers.containsKey(number)) {
                        checkDimNumbers.remove(number);
                    }
                }
            }
        }
    }


    /**
     * 单维度默认上下文插入默认的数据
     */
    public DynamicObject[] insertDimPreData() {
        // Builds the preset rows from this service's own context, unlike checkEnableDimAndAdd, and
        // returns what the builder produced.
        checkContext();

        MappingBuilder mappingBuilder = MappingBuilder.getInstance(context);
        DynamicObject[] dimmappings = mappingBuilder.buildPreData();
        return dimmappings;
    }

    private void checkContext() {
        if (this.context == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("context 未配置，请检查", "MappingService_0", "fi-bcm-business"));
        }
    }

    /**
     * 生成前端展示的view对象
     *
     * @param dimmapping
     */
    public Collection<? extends DefaultMappingVO> generateVO(DynamicObject dimmapping, String dimType, Boolean isExtendsTable) {
        // The strategy is picked by the dimType string, so each mapping type renders its own view
        // objects.
        DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimType);

        return instance.generateVO(dimmapping, isExtendsTable);
    }

    /**
     * 获取单条成员关系映射记录生成组员以及成员集合
     *
     * @param mappingId
     */
    public static MemAndComVO generateMemAndComVO(Long mappingId) {
        // Loads only the fields the strategies read; the strategy is chosen from the record's own
        // mappedtype.
        DynamicObject queryDimmapping = BusinessDataServiceHelper.loadSingle(mappingId, "bcm_isdimmap", "id, tagdimension, tagdimtype, tagbyfrom, srcdimension, srcdimtype, srcbyfrom, mappedtype, srcmemname, tagmemname");
        if (queryDimmapping != null) {

            DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(queryDimmapping.getString("mappedtype"));
            return instance.generateMemAndComVO(queryDimmapping);
        }
        // A missing record id yields null instead of an exception.
        return null;
    }


    /**
     * 判断来源是否为JQ
     */
    protected boolean isFromJQ() {
        // Each isFrom check compares the number of the scheme's issrc (source product) against one
        // product code, so the scheme must have issrc set.
        DynamicObject scheme = this.context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return "JQ".equals(issrc.getString("number")) || "JQONLINE".equals(issrc.getString("number"));
    }

    protected boolean isFromNGBGModel() {
        DynamicObject scheme = this.context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return "NGBGMODEL".equals(issrc.getString("number"));
    }

    protected boolean isFromNGFRModel() {
        DynamicObject scheme = this.context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return "NGFRMODEL".equals(issrc.getString("number"));
    }

    protected boolean isFromNGCMModel() {
        DynamicObject scheme = this.context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return "NGCMMODEL".equals(issrc.getString("number"));
    }

    protected boolean isFromMidLib() {
        DynamicObject scheme = this.context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return "MIDLIB".equals(issrc.getString("number"));
    }

    protected boolean isFromEASREP() {
        DynamicObject scheme = this.context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return IntegrateProductEnum.EASREPProduct.getNumber().equals(issrc.getString("number"));
    }

    protected boolean isFromXExtend() {
        DynamicObject scheme = this.context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return IntegrateProductEnum.XExtendProduct.getNumber().equals(issrc.getString("number"));
    }

    public boolean isMultiCurrency() {
        DynamicObject scheme = this.context.getScheme();
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        // Both must hold: the source is the NGACC product and the scheme's multicurrency flag is
        // on.
        return IntegrateProductEnum.NGACCProduct.getNumber().equals(issrc.getString("number")) && scheme.getBoolean("multicurrency");
    }

    /**
     * 校验维度映射：
     * 1.只存在一个组织映射-组织且有组合映射
     * 2.科目/期间/币别缺失映射
     * 3.源/目标 除固定维度以外缺失/组合映射
     */
    public List<String> checkDim() {
        // Messages are collected in order; most checks return as soon as they add one, so usually
        // only the first problem is reported.
        List<String> error = new ArrayList<>(2);
        checkContext();
        DynamicObject scheme = this.context.getScheme();
        QFilter[] filters = {new QFilter("scheme", "=", scheme.getPkValue())};
        DynamicObject[] dimmappings = queryDimmapping(filters);
        // JQ 只需要有组织映射即可
        if (isFromJQ()) {
            // A JQ source skips every later check and only needs the one organization mapping.
            return checkJqMapping(dimmappings, error);
        }

        boolean isMultiCurrency = isMultiCurrency();
        int multiCurrencyNum = 0;

        // 检查星瀚或流程维度始终需要
        MappingContext context = new MappingContext(scheme);
        // Starts with the five fixed dimensions; each single mapping removes its dimension, so
        // what remains is still unmapped.
        Map<String, String> fixMap = getFixMap();
        boolean srcNg = context.isSrcNg();
        // 对组合关系进行校验
        Map<Long, Long> src2tarIdMap = new HashMap<>();
        ArrayListMultimap<Long, Long> tar2srcIdMap = ArrayListMultimap.create();
        Map<Long, String> targetIds = new HashMap<>();
        Map<Long, String> srcIds = new HashMap<>();
        boolean hasCombine = false;
        for (DynamicObject dimmapping : dimmappings) {
            String mappedType = dimmapping.getString("mappedtype");
            DynamicObjectCollection srcDynamicObjectCollection = dimmapping.getDynamicObjectCollection("isdimmapsrcentry");
            DynamicObjectCollection targDynamicObjectCollection = dimmapping.getDynamicObjectCollection("isdimmaptargentry");
            if ("1".equals(mappedType)) {
                // Only the first source and first target entry of a single mapping are read.
                DynamicObject srcDynamicObject = srcDynamicObjectCollection.get(0).getDynamicObject("srcdimension");
                DynamicObject targDynamicObject = targDynamicObjectCollection.get(0).getDynamicObject("tagdimension");
                src2tarIdMap.put(srcDynamicObject.getLong("id"), targDynamicObject.getLong("id"));
                tar2srcIdMap.put(targDynamicObject.getLong("id"), srcDynamicObject.getLong("id"));
                String dimnumber;
                // The fixed dimension is matched on the source side when the source is NG,
                // otherwise on the target side, e.g. a single Account-to-X mapping with srcNg
                // clears Account.
                if (srcNg) {
                    dimnumber = srcDynamicObject.getString("number");
                } else {
                    dimnumber = targDynamicObject.getString("number");
                }
                fixMap.remove(dimnumber);
                // Counts single mappings whose source is Currency and whose target is some other
                // dimension; exactly one is required below.
                if (isMultiCurrency && GlCurrency.equals(srcDynamicObject.getString("number")) && !GlCurrency.equals(targDynamicObject.getString("number"))) {
                    multiCurrencyNum++;
                }
            } else if ("4".equals(mappedType)) {
                hasCombine = true;
                for (DynamicObject src : srcDynamicObjectCollection) {
                    DynamicObject srcDynamicObject = src.getDynamicObject("srcdimension");
                    srcIds.put(srcDynamicObject.getLong("id"), srcDynamicObject.getString("name"));
                }
                for (DynamicObject targ : targDynamicObjectCollection) {
                    DynamicObject targDynamicObject = targ.getDynamicObject("tagdimension");
                    targetIds.put(targDynamicObject.getLong("id"), targDynamicObject.getString("name"));
                }
            }
        }
        // 1.只存在一个组织映射-组合且组合映射为对源/目标所有维度映射
        boolean fromNGModel = isFromNGBGModel() || isFromNGFRModel() || isFromNGCMModel() || isFromEASREP() || isFromXExtend();
        // For MIDLIB, a combined mapping means it is checked like other sources; no combined
        // mapping means it is treated like an NG model, which also makes the later entry check
        // cover single mappings.
        if (isFromMidLib()) {
            if (hasCombine) {
                fromNGModel = Boolean.FALSE;
            } else {
                hasCombine = Boolean.TRUE;
                fromNGModel = Boolean.TRUE;
            }
        }

        // 除了NG模型没有组合不报错
        if (!fromNGModel && !hasCombine) {
            error.add(ResManager.loadKDString("未设置组合维度映射，请检查", "MappingService_1", "fi-bcm-business"));
            return error;
        }

        // 星瀚不需要校验必须有组织映射
        // 2.科目/期间/币别缺失映射
        if (!isFromXExtend() && fixMap.size() > 0) {
            error.add(String.format(ResManager.loadKDString("缺少星瀚单一维度映射：%s", "MappingService_2", "fi-bcm-business"), fixMap.values()));
            // 只保留一条信息，避免信息太多
            return error;
        }
        // 多币种有且只有一个集成原币的单一维度映射
        if (isMultiCurrency && multiCurrencyNum != 1) {
            if (multiCurrencyNum == 0) {
                error.add(ResManager.loadKDString("不存在集成原币的单一维度映射，请修改后重试。", "MappingService_16", "fi-bcm-business"));
            } else {
                error.add(ResManager.loadKDString("存在多个集成原币的单一维度映射，请修改后重试。", "MappingService_17", "fi-bcm-business"));
            }
            return error;
        }
        // 3.源/目标 除固定维度以外缺失/组合映射
        // 3.1 目标维度
        for (Long targId : targetIds.keySet()) {
            // 已进行组合映射的目标维度不需要校验其映射源维度
            if (tar2srcIdMap.get(targId) != null && tar2srcIdMap.get(targId).size() > 0) {

                // Example: single mapping S1 to T1 and a combined mapping with target T1 but
                // sources S2 and S3 only; none of T1's single-mapped sources is in srcIds, so the
                // error names T1.
                if (!(srcIds.keySet()).stream().anyMatch(srcId -> tar2srcIdMap.get(targId).contains(srcId))) {
                    error.add(String.format(ResManager.loadKDString("组合映射源维度中缺少目标维度:%s的映射", "MappingService_3", "fi-bcm-business"), targetIds.get(targId)));
                    return error;
                }
            }
        }

        // 3.2 源维度
        for (Map.Entry<Long, String> entry : srcIds.entrySet()) {
            Long srcId = entry.getKey();
            // A combined source without a single mapping is skipped; one that is single-mapped to
            // T passes only if T is also a combined target.
            if (src2tarIdMap.get(srcId) == null || targetIds.containsKey(src2tarIdMap.get(srcId))) {
                continue;
            }
            error.add(String.format(ResManager.loadKDString("组合映射目标维度中缺少源维度:%s的映射", "MappingService_5", "fi-bcm-business"), entry.getValue()));
            return error;
        }

        // Each product returns the dimensions it needs covered, keyed by number; the loop below
        // removes those already mapped.
        Map<String, DynamicObject> srcCheckDimNumbers = context.getSource().checkDimNumbers(scheme);
        Map<String, DynamicObject> tagCheckDimNumbers = context.getTarget().checkDimNumbers(scheme);
        if (isDimNotEmpty(dimmappings)) {
            for (DynamicObject dimmapping : dimmappings) {
                // 异构的流程维度要映射
                if (!"1".equalsIgnoreCase(dimmapping.getString("mappedtype")) || fromNGModel) {
                    checkExist(srcCheckDimNumbers, dimmapping, "isdimmapsrcentry", "srcdimension");
                    checkExist(tagCheckDimNumbers, dimmapping, "isdimmaptargentry", "tagdimension");
                }
                if ("1".equalsIgnoreCase(dimmapping.getString("mappedtype"))) {
                    // For single mappings only Scenario is cleared from the target map.
                    checkExistScenario(tagCheckDimNumbers, dimmapping, "isdimmaptargentry", "tagdimension");
                }
            }
        }

        // 剔除固定维度映射之后
        MappingProperty mappingProperty = MappingPropertyFactory.getInstance(context.getSource(), context.getTarget());
        // 剔除初始化的能一对一的维度
        Stream.of(mappingProperty.onemappings).forEach(v -> {
            if (srcNg) {
                srcCheckDimNumbers.remove(v[0]);
            } else {
                tagCheckDimNumbers.remove(v[0]);
            }
        });
        // 剔除固定映射
        if (srcNg) {
            getFixMap().forEach((k, v) -> {
                srcCheckDimNumbers.remove(k);
            });
        } else {
            getFixMap().forEach((k, v) -> {
                tagCheckDimNumbers.remove(k);
            });
        }
        // Unlike the earlier steps these two messages do not return, so both can be reported
        // together.
        if (srcCheckDimNumbers.size() > 0) {
            error.add(String.format(ResManager.loadKDString("源-组合或缺省维度中：%s 维度缺失。", "MappingService_14", "fi-bcm-business"), srcCheckDimNumbers.values().stream().map(v -> v.getString("name")).collect(Collectors.toList())));
        }
        // 星瀚不需要校验多了目标维度
        if (!isFromXExtend() && tagCheckDimNumbers.size() > 0) {
            error.add(String.format(ResManager.loadKDString("目标-组合或缺省维度中：%s 维度缺失。", "MappingService_8", "fi-bcm-business"), tagCheckDimNumbers.values().stream().map(v -> v.getString("name")).collect(Collectors.toList())));
        }

        // 星瀚单独校验
        if (isFromXExtend()) {
            // Receives the fixMap already reduced by single mappings, plus the model and scheme
            // ids for the extra XExtend checks.
            checkXExtDim(dimmappings, error, scheme.getLong("model.id"), fixMap, scheme.getLong("id"));
        }

        return error;
    }

    /**
     * 星瀚单独校验
     *
     * @param fixMap
     * @param error
     */
    private Boolean checkXExtendFixMap(Map<String, String> fixMap, List<String> error) {
        // 删除科目为了变更流程维度提示
        fixMap.remove("Account");
        if (fixMap.size() > 0) {
            error.add(String.format(ResManager.loadKDString("缺少星瀚单一维度映射：%s", "MappingService_2", "fi-bcm-business"), fixMap.values()));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void checkXExtDim(DynamicObject[] dimmappings, List<String> error, Long modelId, Map<String, String> fixMap, Long schemeId) {
        // A missing fixed dimension stops the XExtend checks, so only that message is added.
        if (checkXExtendFixMap(fixMap, error))
            return;
        HashMap<String, Long> MustDimMap = new HashMap<String, Long>() {{
            // The Process dimension must be mapped with the model's process member numbered EIRpt
            // as its target default value; its id is looked up once here.
            put("Process", MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EIRpt").getId());
        }};

        // Scenario and the AUDITTRIAL dimension must each appear as a target of some type "2"
        // mapping.
        HashMap<String, String> mustTagDimMap = new HashMap<>(2);
        mustTagDimMap.put(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.SCENARIO.getName());
        mustTagDimMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.AUDITTRIAL.getName());
        if (isDimNotEmpty(dimmappings)) {
            for (DynamicObject dimmapping : dimmappings) {
                // Only type "2" mappings count for both required sets.
                if ("2".equalsIgnoreCase(dimmapping.getString("mappedtype"))) {
                    DynamicObjectCollection targs = (DynamicObjectCollection) dimmapping.get("isdimmaptargentry");
                    for (DynamicObject targ : targs) {
                        // 目标必有维度默认值是预制默认属性值
                        if (targ != null && MustDimMap.containsKey(targ.getString("tagdimension.number")) && MustDimMap.get(targ.getString("tagdimension.number")).equals(((DynamicObjectCollection) targ.get("isdimmaptargdefval")).get(0).getLong("tagmemb"))) {
                            MustDimMap.remove(targ.getString("tagdimension.number"));
                        }
                        // 星瀚增加对必映维度的校验
                        if (targ != null && mustTagDimMap.containsKey(targ.getString("tagdimension.number"))) {
                            mustTagDimMap.remove(targ.getString("tagdimension.number"));
                        }
                    }
                }
            }
        }

        if (MustDimMap.size() > 0) {
            Map<String, String> errorInfo = new HashMap<>(3);
            MustDimMap.forEach((k, v) -> {
                if ("Process".equals(k)) {
                    // The error pairs the Process dimension's display name with the EIRpt member's
                    // name.
                    errorInfo.put(MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, "Process")).getString("name"), MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EIRpt").getName());
                }
            });
            if (errorInfo.size() > 0) {
                error.add(getErrorInfo(errorInfo));
            }
        }
        // 增加对必映的校验
        if (mustTagDimMap.size() > 0) {
            error.add(getTagErrorInfo(mustTagDimMap));
        }
        // 校验拓展模型唯一性字段的单一映射
        checkOneByOneMapping(error, dimmappings, modelId, schemeId);

    }

    private String getTagErrorInfo(Map<String, String> errorInfo) {
        StringBuilder names = new StringBuilder();
        // Values are joined with a trailing separator that the substring then drops, e.g. names A
        // and B give "A、B"; the map is never empty here since the caller checks its size.
        errorInfo.forEach((k, v) -> names.append(v).append("、"));
        return String.format(ResManager.loadKDString("拓展模型集成必须包含%1s的目标缺省维度映射。", "MappingService_24", "fi-bcm-business"), names.substring(0, names.length() - 1));
    }

    /**
     * 校验扩展维度是否进行单一映射
     *
     * @param error
     * @param dimmappings
     * @param modelId
     * @param schemeId
     */
    private void checkOneByOneMapping(List<String> error, DynamicObject[] dimmappings, Long modelId, Long schemeId) {
        // The extends model id is read from the scheme record, and its unique fields form the set
        // that single mappings must cover.
        Long extendsModelId = getExtendsModelId(schemeId);
        Set<Long> uniqueFieldList = getExtendsUniqueField(extendsModelId);
        if (isDimNotEmpty(dimmappings)) {
            for (DynamicObject dimmapping : dimmappings) {
                // 判断扩展模型唯一性字段都有单一维度映射
                if ("1".equalsIgnoreCase(dimmapping.getString("mappedtype")) && uniqueFieldList.size() > 0) {
                    DynamicObjectCollection targs = (DynamicObjectCollection) dimmapping.get("isdimmaptargentry");
                    for (DynamicObject targ : targs) {
                        if (targ != null && uniqueFieldList.contains(targ.getLong("tagdimension.id"))) {
                            uniqueFieldList.remove(targ.getLong("tagdimension.id"));
                        }
                    }
                }
            }
        }
        if (uniqueFieldList.size() > 0) {
            // Leftover ids are turned into names and joined with commas into the message.
            Set<String> names = getExtDimNames(uniqueFieldList, modelId);
            error.add(String.format(ResManager.loadKDString("拓展模型唯一性字段:%s必须设置单一映射。", "MappingService_23", "fi-bcm-business"), StringUtils.join(names.toArray(), ",")));
        }
    }

    /**
     * 查询维度和拓展结构的名称
     *
     * @param uniqueFieldList
     * @param modelId
     */
    private Set<String> getExtDimNames(Set<Long> uniqueFieldList, Long modelId) {
        // One filter of id set plus model is applied to both dimensions and extension structures;
        // a set drops duplicate names.
        Set<String> names = new HashSet<>(uniqueFieldList.size());
        QFBuilder qfBuilderDim = new QFBuilder("id", "in", uniqueFieldList);
        qfBuilderDim.add("model", "=", modelId);
        names.addAll(QueryServiceHelper.query("bcm_dimension", "name", qfBuilderDim.toArray()).stream().map(d -> d.getString("name")).collect(Collectors.toSet()));
        names.addAll(QueryServiceHelper.query("bcm_structofextend", "name", qfBuilderDim.toArray()).stream().map(d -> d.getString("name")).collect(Collectors.toSet()));
        return names;
    }

    /**
     * 获取拓展模型映射的唯一性字段
     *
     * @param extendsModelId
     */
    private Set<Long> getExtendsUniqueField(Long extendsModelId) {
        Set<Long> uniqueExtDim = new HashSet<>(8);
        QFBuilder qfBuilder = new QFBuilder("extmodelid", "=", extendsModelId);
        // Both queries use the same filter, so only dimensions and custom fields marked unique are
        // collected.
        qfBuilder.add("uniquecheck", "=", "1");
        // 获取维度设置
        DynamicObjectCollection dynDims = QueryServiceHelper.query("bcm_extmodeldim", "dimension", qfBuilder.toArray());
        uniqueExtDim.addAll(dynDims.stream().map(dyn -> dyn.getLong("dimension")).collect(Collectors.toSet()));
        // 获取自定义字段
        DynamicObjectCollection dynExts = QueryServiceHelper.query("bcm_extmodelfield", "extfield", qfBuilder.toArray());
        uniqueExtDim.addAll(dynExts.stream().map(dyn -> dyn.getLong("extfield")).collect(Collectors.toSet()));
        return uniqueExtDim;
    }

    /**
     * 获取方案关联的拓展模型ID
     *
     * @param schemeId
     */
    private Long getExtendsModelId(Long schemeId) {
        QFBuilder qfBuilder = new QFBuilder("id", "=", schemeId);
        // Reads one scheme row by id and returns its extendsmodel reference id.
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_isscheme", "extendsmodel", qfBuilder.toArray());
        return dyn.getLong("extendsmodel");
    }

    private String getErrorInfo(Map<String, String> errorInfo) {
        StringBuilder dims = new StringBuilder();
        StringBuilder members = new StringBuilder();
        errorInfo.forEach((k, v) -> {
            dims.append(k).append("、");
            members.append(v).append("、");
        });
        // One missing dimension uses the singular message, more than one the plural; both strip
        // the trailing separator.
        if (errorInfo.size() == 1) {
            return String.format(ResManager.loadKDString("拓展模型集成必须包含%1s维度映射，目标缺省值为：%2s", "MappingService_21", "fi-bcm-business"), dims.substring(0, dims.length() - 1), members.substring(0, members.length() - 1));
        } else {
            return String.format(ResManager.loadKDString("拓展模型集成必须包含%1s维度映射，目标缺省值分别为：%2s", "MappingService_22", "fi-bcm-business"), dims.substring(0, dims.length() - 1), members.substring(0, members.length() - 1));
        }
    }

    private List<String> checkJqMapping(DynamicObject[] dimmappings, List<String> error) {
        // Zero, several, or a first mapping that is not type 1 all give the same message.
        if (dimmappings.length == 0 || dimmappings.length > 1 || !(1 == dimmappings[0].getInt("mappedtype"))) {
            error.add(ResManager.loadKDString("必须有且只有一个组织-组织的单一映射", "MappingService_15", "fi-bcm-business"));
        } else {
            DynamicObjectCollection srcDynamicObjectCollection = dimmappings[0].getDynamicObjectCollection("isdimmapsrcentry");
            DynamicObjectCollection targDynamicObjectCollection = dimmappings[0].getDynamicObjectCollection("isdimmaptargentry");
            DynamicObject srcDynamicObject = srcDynamicObjectCollection.get(0).getDynamicObject("srcdimension");
            DynamicObject targDynamicObject = targDynamicObjectCollection.get(0).getDynamicObject("tagdimension");
            // 判断是否是组织对组织
            String srcDimnumber = srcDynamicObject.getString("number");
            String tarDimnumber = targDynamicObject.getString("number");
            // Both the source and target of that single mapping must be the Entity dimension.
            if (!("Entity".equals(srcDimnumber) && "Entity".equals(tarDimnumber))) {
                error.add(ResManager.loadKDString("必须有且只有一个组织-组织的单一映射", "MappingService_15", "fi-bcm-business"));
            }
        }

        return error;
    }

    private Map<String, String> getFixMap() {
        // A new map is built on each call, so callers can remove keys without affecting others.
        Map<String, String> fixMap = new HashMap<>();
        fixMap.put("Entity", ResManager.loadKDString("组织", "MappingService_9", "fi-bcm-business"));
        fixMap.put("Account", ResManager.loadKDString("科目", "MappingService_10", "fi-bcm-business"));
        fixMap.put("Year", ResManager.loadKDString("财年", "MappingService_11", "fi-bcm-business"));
        fixMap.put("Period", ResManager.loadKDString("期间", "MappingService_12", "fi-bcm-business"));
        fixMap.put("Currency", ResManager.loadKDString("币别", "MappingService_13", "fi-bcm-business"));
        return fixMap;

    }


    /**
     * 查询维度映射
     *
     * @param filters
     */
    public static DynamicObject[] queryDimmapping(QFilter[] filters) {
        String selectProperties = "id, tagdimension, tagdimtype, " +
                "tagbyfrom, srcdimension, srcdimtype, srcbyfrom, " +
                "mappedtype, srcmemname, tagmemname, mappedtype, tagmemb," +
                "datatype";
        // Results are ordered by the sequence field, which sets the order checks and messages walk
        // the mappings.
        return BusinessDataServiceHelper.load("bcm_isdimmap", selectProperties, filters, "sequence asc");
    }

    /**
     * 查询维度映射，包含拓展表字段
     *
     * @param filters
     */
    public static DynamicObject[] queryDimMappingExtendsTable(QFilter[] filters) {
        // Same as queryDimmapping plus the extends-table fields such as filter conditions and
        // reserved field.
        String selectProperties = "id, tagdimension, tagdimtype, " +
                "tagbyfrom, srcdimension, srcdimtype, srcbyfrom, " +
                "mappedtype, srcmemname, tagmemname, mappedtype," +
                "inheritancescheme,datafiltercondition,filtervalue,reservedfield,tagmemb,datatype";
        return BusinessDataServiceHelper.load("bcm_isdimmap", selectProperties, filters, "sequence asc");
    }
    /**
     * 简单查询维度映射数据
     */
    public DynamicObject[] querySimpleDimmapping() {
        checkContext();
        // Restricts to this scheme and drops mappings whose target entry type is
        // bcm_structofextend.
        QFilter filters = new QFilter("scheme", "=", this.context.getScheme().getPkValue());
        // 排除目标维度类型为拓展结构的映射
        filters.and("isdimmaptargentry" + "." + "tagdimtype", "!=", "bcm_structofextend");
        return BusinessDataServiceHelper.load("bcm_isdimmap", "id, name, number," +
                "mappedtype," + "isdimmaptargentry" + "," + "isdimmapsrcentry", filters.toArray(), "sequence asc");
    }

    /**
     * 查询维度映射的基础成员映射
     */
    private Map<String, String> queryBaseEntMap() {
        checkContext();
        QFilter filters = new QFilter("scheme", "=", this.context.getScheme().getPkValue());
        // Maps each base entity of the scheme from number to name for display substitution.
        DynamicObject[] baseEnts = BusinessDataServiceHelper.load("bcm_isbaseentlist", "number,name", filters.toArray());
        Map<String, String> result = new HashMap<>(baseEnts.length);
        for (DynamicObject dot : baseEnts) {
            result.put(dot.getString("number"), dot.getString("name"));
        }
        return result;
    }

    /**
     * 获取到维度映射的名字展示
     *
     * @param number
     */
    public String getDimMappingName(String number) {
        // Both caches are filled together on the first call, keyed on baseEntMap being null.
        if (this.baseEntMap == null) {
            this.baseEntMap = this.queryBaseEntMap();
            QFilter filter = new QFilter("model", "=", this.context.getScheme().getLong("model.id"));
            DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number,name", filter.toArray());
            this.dimMap = new HashMap<>(dims.size());
            dims.forEach(e -> {
                this.dimMap.put(e.getString("number"), e.getString("name"));
            });
        }
        // The text before the first "-" is treated as target dimension numbers and the rest as
        // base-entity numbers; with no "-" or a leading "-" the input comes back unchanged.
        int index = number.indexOf("-");
        if (index > 0) {
            String target = number.substring(0, index);
            for (Map.Entry<String, String> entry : this.dimMap.entrySet()) {
                // Replacement is plain substring replacement in map iteration order, e.g.
                // "Entity-E01" with Entity named Org and E01 named Plant gives "Org<-Plant".
                target = target.replace(entry.getKey(), entry.getValue());
            }
            String src = number.substring(index + 1);
            for (Map.Entry<String, String> entry : this.baseEntMap.entrySet()) {
                src = src.replace(entry.getKey(), entry.getValue());
            }
            return target + "<-" + src;
        }
        return number;

    }

    public static boolean isDimNotEmpty(DynamicObject[] dimmappings) {
        // Accepts null, so callers may pass the result of a load without checking it.
        return dimmappings != null && dimmappings.length > 0;
    }
}
