/*
 * Rebuilds the linkage adjustment entries that linkage configurations derive from source report
 * adjustments (bcm_rptadjust headers with bcm_rptadjustdata entries), and sorts out how source and
 * linkage headers relate. Every public path first fills source2LinkageMap, which maps each source
 * header id to its linkage header id (0 when there is none). It then either moves existing entries
 * between headers (resetHistoryLinkageAdjustData) or builds new entries
 * (getPreGenerateLinkageAdjustData). The CM017 flag chooses the layout. When it is set, linkage
 * entries sit on their own header. When it is not, they sit on the source header. rebuildLinkage
 * runs generation, then saves, then applies currency conversion. sctx and toCheckDimensionList
 * stay empty until initLinkageBaseData runs, and the matching and entry-building code depends on
 * them.
 */
package kd.fi.bcm.business.adjust.link;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class LinkageMappingService {

    /**
     * System dimensions are normally skipped when matching and building entries; these numbers are
     * the system dimensions that are checked anyway. Every non-system dimension is always checked.
     */
    public static final Set<String> toCheckDimSet = Sets.newHashSet("Account", "AuditTrail",
            "ChangeType", "InternalCompany", "MyCompany");

    /**
     * 调整单与联动来源单映射关系
     */
    private final Map<Long, Long> source2LinkageMap = new HashMap<>(16);
    /**
     * Header ids this service works on; they may be source headers, linkage headers or both, and
     * resetLinkageSourceAdjust uses them as its query filter.
     */
    private final Collection<Long> adjustIdSet;
    //来源：联动配置生成
    private EntrySourceEnum entryType = EntrySourceEnum.MANUALLINKAGECREATE;
    /**
     * Null until initLinkageBaseData runs; getAudittrialLinkageJournal and createLinkageAdjustData
     * read it, so they rely on that call having happened first.
     */
    private SchemeContext sctx = null;
    /**
     * Dimensions whose members are compared with the linkage configuration and taken from the
     * computed target; any other dimension is copied unchanged from the source entry.
     */
    private final List<Dimension> toCheckDimensionList = new ArrayList<>(16);
    /**
     * Cached after the first lookup so the member is looked up once per service instance.
     */
    private IDNumberTreeNode audittrialLinkageJournal;
    private final Long modelId;
    private final Long periodId;
    private final Long yearId;
    private final Long scenarioId;
    /**
     * Taken from model parameter CM017 in the constructor and replaceable through setCM017. When
     * true, linkage entries live on a separate linkage header (split layout); when false, they
     * live on the source header (merge layout).
     */
    private boolean isCM017;
    //重新生成时是否保留修改的联动分录
    private final boolean isKeepModified;

    /**
     * When true, validatorCheck leaves out the permission validator; set through setAutoElim or
     * buildAutoElimLinkage.
     */
    private boolean isAutoElim = Boolean.FALSE;

    private final AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> linkValidatorExecute;

    /**
     * Main constructor; the other constructors and the factories all delegate here, so the CM017
     * lookup happens once per instance.
     */
    public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> adjustIds, Boolean isKeepModified) {
        this.isKeepModified = isKeepModified;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.modelId = modelId;
        this.isCM017= ConfigServiceHelper.getBoolParam(modelId,"CM017");
        this.adjustIdSet = adjustIds;
        linkValidatorExecute = new AdjustValidatorExecute<>(new AdjustOperationContext(modelId));
        linkValidatorExecute.addOnlyWarningValidator(new AdjustCheckDimMemValidator()); //检查联动维度成员是否发生变化


    }

    /**
     * Keeps no modified entries; a null entryType leaves the default manual linkage source in
     * place.
     */
    public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> adjustIds, EntrySourceEnum entryType) {
        this(modelId, yearId, scenarioId, periodId, adjustIds, false);
        if (entryType != null) {
            this.entryType = entryType;
        }
    }

    /**
     * Keeps modified linkage entries when regenerating, and uses the default entry source.
     */
    public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> adjustIds) {
        this(modelId, yearId, scenarioId, periodId, adjustIds, true);
    }

    public static LinkageMappingService newObject(Collection<Long> adjustIds) {
        return newObject(adjustIds, EntrySourceEnum.MANUALLINKAGECREATE);
    }

    /**
     * The model, year, scenario and period come from the given header; a null header gives zero
     * ids and an empty id list.
     */
    public static LinkageMappingService newObject(DynamicObject adjust, EntrySourceEnum entryType) {
        Long scenarioId = 0L, yearId = 0L, periodId = 0L, modelId = 0L;
        List<Long> list = new ArrayList<>(1);

        if (adjust != null) {
            scenarioId = DynUtils.getBaseId(adjust, "scenario");
            yearId = DynUtils.getBaseId(adjust, "year");
            periodId = DynUtils.getBaseId(adjust, "period");
            modelId = DynUtils.getBaseId(adjust, "model");
            list.add(adjust.getLong("id"));
        }

        return new LinkageMappingService(modelId, yearId, scenarioId, periodId, list, entryType);
    }

    /**
     * Reads the context from one header matching any of the ids, so all ids are expected to share
     * model, year, scenario and period. An empty or null collection leaves every context id at 0.
     */
    public static LinkageMappingService newObject(Collection<Long> adjustIds, EntrySourceEnum entryType) {
        Long scenarioId = 0L, yearId = 0L, periodId = 0L, modelId = 0L;
        if (!CollectionUtils.isEmpty(adjustIds)) {
            DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "id,year,scenario,period,model", new QFilter("id", "in", adjustIds).toArray());
            if (adjust != null) {
                scenarioId = DynUtils.getBaseId(adjust, "scenario");
                yearId = DynUtils.getBaseId(adjust, "year");
                periodId = DynUtils.getBaseId(adjust, "period");
                modelId = DynUtils.getBaseId(adjust, "model");

            }
        }

        return new LinkageMappingService(modelId, yearId, scenarioId, periodId, adjustIds, entryType);
    }

    /**
     * 抵销使用联动调整单标记 --校验不需要
     */
    public void setAutoElim() {
        this.isAutoElim = Boolean.TRUE;
    }

    /**
     * 根据联动调整单还原联动来源调整单，或创建联动表头
     *
     */
    private void resetLinkageSourceAdjust() {

        // Fills the map only once per instance; later calls reuse it, including any values already
        // changed by split, merge or id allocation.
        if (source2LinkageMap.isEmpty()) {
            QFilter qf = new QFilter("id", "in", adjustIdSet);
            //历史联动调整单
            DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_rptadjust", "id,entrysource,linkagelinksource", qf.toArray());
            if (!CollectionUtils.isEmpty(adjusts)) {
                for (DynamicObject adjust : adjusts) {
                    // A header whose source marks it as a linkage header is keyed by the source it
                    // points to. Example: linkage header 200 pointing to 100 gives 100→200, and
                    // source header 100 with no link gives 100→0. When both are loaded, whichever
                    // row comes later sets the value.
                    if (adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
                            || adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue())) {
                        source2LinkageMap.put(adjust.getLong("linkagelinksource"), adjust.getLong("id"));
                    } else {
                        source2LinkageMap.put(adjust.getLong("id"), adjust.getLong("linkagelinksource"));
                    }
                }
            }
        }
    }

    /**
     * 处理历史数据，还原关系映射
     */
    public Map<Long, Long> resetHistoryLinkageAdjustData() {
        // The map must be built before either branch, because both read and rewrite it; the caller
        // gets the map in its final state.
        resetLinkageSourceAdjust();
        //新模式匹配下个节点处理
        if (this.isCM017){
            splitToLinkageAndSource();
        }else{
            mergeLinkageAndSource();
        }
        return source2LinkageMap;
    }

    /**
     * 处理重新生成的历史联动数据为来源联动一体
     * 来源调整（以来源调整的ID作为id)：来源分录更换id，表头根据来源id更新描述和标记（再次拆分会生成一个新的联动表头）
     * 联动调整(删除联动表头，联动调整id变成对应来源调整id）
     */
    private void mergeLinkageAndSource() {
        //1、处理有联动配置，且有分录生成的来源联动
        if (!source2LinkageMap.isEmpty()) {
            // Only non-zero values are real linkage headers; sources without one keep 0 and are
            // left out.
            Set<Long> linkageIds = source2LinkageMap.values().stream().filter(e -> e != 0).collect(Collectors.toSet());
            if (!linkageIds.isEmpty()) {
                // 来源调整头
                DynamicObject[] srcAdjusts = BusinessDataServiceHelper.load(source2LinkageMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
                // 联动调整单分录
                DynamicObject[] linkageAdjustDatas = LinkageMappingService.loadLinkageAdjustData(modelId, linkageIds);
                // Points each linkage entry at its source header in place, keeping the entry id,
                // so the entries survive deleting the linkage headers.
                if (linkageAdjustDatas.length > 0) {
                    // 1.1 调整分录
                    source2LinkageMap.forEach((adjustId, linkageId) -> {
                        if (linkageId != 0) {
                            for (DynamicObject data : linkageAdjustDatas) {
                                if (linkageId == data.getLong("adjust.id")) {
                                    //分录ID不改变
                                    data.set("adjust", adjustId);
                                }
                            }
                        }
                    });
                    SaveServiceHelper.update(linkageAdjustDatas);
                }
                // Clears the back-pointer on the source headers before their linkage headers are
                // deleted.
                Arrays.stream(srcAdjusts).forEach(e -> e.set("linkagelinksource", 0L));
                SaveServiceHelper.update(srcAdjusts);
                //联动调整单
                DeleteServiceHelper.delete(srcAdjusts[0].getDataEntityType(), source2LinkageMap.values().toArray());
                //防止重复生成，需清理已处理的联动调整单
                source2LinkageMap.keySet().forEach(k -> {
                    // Sets every value to 0 so later steps see no linkage headers and do not merge
                    // the same rows twice.
                    Long l = source2LinkageMap.put(k, 0L);
                });

            }
        }
    }

    /**
     * Loads only the adjust reference of entries that belong to the given headers of this model
     * and have entry source 2, 4 or 6; it is enough for rewriting the header reference.
     */
    private static DynamicObject[] loadLinkageAdjustData(Long modelId, Set<Long> linkageIds) {
        QFBuilder linkBuiler = new QFBuilder();
        linkBuiler.add("model", "=", modelId);
        linkBuiler.add("adjust", "in", linkageIds);
        linkBuiler.add("entrysource", "in", new String[]{"2", "4", "6"});

        return BusinessDataServiceHelper.load("bcm_rptadjustdata", "adjust", linkBuiler.toArray(), "adjust");
    }

    /**
     * 处理重新生成的历史数据拆分为联动和来源
     * 联动调整单分录依然使用对应的联动调整id(即联动分录的调整单id不变）
     * 历史来源调整单
     * -- 表头生成对应的联动表头
     * -- 分录使用原单id生成
     */
    private void splitToLinkageAndSource() {
        splitHistoryToLinkageAndSource();
    }

    /**
     * 分离历史数据，将来源分录和联动分录中的调整单重新匹配
     */
    private void splitHistoryToLinkageAndSource() {
        // Collects source id → linkage id pairs whose linkage header has to be created;
        // createLinkageHead consumes it at the end.
        Map<Long, Long> newSourceId2LinkageIdMap = Maps.newHashMap();
        List<Long> linkageIds = source2LinkageMap.values().stream().filter(linkageId -> linkageId != 0).collect(Collectors.toList());
        if (!linkageIds.isEmpty()) {
            //联动调整单表头被删除，调整单id不存在,处理历史结果
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("id", "in", linkageIds).toArray(), null, -1);
            if (ids.size() != linkageIds.size()) {
                linkageIds.removeAll(ids);
                for (Map.Entry<Long, Long> entry : source2LinkageMap.entrySet()) {
                    if (entry.getValue() != 0 && linkageIds.contains(entry.getValue())) {
                        newSourceId2LinkageIdMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        // Selects entries with entry source 2, 4 or 6 that still hang on a source header (map
        // keys), so they can be moved to the matching linkage header.
        QFBuilder linkBuiler = new QFBuilder();
        linkBuiler.add("model", "=", modelId);
        linkBuiler.add("adjust", "in", source2LinkageMap.keySet());
        linkBuiler.add("entrysource", "in", new String[]{"2", "4", "6"});

        DynamicObject[] adjustdatas = BusinessDataServiceHelper.load("bcm_rptadjustdata","id,adjust", linkBuiler.toArray());
        if (adjustdatas != null && adjustdatas.length > 0) {
            for (DynamicObject adjustdata : adjustdatas) {
                Long linkageAdjustId = source2LinkageMap.get(adjustdata.getLong("adjust.id"));
                // A source with no linkage header gets a freshly generated id, recorded both in
                // the shared map and in the to-create map, so all of that source's entries land on
                // the same new header.
                if (linkageAdjustId == null || linkageAdjustId == 0) {
                    linkageAdjustId = GlobalIdUtil.genGlobalLongId();
                    source2LinkageMap.put(adjustdata.getLong("adjust.id"), linkageAdjustId);
                    newSourceId2LinkageIdMap.put(adjustdata.getLong("adjust.id"), linkageAdjustId);
                }
                adjustdata.set("adjust", linkageAdjustId);
            }
            // Entries are saved before the headers they now point to are created in
            // createLinkageHead.
            SaveServiceHelper.update(adjustdatas);
        }
        if (!newSourceId2LinkageIdMap.isEmpty())
            createLinkageHead(newSourceId2LinkageIdMap);
    }

    /**
     * 生成新的联动表头
     *
     * @param newSourceId2LinkageIdMap 来源调整id：对应新联动表头id
     */
    private void createLinkageHead(Map<Long, Long> newSourceId2LinkageIdMap) {
        // 来源调整头
        DynamicObject[] sourceAdjusts = BusinessDataServiceHelper.load(newSourceId2LinkageIdMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        List<DynamicObject> linkageAdjustHeadList = new ArrayList<>();
        Arrays.stream(sourceAdjusts).forEach(sourceAdjust -> {
            // Every value in the map was either an existing linkage id or a generated one, so the
            // new header takes exactly the id the entries already reference.
            Long newlinkageId = newSourceId2LinkageIdMap.get(sourceAdjust.getLong("id"));
            if (newlinkageId != 0) {
                DynamicObject newLinkAdjust = LinkageMappingServiceHelper.createNewLinkAdjust(sourceAdjust);
                newLinkAdjust.set("status",sourceAdjust.getString("status"));
                newLinkAdjust.set("id", newlinkageId);
                newLinkAdjust.set("linkagelinksource", sourceAdjust.getLong("id"));
                linkageAdjustHeadList.add(newLinkAdjust);
            }
            // The source header points forward to its linkage header and the new header points
            // back through linkagelinksource, which is what resetLinkageSourceAdjust reads next
            // time.
            sourceAdjust.set("linkagelinksource", newlinkageId);

        });
        // Updates the source headers first, then saves the new linkage headers only when at least
        // one was built.
        SaveServiceHelper.update(sourceAdjusts);
        if (!linkageAdjustHeadList.isEmpty())
            SaveServiceHelper.save(linkageAdjustHeadList.toArray(new DynamicObject[]{}));

    }


    private void initLinkageBaseData() {
        // 方案定义的维度
        sctx = new SchemeContext(modelId);

        // Keeps all non-system dimensions plus the system ones named in toCheckDimSet;
        // getPreGenerateLinkageAdjustData must call this before matching or building entries.
        for (Dimension dim : sctx.getDimensions()) {
            if (dim.isIssys() && !toCheckDimSet.contains(dim.getNumber())) {
                continue;
            }
            toCheckDimensionList.add(dim);
        }

    }

    /**
     * 重新联动时，保留已修改的联动分录重新挂接处理
     *
     * @param linkageDataCollector 保存联动数据
     */
    private Map<String, List<String>> dealKeepModifiedLinkageData(LinkageDataCollector linkageDataCollector) {
        // Keyed by the id of the linkage configuration entry (linksource), with values that are
        // groupnum + dseq strings of entries users edited; it stays empty when isKeepModified is
        // false.
        Map<String, List<String>> linkAdjustMap = new HashMap<>(16);
        if (this.isKeepModified) {
            Set<Long> sourceIds = source2LinkageMap.keySet();
            Collection<Long> linkageAdjustIds = source2LinkageMap.values();
            //包含来源调整单和联动调整单
            Set<Long> t = new HashSet<>(sourceIds);
            t.addAll(linkageAdjustIds);
            DynamicObject[] linkAdjustDataKeepModified = getLinkAdjustDataKeepModified(t);

            // Reverse of source2LinkageMap for non-zero values; needed to move an entry from a
            // linkage header back to its source.
            Map<Long, Long> linkage2SourceMap = new HashMap<>();
            source2LinkageMap.forEach((k, v) -> {
                if (v != 0) {
                    linkage2SourceMap.put(v, k);
                }
            });
            for (DynamicObject linkageData : linkAdjustDataKeepModified) {
                long adjustId = DynUtils.getBaseId(linkageData, "adjust");

                // Under CM017 the map already holds a non-zero linkage id for every source,
                // because getPreGenerateLinkageAdjustData allocates ids first, so entries on a
                // source header move to that linkage header. In both branches, the source header
                // id is recorded as the key with status true.
                if (this.isCM017){
                    if (sourceIds.contains(adjustId)) {//来源分录，将来源调整统一成对应的联动调整单
                        linkageData.set("adjust", source2LinkageMap.get(adjustId));

                        //只有来源调整单id是重用时需要删除原有抵销分录
                        linkageDataCollector.getAdjustIds().put(adjustId, true);
                    }else{
                        linkageDataCollector.getAdjustIds().put(linkage2SourceMap.get(adjustId), true);
                    }
                }else{
                    // Without CM017 edited entries found on a linkage header are moved back onto
                    // their source header, and that source id is marked true.
                    if (linkageAdjustIds.contains(adjustId)) {//联动分录，将来源调整统一成对应的来源调整单

                        linkageData.set("adjust", linkage2SourceMap.get(adjustId));
                    }
                    linkageDataCollector.getAdjustIds().put(DynUtils.getBaseId(linkageData, "adjust"), true);
                }
                if (linkAdjustMap.get(linkageData.getString("linksource") + "") == null) {
                    linkAdjustMap.put(linkageData.getString("linksource"), new ArrayList<>(10));
                }
                // Example: groupnum "G1" and dseq "3-02" are stored as "G13-02", which later
                // matches the prefix "G13-" built from source groupnum "G1" and dseq "3".
                linkAdjustMap.get(linkageData.getString("linksource")).add(linkageData.getString("groupnum") + linkageData.getString("dseq"));

            }
            // The collector keeps these edited entries so they are saved again rather than
            // rebuilt.
            linkageDataCollector.setRetainHistoryLinkDatas(linkAdjustDataKeepModified);
        }
        return linkAdjustMap;
    }


    /**
     * An entry whose debit and credit are both zero produces no linkage entries.
     */
    private boolean isZero(DynamicObject adjustData) {
        if (BigDecimal.ZERO.compareTo(adjustData.getBigDecimal("debit")) == 0 && BigDecimal.ZERO.compareTo(adjustData.getBigDecimal("credit")) == 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 生成预生成的联动调整分录
     *
     * @return 保存联动调整单的数据模型
     */
    public LinkageDataCollector getPreGenerateLinkageAdjustData() {
        // Builds the mapping, then shares the same map object with the collector, so every later
        // change to source2LinkageMap is seen by the collector.
        resetLinkageSourceAdjust();
        LinkageDataCollector linkageDataCollector = new LinkageDataCollector();
        //保留联动单子
        linkageDataCollector.setSourceId2LinkageIdMap(this.source2LinkageMap);
        //新模式下为单子保留原调整单，为调整单生成新的联动调整单
        if (this.isCM017) {
            // Under CM017 each source without a linkage header gets a new id here, before
            // dealKeepModifiedLinkageData, which depends on every source having a non-zero target.
            for (Map.Entry<Long, Long> entry : source2LinkageMap.entrySet()) {
                if (entry.getValue() == 0) {
                    this.source2LinkageMap.put(entry.getKey(), GlobalIdUtil.genGlobalLongId());
                }
            }
        }
        // Without CM017 the non-zero values are reset to 0 only after the edited entries have been
        // moved off the linkage headers, so new entries fall back to the source header in
        // createLinkageAdjustData.
        Map<String, List<String>> linkAdjustMap = dealKeepModifiedLinkageData(linkageDataCollector);
        //老模式下联动分录挂在来源调整单上，清空联动调整单映射
        if (!this.isCM017) {
            for (Map.Entry<Long, Long> entry : source2LinkageMap.entrySet()) {
                if (entry.getValue() != 0) {
                    this.source2LinkageMap.put(entry.getKey(), 0L);
                }
            }
        }
        // Reads the entries of the source headers only (map keys), restricted to the entry sources
        // EntrySourceEnum lists; these are the inputs that linkage configurations are matched
        // against.
        QFBuilder qf = new QFBuilder();
        qf.add("adjust", "in", source2LinkageMap.keySet());
        qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
        DynamicObjectCollection sourceDatas =
                QueryServiceHelper.query("bcm_rptadjustdata", "merge,id,adjust,model,scenario,year,period,process,entity,currency,multigaap,datasort,checkrecordentry,entryrowtype,isdefaultcurrency,groupnum,dseq,description," +
                        "account,changetype,audittrail,internalcompany,mycompany,dim1,dim2,dim3,dim4,dim5,dim6,debit,credit,rate,entrysource,ischanged,linksource," +
                        "olaporg,summoney", qf.toArray());


        // 初始化联动配置池，所有的调整单共用
        LinkageMappingPool linkageMappingPool = new LinkageMappingPool(modelId, scenarioId, yearId, periodId);
        linkageMappingPool.initAdjustLinkageConfig(sourceDatas);
        // With no applicable configuration it returns without building entries and without running
        // validation.
        if (linkageMappingPool.nonLinkageConfig()) {
            return linkageDataCollector;
        }

        // 用于校验的临时分录
        Map<Long, List<Long>> mappingRelaMap = new TreeMap<>();
        // Must run before the loop: findLinkageSourceAndGroupNum and the dimension comparison
        // iterate toCheckDimensionList.
        initLinkageBaseData();
        // One scratch entry reused for every configuration entry; each checked dimension field is
        // reset to null before being set, so no value carries over from the previous entry.
        DynamicObject tempEntry = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        for (DynamicObject sourcedata : sourceDatas) {
            if (isZero(sourcedata)) continue;
            // 检测联动分录是否匹配失败，匹配失败，返回并报错
            boolean createLinkageIsOk = (boolean) linkageDataCollector.getAdjustIds().getOrDefault(DynUtils.getBaseId(sourcedata, "adjust"), true);
            //2. 获取需要联动的配置
            List<DynamicObject> needLinkageConfigs = linkageMappingPool.getNeedLinkageConfig(sourcedata);
            if (needLinkageConfigs.isEmpty()) {
                continue;
            }
            // Numbers the generated entries of one source entry across all its configurations; it
            // also advances for edited entries that are not regenerated, so the suffixes of
            // rebuilt entries do not clash with kept ones.
            int seq = 0;
            for (DynamicObject linkageData : needLinkageConfigs) {
                //1. 确定是否有存在的联动来源分录

                Pair<Long, String> linkageSourceGroupNum = findLinkageSourceAndGroupNum(linkageData, sourcedata);
                // A configuration whose source rows do not match this entry on every checked
                // dimension returns null and is skipped.
                if (linkageSourceGroupNum != null) {
                    List<Long> mappingIdList = mappingRelaMap.computeIfAbsent(sourcedata.getLong("id"), k -> new ArrayList<Long>(10));
                    mappingIdList.add(linkageSourceGroupNum.p1);

                    //2.1 是否有新增、删除、修改的联动配置：
                    //修改的联动只会在联动来源修改、联动来源分录修改的情况下才会发生
                    for (DynamicObject entry : linkageData.getDynamicObjectCollection("entryentity")) {

                        boolean isModifify;
                        // 根据摘要（groupnum + seq）才匹配
                        if (isKeepModified) {
                            String num = sourcedata.getString("groupnum") + sourcedata.getString("dseq");
                            List<String> groupnumMap = linkAdjustMap.get(entry.getString("id"));
                            // An entry counts as edited if any kept edited entry from this config
                            // entry starts with this source's groupnum + dseq and the "-" separator.
                            isModifify = groupnumMap == null ? false : groupnumMap.stream().anyMatch(p -> p.startsWith(num + "-"));
                        } else {
                            isModifify = false;
                        }

                        //自身分录不进行联动
                        if (!linkageSourceGroupNum.p2.equals(entry.getString("groupnum"))
                                && !LinkageTypeEnum.SOURCE.getIndex().equals(entry.getString("linkagetype"))) {
                            //2.2 联动分录预览时进行 指定成员替换为 原成员、组合成员替换为原成员 、原成员是目标父、生成标记
                            boolean allDimMatch = true;
                            for (Dimension dim : toCheckDimensionList) {

                                tempEntry.set(dim.getFieldmapped(), null);
                                IDNumberTreeNode srcMemNode =
                                        MemberReader.findMemberById(modelId, dim.getMembermodel(), DynUtils.getBaseId(sourcedata, dim.getFieldmapped()));
                                IDNumberTreeNode targetMemNode =
                                        MemberReader.findMemberById(modelId, dim.getMembermodel(), DynUtils.getBaseId(entry, LinkageMappingService.findRealFieldKey(dim)));

                                // When the configured target member cannot be found, the
                                // AuditTrail dimension falls back to the LinkageJournal node; if
                                // that is also missing, or for other dimensions, the source member
                                // is used.
                                if (IDNumberTreeNode.NotFoundTreeNode == targetMemNode) {//处理找不到映射维度情况，默认挂到审计追踪节点上
                                    if ("AuditTrail".equals(dim.getNumber())) {
                                        targetMemNode = getAudittrialLinkageJournal();
                                    }
                                    //审计追踪未添加对应节点即null，默认挂原审计追踪维度上，
                                    //自定义维度未引用节点找不到映射维度，默认挂原维度
                                    if (IDNumberTreeNode.NotFoundTreeNode == targetMemNode) {
                                        targetMemNode = srcMemNode;
                                    }
                                    tempEntry.set(dim.getFieldmapped(), targetMemNode.getId());
                                } else {
                                    // A leaf target replaces the source member. A non-leaf target
                                    // keeps the source member when checkIsMatch accepts it.
                                    if (targetMemNode.isLeaf()) {
                                        //2.2.1 指定成员，则使用指定成员替换
                                        tempEntry.set(dim.getFieldmapped(), targetMemNode.getId());
                                    } else {
                                        //2.2.2 组合成员，则判断是否子集关系
                                        if (LinkageMappingServiceHelper.checkIsMatch(targetMemNode, srcMemNode, true)) {
                                            //换成原来
                                            targetMemNode = srcMemNode;
                                            tempEntry.set(dim.getFieldmapped(), srcMemNode.getId());
                                        } else if (entryType == EntrySourceEnum.MANUALLINKAGECREATE) { //自动抵销跳过该校验
                                            /**2.3 预生成时手动联动创建要校验匹配结果，数据重排时跳过该校验**/
                                            createLinkageIsOk = isModifify & createLinkageIsOk;

                                        }
                                    }
                                }
                                //任一维度成员不同则需要生成联动分录
                                if (!srcMemNode.getNumber().equals(targetMemNode.getNumber())) {
                                    allDimMatch = false;
                                }
                            }
                            if (allDimMatch) {
                                continue;
                            }
                            // Records the status under the source header id, replacing any earlier
                            // value for that header.
                            linkageDataCollector.putAdjustId(DynUtils.getBaseId(sourcedata, "adjust"), createLinkageIsOk);
                            // Edited entries are already in the collector's retained list, so only
                            // unedited ones are rebuilt.
                            if (!isModifify) {
                                DynamicObject linkageAdjustData = createLinkageAdjustData(entry, sourcedata, seq, tempEntry);
                                linkageDataCollector.getCreateLinkageDatas().add(linkageAdjustData);
                            }

                            seq++;
                        }
                    }
                }
            }
        }
        //校验联动分录
        validatorCheck(linkageDataCollector);
        return linkageDataCollector;
    }

    /**
     * Example: "dim1" becomes "userdefined1" and "audittrail" becomes "audittrial", while
     * "account" has no mapping and is returned unchanged.
     */
    public static String findRealFieldKey(Dimension dim) {
        return fieldLinkMap.getOrDefault(dim.getFieldmapped(), dim.getFieldmapped());
    }
    public static final Map<String, String> fieldLinkMap = new HashMap<String, String>() {{
        put("internalcompany", "intercompany");
        put("audittrail", "audittrial");
        put("dim1", "userdefined1");
        put("dim2", "userdefined2");
        put("dim3", "userdefined3");
        put("dim4", "userdefined4");
        put("dim5", "userdefined5");
        put("dim6", "userdefined6");

    }};

    /**
     * 校验
     *
     * @param linkageDataCollector 联动分录数据存储对象
     */
    private void validatorCheck(LinkageDataCollector linkageDataCollector) {
        // Groups new entries by source header: the linkage header id is looked up in the map and
        // turned back into its source id; if no mapping points to it, the entry's own header id is
        // used, as in the merge layout.
        Map<Long, List<DynamicObject>> newLinkMap = linkageDataCollector.getCreateLinkageDatas().stream()
                .collect(Collectors.groupingBy(p -> linkageDataCollector.getSourceId2LinkageIdMap().entrySet().stream()
                        .filter(entry -> entry.getValue() == p.getLong("adjust"))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElseGet(() -> p.getLong("adjust"))));

        // Validators receive the source headers together with their new entries.
        Map<Object, DynamicObject> adjustMap = BusinessDataServiceHelper.loadFromCache(newLinkMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("bcm_rptadjust"));

        AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> linkValidatorExecute = new AdjustValidatorExecute<>(new AdjustOperationContext(modelId));
        if (!isAutoElim) {
            linkValidatorExecute.addOnlyWarningValidator(new AdjustCheckPermValidator());   //自动抵销时不校验操作权限
        }
        linkValidatorExecute.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
        linkValidatorExecute.excute(Pair.onePair(new ArrayList<>(adjustMap.values()), newLinkMap));

        Set<Long> errorDetailPkSet = new HashSet<>();
        // Entries flagged by any validator are dropped from the collector, so they are not saved;
        // the overall result is still stored for the caller.
        linkValidatorExecute.getValidators().forEach(val -> errorDetailPkSet.addAll(((AbstractValidator) val).getErrorDetailPkSet()));
        linkageDataCollector.getCreateLinkageDatas().removeIf(p ->
                errorDetailPkSet.contains(p.getLong("id"))
        );

        linkageDataCollector.setOperationResult(linkValidatorExecute.getValidateResult());
    }

    /**
     * 构建来源调整，抵销使用
     *
     * @return 联动调整单归集数据
     */
    public LinkageDataCollector buildAutoElimLinkage() {
        this.setAutoElim();
        return this.rebuildLinkage();
    }

    /**
     * 重新构建联动配置相关数据。支持“来源调整修改，重新进行联动”。
     *
     * @return 重新构建结果
     */
    public LinkageDataCollector rebuildLinkage() {
        // Order matters: entries are generated and validated, saved, and then reloaded for
        // conversion.
        LinkageDataCollector linkageModel = getPreGenerateLinkageAdjustData();
        linkageModel.saveLinkageData();
        convert(linkageModel);
        return linkageModel;
    }


    /**
     * 重新构建分录，多币值币值转换
     *
     * @param collector 联动分录数据存储对象
     */
    private void convert(LinkageDataCollector collector) {
        Map<Long, Long> sourceId2LinkageIdMap = collector.getSourceId2LinkageIdMap();
        // Covers both source and linkage header ids, since entries may sit on either one depending
        // on the layout.
        Set<Long> sets = new HashSet<>(sourceId2LinkageIdMap.keySet());
        sets.addAll(sourceId2LinkageIdMap.values());
        DynamicObject[] rptadjustdatas = BusinessDataServiceHelper.load("bcm_rptadjustdata",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet()),
                new QFilter[]{new QFilter("adjust", "in", sets), new QFilter("entrySource", "in", EntrySourceEnum.getLinkListToString())},
                null);

        // Nothing is converted or saved when no linkage entries exist.
        if (rptadjustdatas == null || rptadjustdatas.length <= 0)
            return;
        AdjustConvertService convertor = new AdjustConvertService(modelId, scenarioId, yearId, periodId);
        List<DynamicObject> rptadjustdataList = Arrays.stream(rptadjustdatas).collect(Collectors.toList());
        // Rate-model errors are skipped so that one entry failing conversion does not stop the
        // batch.
        convertor.setSkipRateModelErr(Boolean.TRUE);
        convertor.batchConvert(rptadjustdataList);
        SaveServiceHelper.save(rptadjustdatas);
    }

    /**
     * 查找与调整分录匹配的联动来源分录
     *
     * @param linkageEntryData 联动配置数据
     * @param adjustData       调整单分录
     * @return 联动来源分录ID、联动来源的摘要
     */
    private Pair<Long, String> findLinkageSourceAndGroupNum(DynamicObject linkageEntryData, DynamicObject adjustData) {
        Long sourceId = null;
        String groupNum = null;
        // Takes the first non-target row whose every checked dimension passes checkIsMatch against
        // the adjustment entry; rows later in the collection are not examined after a match.
        for (DynamicObject entry: linkageEntryData.getDynamicObjectCollection("entryentity")) {
            //条件一：分录不是联动目标
            if (!LinkageTypeEnum.TARGET.getIndex().equals(entry.getString("linkagetype"))){
                boolean isPass = true;

                for (Dimension dim: toCheckDimensionList){
                    if (!LinkageMappingServiceHelper.checkIsMatch(MemberReader.findMemberById(modelId, dim.getMembermodel(), DynUtils.getBaseId(entry, fieldLinkMap.getOrDefault(dim.getFieldmapped(), dim.getFieldmapped()))),
                            MemberReader.findMemberById(modelId, dim.getMembermodel(), DynUtils.getBaseId(adjustData, dim.getFieldmapped())), false)) {
                        isPass = false;
                        break;
                    }
                }
                if (isPass){
                    sourceId = entry.getLong("id");
                    groupNum = entry.getString("groupnum");
                    break;
                }
            }
        }
        // The result is null when no row matched, meaning the configuration does not apply to this
        // entry.
        if (groupNum == null){
            return null;
        }
        return Pair.onePair(sourceId, groupNum);

    }


    /**
     * 获取审计追踪下联动日记账子成员
     *
     * @return 联动日记账节点
     */
    public IDNumberTreeNode getAudittrialLinkageJournal() {
        // Needs sctx, so it works only after initLinkageBaseData has run.
        if (audittrialLinkageJournal == null) {
            audittrialLinkageJournal = MemberReader.findMemberByNumber(sctx.getModelNumber(), "AuditTrail", "LinkageJournal");
        }
        return audittrialLinkageJournal;
    }

    /**
     * 生成联动分录，联动调整单和匹配的联动配置相同时，生成联动分录
     *
     * @param entry            联动配置
     * @param sourceAdjustData 联动来源
     * @return 联动分录
     */
    private DynamicObject createLinkageAdjustData(DynamicObject entry, DynamicObject sourceAdjustData, int seq, DynamicObject tempEntry) {
        //1、取调整表头
        long sourceAdjustId = DynUtils.getBaseId(sourceAdjustData, "adjust");
        DynamicObject adjustData = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");

        // Uses the source's linkage header when the map has a non-zero id for it; otherwise the
        // entry goes on the source header itself.
        adjustData.set("adjust", source2LinkageMap.getOrDefault(sourceAdjustId, 0L) == 0 ? sourceAdjustId : source2LinkageMap.get(sourceAdjustId));
        //2、填写调整分录--来源调整单、摘要、序列
        adjustData.set("id", GlobalIdUtil.genGlobalLongId());
        adjustData.set("groupnum", sourceAdjustData.getString("groupnum"));

        //使用联动链标识关联
        adjustData.set("dseq", sourceAdjustData.getString("dseq") + "-" + (seq < 9 ? "0" + (seq + 1) : seq + 1));

        String description = sourceAdjustData.getString("description");
        String tempname = entry.getString("template.name") == null ? "" : entry.getString("template.name");
        // With no source description the text is the template name plus a fixed label; otherwise
        // the source description, template name and entry-source name are joined together.
        if (StringUtils.isEmpty(description)) {
            adjustData.set("description", tempname.concat(ResManager.loadKDString("联动分录", "LinkageMappingServiceHelper_6", "fi-bcm-business", new Object[0])));
        } else {
            adjustData.set("description", description + tempname + entryType.getName());
        }

        //维度
        for (Dimension dim : sctx.getDimensions()) {
            // Checked dimensions take the members worked out into tempEntry; all other dimensions
            // copy the source entry.
            if (toCheckDimensionList.contains(dim)) {
                adjustData.set(dim.getFieldmapped(), DynUtils.getBaseId(tempEntry, dim.getFieldmapped()));
            } else {
                adjustData.set(dim.getFieldmapped(), DynUtils.getBaseId(sourceAdjustData, dim.getFieldmapped()));
            }
        }
        adjustData.set("merge", DynUtils.getBaseId(sourceAdjustData, "merge"));
        adjustData.set("olaporg", sourceAdjustData.getString("olaporg"));
        adjustData.set("entrysource", Integer.valueOf(entryType.getValue()));
        adjustData.set("model", modelId);

        adjustData.set("checkrecordentry", DynUtils.getBaseId(sourceAdjustData, "checkrecordentry"));
        adjustData.set("differ", 0.0);//差异类型目标无

        //多币值等信息赋值
        adjustData.set("isdefaultcurrency", sourceAdjustData.getString("isdefaultcurrency"));
        adjustData.set("entryrowtype", StringUtils.isNotEmpty(sourceAdjustData.getString("entryrowtype")) ? sourceAdjustData.getString("entryrowtype") : "0");

        //联动来源分录id
        adjustData.set("linksource", entry.getLong("id"));
        // Newly generated entries are marked unchanged, so getLinkAdjustDataKeepModified only
        // picks them up after a user edits them.
        adjustData.set("ischanged", "0");
        // 3、联动计算金额
        BigDecimal operator = new BigDecimal(entry.getString("operator").equals("2") ? -1 : 1);  //[=为1，-为-1]
        BigDecimal weight = new BigDecimal(entry.getInt("weight")).divide(new BigDecimal(100));
        String modelNum = MemberReader.findModelNumberById(modelId);

        adjustData.set("debit", sourceAdjustData.getBigDecimal("debit").multiply(weight).multiply(operator));
        adjustData.set("credit", sourceAdjustData.getBigDecimal("credit").multiply(weight).multiply(operator));
        // The balance follows the configuration account's direction field; see handleBalance.
        adjustData.set("summoney", handleBalance(entry.getInt("account.drcrdirect"), adjustData.getBigDecimal("debit"), adjustData.getBigDecimal("credit")));
        //转换处理
        BigDecimal rateValue = sourceAdjustData.getBigDecimal("rate");
        // A zero rate rounds the amounts half-up to the scale set for this scenario, currency and
        // account; a non-zero rate keeps the amounts and stores their pre-conversion values,
        // divided by the rate.
        if (BigDecimal.ZERO.compareTo(rateValue) == 0) {
            int scale = CurrencyScaleHandler.getNewCurrencyScale(this.modelId, MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber(),
                    MemberReader.findCurrencyMemberById(modelNum, DynUtils.getBaseId(adjustData, "currency")).getNumber(),
                    MemberReader.findMemberById(modelNum, "bcm_accountmembertree", DynUtils.getBaseId(adjustData, "account")).getNumber());

            adjustData.set("debit", adjustData.getBigDecimal("debit").setScale(scale, RoundingMode.HALF_UP));
            adjustData.set("credit", adjustData.getBigDecimal("credit").setScale(scale, RoundingMode.HALF_UP));
            adjustData.set("summoney", adjustData.getBigDecimal("summoney").setScale(scale, RoundingMode.HALF_UP));

        } else {
            adjustData.set("rate", rateValue);
            // The quotient keeps the scale of the amount and rounds half-up.
            adjustData.set("cvtbeforedebit", adjustData.getBigDecimal("debit").divide(rateValue, RoundingMode.HALF_UP));
            adjustData.set("cvtbeforecredit", adjustData.getBigDecimal("credit").divide(rateValue, RoundingMode.HALF_UP));
            adjustData.set("cvtbeforesummoney", adjustData.getBigDecimal("summoney").divide(rateValue, RoundingMode.HALF_UP));

        }

        // Adds one row that records which configuration entry produced this linkage entry.
        DynamicObjectCollection dyc = adjustData.getDynamicObjectCollection("entryentity");
        DynamicObject addNew = dyc.addNew();
        addNew.set("mappingentry", entry.getLong("id"));

        return adjustData;
    }

    /**
     * 当借贷方录入为借或贷时，借贷方是单向有效
     *
     * @param acctDC 借贷方录入
     * @param debit  借方金额
     * @param credit 贷方金额
     * @return 余额
     */
    private static BigDecimal handleBalance(int acctDC, BigDecimal debit, BigDecimal credit) {
        // A debit counts as entered only when it is non-null and non-zero; otherwise the credit
        // side is used.
        boolean isInputDebit = debit != null && debit.compareTo(BigDecimal.ZERO) != 0;
        // Direction 1 or 0 gives debit, or minus credit. Example: debit 0 and credit 200 give
        // -200. Any other direction gives minus debit, or credit; debit 300 gives -300.
        if (acctDC == 1 || acctDC == 0) {
            return isInputDebit ? debit : credit.negate();
        }
        return isInputDebit ? debit.negate() : credit;
    }

    /**
     * Returns only entries flagged as changed (ischanged "1") with entry source 2, 4 or 6 on the
     * given headers, loaded with the same field list as the source-entry query.
     */
    public DynamicObject[] getLinkAdjustDataKeepModified(Set<Long> adjustIds) {
        QFBuilder linkBuiler = new QFBuilder();
        linkBuiler.add("adjust", "in", adjustIds);
        linkBuiler.add("ischanged", "=", "1");
        linkBuiler.add("entrysource", "in", new String[]{"2", "4", "6"});

        return BusinessDataServiceHelper.load("bcm_rptadjustdata",
                "merge,id,adjust,model,scenario,year,period,process,entity,currency,multigaap,datasort,checkrecordentry,entryrowtype,isdefaultcurrency,groupnum,dseq,description," +
                        "account,changetype,audittrail,internalcompany,mycompany,dim1,dim2,dim3,dim4,dim5,dim6,debit,credit,rate,entrysource,ischanged,linksource," +
                        "olaporg,summoney", linkBuiler.toArray());
    }

    /**
     * Replaces the value read from the model parameter; to take effect it has to be called before
     * resetHistoryLinkageAdjustData or getPreGenerateLinkageAdjustData.
     */
    public void setCM017(boolean isCM017) {
        this.isCM017 = isCM017;
    }
}
