/*
 * Imports foreign-currency exchange rates into bcm_exchagerate through the common import base
 * class. Before saving, initData caches the model, scene, year, period, entity, source and target
 * members the batch refers to. It also caches every stored rate of those models under a seven-part
 * repeat key. validateBillData checks each row against the member readers, write permissions,
 * rate-share settings and that key. The insert and update paths build one record per row plus a
 * reciprocal mirror for rows flagged mutual, save them, and then, per
 * model/scene/year/period/entity group, recompute triangle rates, push the rates to the cube in
 * saveOlap and write operation logs.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * 外币交易汇率导入插件
 */
public class ExchangeRateMaintainImportPlugin extends AbsCommonImport {
    private static final Log log = LogFactory.getLog(ExchangeRateMaintainImportPlugin.class);

    /**
     * Repeat keys of the rows already accepted in this import run. validateBillData adds each
     * row's key here and rejects any row whose key is already present, so only the first valid
     * occurrence of a combination in the file passes.
     */
    private final Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);
    /**
     * Base rate fields that saveOlap writes to the cube. getAllrateColumns appends the model's
     * user-defined rate fields, lower-cased, to a copy of this list.
     */
    private final String[] rateColumns4Olap = {"beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend",
            "average", "userdefine"};
    /**
     * Stored bcm_exchagerate records of the imported models, keyed by getRepeatKey(DynamicObject).
     * The field stays null until initData fills it, and when two records share a key the first one
     * loaded is kept.
     */
    private Map<String, DynamicObject> recordMap;
    /**
     * The member caches below map the number written in the file (the show number for models) to
     * the loaded member. initData replaces every one of them for each batch, and all except
     * modelMap are limited to the models in modelMap.
     */
    private Map<String, DynamicObject> modelMap = new HashMap<>(16);
    private Map<String, DynamicObject> fyMap = new HashMap<>(16);
    private Map<String, DynamicObject> sceneMap = new HashMap<>(16);
    private Map<String, DynamicObject> periodMap = new HashMap<>(16);
    private Map<String, DynamicObject> entityMap = new HashMap<>(16);
    private Map<String, DynamicObject> sourceMap = new HashMap<>(16);
    private Map<String, DynamicObject> targetMap = new HashMap<>(16);
    /**
     * Cloner used to copy a stored record as the base of an updated row, and to copy a primary row
     * as the base of its mutual mirror.
     */
    private final CloneUtils cloneUtils = new CloneUtils(true, true);
    /**
     * Row-data key for the id of a stored opposite-direction record. updateWithExistId sets it so
     * that buildDynamicObject can give the mirror row that id, and saveOverrideNew sends such rows
     * down the update path.
     */
    private static final String MUTUAL_RATE_ID = "mutualRateId";


    /**
     * Runs the base setup first and then fixes the entity this plug-in writes to.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        this.entityName = "bcm_exchagerate";
        return this;
    }

    /**
     * Hook that runs before each save; the caches are rebuilt from the rows of the batch being
     * saved.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        super.beforeSave(billDatas, logger);
        initData(billDatas);
    }


    /**
     * 初始化数据
     *
     * @param billDatas
     */
    private void initData(List<ImportBillData> billDatas) {
        // modelMap is loaded first because every later lookup, getDataFromDb included, filters on
        // its keys. Moving it later would filter by the previous batch's model set, or by an empty
        // one on the first batch.
        modelMap = getDynamicObjFromDb(billDatas, "model.shownumber", "bcm_model");
        sceneMap = getDynamicObjFromDb(billDatas, "scene.number", "bcm_scenemembertree");
        periodMap = getDynamicObjFromDb(billDatas, "period.number", "bcm_periodmembertree");
        entityMap = getDynamicObjFromDb(billDatas, "entity.number", "bcm_entitymembertree");
        sourceMap = getDynamicObjFromDb(billDatas, "source.number", "bcm_processmembertree");
        targetMap = getDynamicObjFromDb(billDatas, "target.number", "bcm_currencymembertree");
        fyMap = getDynamicObjFromDb(billDatas, "fy.number", "bcm_fymembertree");
        // Loaded last, since it selects stored rates by the model show numbers just cached.
        recordMap = getDataFromDb();
    }


    /**
     * 判断的模型+组织
     *
     * @param modelId
     * @param entityId
     * @return
     */
    private Boolean getInPerm(Long modelId, Long entityId) {
        // Results are cached per thread under a key built from both model id and entity id, so
        // each pair has its own cached answer.
        return ThreadCache.get("inPerm@" + modelId + "|" + entityId, () -> {
            // A user with root permission on the model passes at once, and no permission classes
            // are read for that user.
            boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(
                    Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
            if (!adminUserBol) {
                // Other users get the entity permission classes for this model as a multimap from
                // class value to member ids.
                ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper
                        .getPermissionMapBatch("bcm_entitymembertree", String.valueOf(modelId),
                                RequestContext.get().getUserId());
                Map<String, String> allTmplPermMap = new HashMap<>();
                for (String key : tmplPermMap.keySet()) {
                    List<Long> ids = tmplPermMap.get(key);
                    ids.forEach(id -> allTmplPermMap.put(id.toString(), key));
                }
                // An entity listed under the read-only class or the no-permission class is
                // refused. An entity absent from both lists is allowed, and so is an entity the
                // user has no classes for at all.
                if (tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()).contains(entityId)) {
                    return Boolean.FALSE;
                }
                if (tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()).contains(entityId)) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        });

    }


    /**
     * 从数据库获取所有的外汇牌价数据
     *
     * @return
     */
    private Map<String, DynamicObject> getDataFromDb() {
        // Selects every field of the entity. These records are cloned in getDynamicObject as the
        // starting point of updated rows, and getRepeatKey reads their referenced numbers.
        QFilter filter = new QFilter("model.shownumber", "in", modelMap.keySet());
        DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_exchagerate",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet()),
                new QFilter[]{filter});
        // When no stored rate exists, an immutable empty map is returned; the callers in this
        // class only read recordMap.
        if (ArrayUtils.isEmpty(mcs)) {
            return Collections.emptyMap();
        }
        // Each record is keyed exactly as import rows are keyed, so getDbOld and
        // getMutualRepeatKey lookups can match a file row to its stored record by string alone.
        return Arrays.stream(mcs).collect(Collectors.toMap(this::getRepeatKey, Function.identity(), (v1, v2) -> v1));
    }


    /**
     * 从数据库中读取所需对象的内码和name
     *
     * @param importBillData
     * @param field
     * @param entity
     * @return
     */
    private Map<String, DynamicObject> getDynamicObjFromDb(List<ImportBillData> importBillData, String field,
                                                           String entity) {
        // Gathers the distinct values of the given import field across the whole batch. For
        // example, field scene.number over rows holding S1, S1 and S2 yields {S1, S2}.
        Set<String> numbers = importBillData.stream().map(t -> ImportHelper.getImportBillProp(t, field).toString()).collect(Collectors.toSet());

        // Splits the field path into the reference name and the column to match. For example,
        // fy.number gives entityNumber fy and fieldNumber number.
        String[] c = field.split("\\.");
        String entityNumber = c[0];
        String fieldNumber = c[1];
        QFilter qf = new QFilter(fieldNumber, "in", numbers);
        if (Objects.equals("model", entityNumber)) {
            //处理模型引用的情况，使用shownumber去查模型
            qf = new QFilter("shownumber", "in", numbers);
        } else {
            //所有查询条件均增加模型筛选，防止属于其他模型的数据被查询出来
            qf.and("model.shownumber", "in", modelMap.keySet());
        }
        // Loads id, name, number and the match column through the cache. The returned map is keyed
        // by id, so it is re-keyed below.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entity,
                "id,name,number," + fieldNumber, new QFilter[]{qf});
        // An empty result returns a fresh mutable map, so a later get on a missing number simply
        // yields null.
        if (CollectionUtils.isEmpty(map)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        // Re-keys the members by the match-column value so callers can look them up by what the
        // file contains. If two members share a value, the first one is kept.
        return map.values().stream().distinct()
                .collect(Collectors.toMap(t -> t.getString(fieldNumber), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * Assigns the ids that decide insert versus overwrite. A row matching a stored record takes
     * that record's id. A mutual row whose reversed pair is stored takes a fresh id and remembers
     * the other id. When addNew is set, every other row is passed to the inherited
     * updateWithNewId.
     */
    @Override
    protected void updateWithExistId(List<ImportBillData> rowdatas, boolean addNew) {
        List<ImportBillData> newDataList = Lists.newArrayListWithCapacity(16);
        for (ImportBillData rowData : rowdatas) {
            // Keeping the stored id makes the save overwrite that record instead of inserting a
            // second one. The stored record itself is also attached for getDynamicObject and
            // saveOverride.
            Optional<DynamicObject> dbOld = getDbOld(rowData);
            if (dbOld.isPresent()) {
                rowData.getData().put("id", dbOld.get().get("id"));
                // 记录已存在的数据，保存时据此判定是否进行更新
                rowData.getData().put("existingRecordDy", dbOld.get());
            } else if (ImportHelper.getImportBillProp(rowData, "mutual")) {
                // A mutual row with no direct match is looked up under its reversed key, with
                // source and target swapped, for example C2 to C1 for a file row C1 to C2.
                DynamicObject mutualDy = recordMap.get(getMutualRepeatKey(rowData));
                if (Objects.nonNull(mutualDy)) {
                    // 互算对侧已存在时，生成新id并记录对侧汇率id
                    rowData.getData().put("id", DBServiceHelper.genGlobalLongId());
                    rowData.getData().put(MUTUAL_RATE_ID, mutualDy.get("id"));
                } else if (addNew) {
                    newDataList.add(rowData);
                }
            } else if (addNew) {
                newDataList.add(rowData);
            }
        }
        // Rows without any stored counterpart get new ids in one inherited call, and only when the
        // list is non-empty.
        if (!CollectionUtils.isEmpty(newDataList)) {
            updateWithNewId(newDataList);
        }
    }

    /**
     * 数据校验
     *
     * @param bill
     * @return
     */
    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        // 模型校验
        String modelShowNumber = ImportHelper.getImportBillProp(bill, "model.shownumber").toString();
        // The file's show number is resolved to the internal model number and then to the model
        // id. Every member lookup below uses the internal number.
        String modelNumber = MemberReader.findModelNumberByShowNum(modelShowNumber);
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        // 模型校验
        if (StringUtils.isEmpty(modelNumber)) {
            String msg = ResManager.loadKDString("系统中不存在导入的体系编码",
                    "ExchangeRateMaintainImportPlugin_1", "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }

        // 情景校验
        String sceneNumber = ImportHelper.getImportBillProp(bill, "scene.number").toString();
        // Each dimension follows the same order: an empty number is rejected, then the number is
        // looked up within the model, then a not-found message is returned. The first failing rule
        // is the only message a row receives.
        if (sceneNumber == null || sceneNumber.isEmpty()) {
            String msg = ResManager.loadKDString("情景不能为空", "ExchangeRateMaintainImportPlugin_2",
                    "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(modelNumber, sceneNumber);
        if (scene == IDNumberTreeNode.NotFoundTreeNode) {
            String msg = ResManager.loadKDString("系统中不存在导入的情景编码",
                    "ExchangeRateMaintainImportPlugin_3", "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        Long sceneId = scene.getId();
        // 情景权限校验
        if (!PermissionServiceImpl.getInstance(modelId).hasWritePerm(scene.getDimId(), sceneId)) {
            String msg = ResManager.loadKDString("无写入情景成员权限", "ExchangeRateMaintainImportPlugin_33",
                    "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        // 财年校验
        String fyNumber = ImportHelper.getImportBillProp(bill, "fy.number").toString();
        if (fyNumber == null || fyNumber.isEmpty()) {
            String msg = ResManager.loadKDString("财年不能为空", "ExchangeRateMaintainImportPlugin_4",
                    "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        IDNumberTreeNode fy = MemberReader.findFyMemberByNum(modelNumber, fyNumber);
        if (fy == IDNumberTreeNode.NotFoundTreeNode) {
            String msg = ResManager.loadKDString("系统中不存在导入的财年编码",
                    "ExchangeRateMaintainImportPlugin_5", "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        Long fyId = fy.getId();

        // 期间校验
        String periodNumber = ImportHelper.getImportBillProp(bill, "period.number").toString();
        if (periodNumber == null || periodNumber.isEmpty()) {
            String msg = ResManager.loadKDString("期间不能为空", "ExchangeRateMaintainImportPlugin_6",
                    "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelNumber, periodNumber);
        if (period == IDNumberTreeNode.NotFoundTreeNode) {
            String msg = ResManager.loadKDString("系统中不存在导入的期间编码",
                    "ExchangeRateMaintainImportPlugin_7", "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        Long periodId = period.getId();

        // 组织方案校验
        String entityNumber = ImportHelper.getImportBillProp(bill, "entity.number").toString();
        if (entityNumber == null || entityNumber.isEmpty()) {
            String msg = ResManager.loadKDString("组织方案不能为空", "ExchangeRateMaintainImportPlugin_8",
                    "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(modelNumber, entityNumber);
        // The entity lookup guards against a null node as well as the not-found marker.
        if (entity == IDNumberTreeNode.NotFoundTreeNode || entity == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的组织方案编码",
                    "ExchangeRateMaintainImportPlugin_9", "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        // Entity permission comes from getInPerm, whose answer is cached per thread for each model
        // and entity pair.
        Long entityId = entity.getId();

        // 组织权限
        if (!getInPerm(modelId, entityId)) {
            String msg = ResManager.loadKDString("您无权操作该汇率方案。",
                    "ExchangeRateMaintainImportPlugin_28", "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }

        // If the scene is part of the entity's rate-share setup, the rate is stored without a
        // scene, so sceneId becomes 0 for the query below. If the entity shares rates but this
        // scene is outside the setup, the row is refused. Entities without sharing keep their own
        // scene id.
        if (ExchangeRateShareSceneHelper.isInRateShare(entityId.toString(), sceneId.toString())) {
            // 共享情景
            sceneId = 0L;
        } else if (ExchangeRateShareSceneHelper.isOpenRateShare(entityId.toString())) {
            String msg = ResManager.loadKDString("导入情景不在此共享情景中，无法导入。",
                    "ExchangeRateMaintainImportPlugin_27", "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }

        // 原币校验
        String sourceNumber = ImportHelper.getImportBillProp(bill, "source.number").toString();
        if (sourceNumber == null || sourceNumber.isEmpty()) {
            String msg = ResManager.loadKDString("原币不能为空", "ExchangeRateMaintainImportPlugin_10",
                    "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        // The source is resolved in the process dimension and the target in the currency
        // dimension, the same member tables initData loads them from.
        IDNumberTreeNode source = MemberReader.findProcessMemberByNum(modelNumber, sourceNumber);
        if (source == IDNumberTreeNode.NotFoundTreeNode) {
            String msg = ResManager.loadKDString("系统中不存在导入的原币编码",
                    "ExchangeRateMaintainImportPlugin_11", "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        Long sourceId = source.getId();

        // 目标币校验
        String targetNumber = ImportHelper.getImportBillProp(bill, "target.number").toString();
        if (targetNumber == null || targetNumber.isEmpty()) {
            String msg = ResManager.loadKDString("目标币不能为空", "ExchangeRateMaintainImportPlugin_12",
                    "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        IDNumberTreeNode target = MemberReader.findCurrencyMemberByNum(modelNumber, targetNumber);
        if (target == IDNumberTreeNode.NotFoundTreeNode) {
            String msg = ResManager.loadKDString("系统中不存在导入的目标币编码",
                    "ExchangeRateMaintainImportPlugin_13", "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        Long targetId = target.getId();
        // Looks for a stored rate with exactly these seven ids. For a shared scene, sceneId is 0
        // at this point.
        DynamicObject rate = QueryServiceHelper.queryOne("bcm_exchagerate", "id,fromid,triangle",
                getUniqueFilters(modelId, sceneId, fyId, periodId, entityId, sourceId, targetId));
        // A stored rate that carries a triangle value, or that was derived from another rate
        // (fromid not 0), is not overwritten by import.
        if (rate != null && StringUtils.isNotEmpty(rate.getString("triangle"))) {
            String msg = ResManager.loadKDString("系统中存在汇率为三角汇率，不允许导入",
                    "ExchangeRateMaintainImportPlugin_25", "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }
        // fromid is the link set on mirror rows in getMutualDynamicObject, so a stored mirror can
        // only change through its primary.
        if (rate != null && rate.getLong("fromid") != 0) {
            String msg = ResManager.loadKDString("系统中存在汇率为互算得到，不允许导入。",
                    "ExchangeRateMaintainImportPlugin_26", "fi-bcm-formplugin", new Object[]{});
            return Optional.of(msg);
        }

        // In add-only mode, a row is refused if its own key is already stored. A mutual row is
        // also refused if its reversed key is stored.
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        if (Objects.equals(importType, ImportOperateType.NEW)) {
            // 新增
            Optional<DynamicObject> dbOld = getDbOld(bill);
            if (dbOld.isPresent()) {
                return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。",
                        "ExchangeRateMaintainImportPlugin_36", "fi-bcm-formplugin", new Object[]{}));
            } else {
                // 如果互算勾选判断对侧是否存在
                Boolean mutual = ImportHelper.getImportBillProp(bill, "mutual");
                if (mutual && recordMap.containsKey(getMutualRepeatKey(bill))) {
                    return Optional.of(ResManager.loadKDString("本条数据的互算汇率已存在，无法新增。",
                            "ExchangeRateMaintainImportPlugin_34", "fi-bcm-formplugin", new Object[]{}));
                }
            }
        }
        // A triangle value in the file is rejected whatever the import mode.
        String triangle = ImportHelper.getImportBillProp(bill, "triangle");
        if (!StringUtil.isEmpty(triangle)) {
            return Optional.of(ResManager.loadKDString("三角汇率不能导入。",
                    "ExchangeRateMaintainImportPlugin_35", "fi-bcm-formplugin", new Object[]{}));
        }

        // The duplicate check comes last, so a row that failed an earlier rule does not take the
        // key. A later valid row with the same combination is then accepted as the first
        // occurrence.
        String repeatKey = getRepeatKey(bill);
        if (!this.repeatKeys.add(repeatKey)) {
            return Optional.of(ResManager.loadKDString("当前记录在文件中重复。", "DataAuthMainImport_17",
                    "fi-bcm-formplugin", new Object[0]));
        }
        return Optional.empty();
    }

    /**
     * Matches a row against the cached stored records only, without a database query.
     */
    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        // Returns empty when initData loaded no record with this row's repeat key.
        DynamicObject dynamicObject = recordMap.get(getRepeatKey(rowData));
        return Optional.ofNullable(dynamicObject);
    }

    /**
     * Saves the built rows in a new transaction. On any exception the transaction is marked for
     * rollback, and the errors are reported through buildErrorMap against the rows.
     */
    protected Map<Object, String> batchInsert(DynamicObject[] dys, Map<Object, String> errorMap) {
        if (Objects.isNull(dys) || dys.length == 0) {
            return errorMap;
        }
        try (TXHandle tx = TX.requiresNew("insertBatch")) {
            try {
                // Groups only primary rows (fromid 0). The group key joins id.number pairs for
                // model, scene, year, period and entity with |, for example
                // 1.M1|2.S1|3.Y1|4.P1|5.E1, which is the format getFixItem parses. A mirror always
                // shares its primary's group.
                Map<String, List<DynamicObject>> result = Arrays.stream(dys).filter(s -> s.getLong("fromid") == 0)
                        .collect(Collectors.groupingBy(s -> s.getString("model.id") + "."
                                + s.getString("model.number") + "|" + s.getString("scene.id") + "."
                                + s.getString("scene.number") + "|" + s.getString("fy.id") + "."
                                + s.getString("fy.number") + "|" + s.getString("period.id") + "."
                                + s.getString("period.number") + "|" + s.getString("entity.id") + "."
                                + s.getString("entity.number")));
                // Scenes of rate-sharing entities are cleared only after grouping. The group key
                // therefore still carries the scene, while the saved row does not.
                handleScene(dys);
                SaveServiceHelper.save(dys);
                // For each group, triangle rates are recalculated, cube values refreshed and one
                // log entry written per primary row, all inside the same transaction.
                result.forEach((key, value) -> {
                    Pair<Boolean, FixedItem> item = getFixItem(key);
                    // 计算三角汇率
                    ExchangeRateShareSceneHelper.calcTriangleRate(item.p2);
                    saveOlap(item.p2);
                    writeImportLog(value.toArray(new DynamicObject[]{}),
                            OpItemEnum.IMPORT.getName() + OpItemEnum.ADD.getName());
                });
            } catch (Exception e) {
                log.error("insert_import_submit rollback, error:" + e.getMessage(), e);
                tx.markRollback();
                return buildErrorMap(dys, e, errorMap);
            }
        }
        return errorMap;
    }

    /**
     * 写操作日志
     *
     * @param dys
     * @param opName
     */
    private void writeImportLog(DynamicObject[] dys, String opName) {
        // The name map is read from the first row's model, which relies on every row passed
        // belonging to one model. Each caller passes a single group, and a group from groupingBy
        // is never empty.
        Map<String, String> userdefinedRateNum2Names = ExchageRateServiceHelper
                .getUserdefinedrateNum2NameIgnoreCase(dys[0].getLong("model.id"));
        for (DynamicObject dy : dys) {
            // Builds one localized line per row: entity, scene, year, period, source -> target,
            // the three base rates, each user-defined rate and the precision.
            StringBuilder sb = new StringBuilder();
            String sourceName = dy.getString("source.name");
            String targetName = dy.getString("target.name");
            sb.append(ResManager.loadKDString("导入：", "ExchangeRateMaintainImportPlugin_16",
                            "fi-bcm-formplugin", new Object[0]))
                    .append(ResManager.loadKDString("方案编码", "ExchangeRateMaintainImportPlugin_29",
                            "fi-bcm-formplugin", new Object[0]))
                    .append(' ').append(dy.getString("entity.number")).append('，')
                    .append(ResManager.loadKDString("情景", "ExchangeRateMaintainImportPlugin_30",
                            "fi-bcm-formplugin", new Object[0]))
                    .append(' ').append(dy.getString("scene.number")).append('，')
                    .append(ResManager.loadKDString("财年", "ExchangeRateMaintainImportPlugin_31",
                            "fi-bcm-formplugin", new Object[0]))
                    .append(' ').append(dy.getString("fy.number")).append('，')
                    .append(ResManager.loadKDString("期间", "ExchangeRateMaintainImportPlugin_32",
                            "fi-bcm-formplugin", new Object[0]))
                    .append(' ').append(dy.getString("period.number")).append('，')
                    .append(ResManager.loadKDString("原币", "ExchangeRateMaintainImportPlugin_17",
                            "fi-bcm-formplugin", new Object[0]))
                    .append(' ').append(sourceName).append(" -> ")
                    .append(ResManager.loadKDString("目标币", "ExchangeRateMaintainImportPlugin_18",
                            "fi-bcm-formplugin", new Object[0]))
                    .append(' ').append(targetName).append('，');
            String periodend = dy.getString("periodend");
            sb.append(ResManager.loadKDString("期末汇率", "ExchangeRateMaintainImportPlugin_19",
                            "fi-bcm-formplugin", new Object[0]))
                    .append(' ').append(periodend).append('，');
            String average = dy.getString("average");
            sb.append(ResManager.loadKDString("平均汇率", "ExchangeRateMaintainImportPlugin_20",
                            "fi-bcm-formplugin", new Object[0]))
                    .append(' ').append(average).append('，');
            String userdefine = dy.getString("userdefine");
            sb.append(ResManager.loadKDString("自定义汇率", "ExchangeRateMaintainImportPlugin_21",
                            "fi-bcm-formplugin", new Object[0]))
                    .append(' ').append(userdefine).append('，');
            // User-defined rates are printed without trailing zeros, so 1.2500 shows as 1.25; a
            // missing value prints as empty.
            userdefinedRateNum2Names.forEach((number, name) -> {
                BigDecimal val = dy.getBigDecimal(number);
                sb.append(name).append(' ').append(val == null ? "" : val.stripTrailingZeros().toPlainString())
                        .append('，');
            });
            String precision = dy.getString("precision");
            sb.append(ResManager.loadKDString("精度", "ExchangeRateMaintainImportPlugin_22",
                            "fi-bcm-formplugin", new Object[0]))
                    .append(' ').append(precision)
                    .append(ResManager.loadKDString("，成功", "ExchangeRateMaintainImportPlugin_23",
                            "fi-bcm-formplugin", new Object[0]));
            // Writes one operation-log entry per row under the maintain page's form id.
            OperationLogUtil.writeOperationLog(opName, sb.toString(), dy.getLong("model.id"),
                    "bcm_exchangerate_maintain");
        }
    }

    /**
     * Insert rows are built from the file values, never from a stored record.
     */
    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        return buildDynamicObject(billDataList, false);
    }

    /**
     * Builds the primary record for each row and, for mutual rows, its reciprocal mirror.
     * mutualkeys holds every key produced in this call so that no combination is built twice.
     */
    protected DynamicObject[] buildDynamicObject(List<ImportBillData> billDataList, boolean isUpdate) {
        List<DynamicObject> alldys = new ArrayList<>(billDataList.size());
        Set<String> mutualkeys = new HashSet<>(billDataList.size());
        for (ImportBillData billData : billDataList) {
            // A primary whose key was already produced is dropped. For example, if A to C2 flagged
            // mutual comes first, its mirror C2 to A takes the key, and a later C2 to A row in the
            // same list is skipped.
            if (mutualkeys.contains(getRepeatKey(billData))) {
                continue;
            }
            DynamicObject dyn = getDynamicObject(billData, isUpdate);
            mutualkeys.add(getRepeatKey(billData));
            alldys.add(dyn);
            if (dyn.getBoolean("mutual")) {
                DynamicObject mutualDyn = getMutualDynamicObject(dyn);
                // The mirror reuses the id of the stored opposite record found by
                // updateWithExistId, so saving it overwrites that record.
                if (billData.getData().containsKey(MUTUAL_RATE_ID)) {
                    mutualDyn.set("id", billData.getData().get(MUTUAL_RATE_ID));
                }
                // If the reversed key was already produced, only the mirror is skipped; the
                // primary has already been added.
                if (mutualkeys.contains(getRepeatKey(mutualDyn))) {
                    continue;
                }
                mutualkeys.add(getRepeatKey(mutualDyn));
                alldys.add(mutualDyn);
            }
        }
        return alldys.toArray(new DynamicObject[0]);
    }

    /**
     * 构造镜像对象
     *
     * @param dyn
     * @return
     */
    private DynamicObject getMutualDynamicObject(DynamicObject dyn) {
        // Starts from a clone of the primary and swaps the currencies. The primary's target is
        // looked up in the process dimension to become the source, and the primary's source is
        // looked up in the currency dimension to become the target.
        DynamicObject mutualDyn = (DynamicObject) cloneUtils.clone(dyn);
        String modelNumber = MemberReader.findModelNumberById(dyn.getLong("model.id"));
        IDNumberTreeNode mutualSourceProcess = MemberReader.findProcessMemberByNum(modelNumber, dyn.getString("target.number"));
        IDNumberTreeNode mutualTargetProcess = MemberReader.findCurrencyMemberByNum(modelNumber, dyn.getString("source.number"));
        // Whole member objects are loaded by id because the reference fields are set with objects,
        // not numbers.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(mutualSourceProcess.getId(), "bcm_processmembertree");
        DynamicObject target = BusinessDataServiceHelper.loadSingle(mutualTargetProcess.getId(), "bcm_currencymembertree");
        mutualDyn.set("source", source);
        mutualDyn.set("target", target);
        // Precision is copied and each base rate is replaced by its reciprocal at that precision,
        // rounded half-up. For example, 8 at precision 4 gives 0.1250, and 0 stays 0 at that
        // scale.
        int precision = dyn.getInt("precision");
        mutualDyn.set("precision", precision);
        mutualDyn.set("beginyear", getReciprocal(dyn.getBigDecimal("beginyear"), precision));
        mutualDyn.set("boyaveragerate", getReciprocal(dyn.getBigDecimal("boyaveragerate"), precision));
        mutualDyn.set("boyuserdefinedrate", getReciprocal(dyn.getBigDecimal("boyuserdefinedrate"), precision));
        mutualDyn.set("periodend", getReciprocal(dyn.getBigDecimal("periodend"), precision));
        mutualDyn.set("average", getReciprocal(dyn.getBigDecimal("average"), precision));
        mutualDyn.set("userdefine", getReciprocal(dyn.getBigDecimal("userdefine"), precision));
        // 自定义汇率
        Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(dyn.getLong("model.id"));
        if (!userdefinedRates.isEmpty()) {
            for (String userdefinedRate : userdefinedRates) {
                BigDecimal val = dyn.getBigDecimal(userdefinedRate);
                // Only user-defined rates that hold a value are inverted; the others keep the
                // cloned value.
                if (val != null) {
                    mutualDyn.set(userdefinedRate, getReciprocal(val, precision));
                }
            }
        }
        mutualDyn.set("modifier", RequestContext.get().getCurrUserId());
        mutualDyn.set("modifytime", TimeServiceHelper.now());
        // The counter is the same per-thread counter the primary used just before, so the mirror
        // takes the next value after its primary.
        mutualDyn.set("eseq", getNextSeq(dyn.getLong("model.id"), dyn.getLong("scene.id"),
                dyn.getLong("fy.id"), dyn.getLong("period.id"), dyn.getLong("entity.id")));
        mutualDyn.set("mutual", true);
        // fromid ties the mirror to its primary's id. Rows with non-zero fromid are left out of
        // grouping, and validateBillData refuses them as import targets.
        mutualDyn.set("fromid", dyn.getLong("id"));
        return mutualDyn;
    }

    /**
     * 构件互算对象的时候为汇率添加精度，并进行倒数
     *
     * @param rate
     * @param precision
     * @return
     */
    private BigDecimal getReciprocal(BigDecimal rate, int precision) {
        // 0的倒数设为0
        return rate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP) :
                BigDecimal.ONE.divide(rate, precision, RoundingMode.HALF_UP);
    }

    /**
     * 构造主体对象
     *
     * @param billData
     * @param isUpdate
     * @return
     */
    private DynamicObject getDynamicObject(ImportBillData billData, boolean isUpdate) {
        JSONObject data = billData.getData();
        DynamicObject dyn = null;
        // The scene comes from the file value in both branches and feeds the FixedItem below, even
        // when the row is built from a stored record.
        DynamicObject scene = sceneMap.get(ImportHelper.getImportBillProp(billData, "scene.number").toString());
        // A row matched to a stored record starts from a clone of that record, so fields the file
        // does not set keep their stored values. The model reference is then reset from modelMap
        // using the record's show number.
        if (isUpdate && billData.getData().containsKey("id")) {
            dyn = (DynamicObject) cloneUtils.clone((DynamicObject) billData.getData().get("existingRecordDy"));
            String modelShowNumber = dyn.getString("model.shownumber");
            DynamicObject model = modelMap.get(modelShowNumber);
            dyn.set("model", model);
        } else {
            // New rows take every reference from the batch caches by the number in the file. A
            // number missing from its cache leaves that reference null.
            DynamicObject model = modelMap.get(ImportHelper.getImportBillProp(billData, "model.shownumber").toString());
            DynamicObject entity = entityMap.get(ImportHelper.getImportBillProp(billData, "entity.number").toString());
            DynamicObject fy = fyMap.get(ImportHelper.getImportBillProp(billData, "fy.number").toString());
            DynamicObject period = periodMap.get(ImportHelper.getImportBillProp(billData, "period.number").toString());
            DynamicObject source = sourceMap.get(ImportHelper.getImportBillProp(billData, "source.number").toString());
            DynamicObject target = targetMap.get(ImportHelper.getImportBillProp(billData, "target.number").toString());
            dyn = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
            dyn.set("model", model);
            dyn.set("entity", entity);
            dyn.set("scene", scene);
            dyn.set("fy", fy);
            dyn.set("period", period);
            dyn.set("source", source);
            dyn.set("target", target);
        }
        FixedItem fixItem = FixedItem.newOne(
                SimpleItem.newOne(dyn.getLong("model.id"), dyn.getString("model.number")),
                SimpleItem.newOne(scene.getLong("id"), scene.getString("number")),
                SimpleItem.newOne(dyn.getLong("fy.id"), dyn.getString("fy.number")),
                SimpleItem.newOne(dyn.getLong("period.id"), dyn.getString("period.number")),
                SimpleItem.newOne(dyn.getLong("entity.id"), dyn.getString("entity.number")));
        String key = fixItem.getEntityNum() + fixItem.getModelNum() + fixItem.getScenarioNum() + fixItem.getFyNum() + fixItem.getPeriodNum();


        // 处理精度数据
        dyn.set("precision", data.get("precision"));
        int precision = dyn.getInt("precision");
        // Precision outside 0 to 15 is forced to 15, so both 20 and -1 become 15.
        if (precision < 0 || precision > 15) {
            precision = 15;
            dyn.set("precision", precision);
        }


        // The opening rates beginyear, boyaveragerate and boyuserdefinedrate are taken from the
        // file only when the model's CM009 boolean parameter is on. Otherwise an update keeps the
        // cloned values, and an insert keeps the new object's defaults.
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(dyn.getLong("model.id"), "CM009");
        if (isUpdateRate) {
            dyn.set("beginyear", data.get("beginyear"));
            dyn.set("boyaveragerate", data.get("boyaveragerate"));
            dyn.set("boyuserdefinedrate", data.get("boyuserdefinedrate"));
            // 按精度四舍五入
            dyn.set("beginyear", dyn.getBigDecimal("beginyear").setScale(precision, RoundingMode.HALF_UP));
            dyn.set("boyaveragerate", dyn.getBigDecimal("boyaveragerate").setScale(precision, RoundingMode.HALF_UP));
            dyn.set("boyuserdefinedrate", dyn.getBigDecimal("boyuserdefinedrate").setScale(precision, RoundingMode.HALF_UP));
        }
        // 自定义汇率
        Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(dyn.getLong("model.id"));
        if (!userdefinedRates.isEmpty()) {
            for (String userdefinedRate : userdefinedRates) {
                // With that parameter off, user-defined fields whose names start with
                // boyuserdefinedrate are skipped as well, so they follow the base opening rates.
                if (!isUpdateRate && userdefinedRate.startsWith("boyuserdefinedrate")) {
                    continue;
                }
                // Each value is read from the row as BigDecimal and rounded half-up to the
                // precision; an absent value leaves the field unchanged.
                BigDecimal val = data.getBigDecimal(userdefinedRate);
                if (val != null) {
                    dyn.set(userdefinedRate, val.setScale(precision, RoundingMode.HALF_UP));
                }
            }
        }
        // Closing, average and user-define rates are always taken from the file.
        dyn.set("periodend", data.get("periodend"));
        dyn.set("average", data.get("average"));
        dyn.set("userdefine", data.get("userdefine"));
        // Rounded half-up to the precision, so 6.54325 at precision 4 becomes 6.5433.
        dyn.set("periodend", dyn.getBigDecimal("periodend").setScale(precision, RoundingMode.HALF_UP));
        dyn.set("average", dyn.getBigDecimal("average").setScale(precision, RoundingMode.HALF_UP));
        dyn.set("userdefine", dyn.getBigDecimal("userdefine").setScale(precision, RoundingMode.HALF_UP));

        dyn.set("modifier", RequestContext.get().getCurrUserId());
        dyn.set("modifytime", TimeServiceHelper.now());
        // eseq comes from getNextSeq's per-thread counter for this scene, year, period and entity,
        // so rows of one group get consecutive values.
        dyn.set("eseq", getNextSeq(dyn.getLong("model.id"), dyn.getLong("scene.id"),
                dyn.getLong("fy.id"), dyn.getLong("period.id"), dyn.getLong("entity.id")));
        dyn.set("mutual", data.get("mutual"));
        // The id is set last and replaces any cloned id. It is the value left in the row data by
        // updateWithExistId or by the base class's id assignment.
        dyn.set("id", data.get("id"));
        return dyn;
    }

    /**
     * 获取配置的共享情景
     * 判断组织是否配置共享情景，如果存在，组织层面情景为空
     *
     * @param dys
     */
    private void handleScene(DynamicObject[] dys) {
        // Groups rows by entity id so the rate-share setting is checked once per entity. Rows of
        // sharing entities get an empty scene reference before they are saved.
        Map<String, List<DynamicObject>> result = Arrays.stream(dys)
                .collect(Collectors.groupingBy(s -> s.getString("entity.id")));
        result.forEach((k, v) -> {
            if (ExchangeRateShareSceneHelper.isOpenRateShare(k)) {
                v.stream().forEach(s -> s.set("scene", null));
            }
        });
    }

    /**
     * Builds the rows and saves them through batchInsert with a fresh error map.
     */
    @Override
    protected Map<Object, String> saveNew(List<ImportBillData> billDataList) {
        DynamicObject[] dys = buildInsertDynamicObject(billDataList);
        return batchInsert(dys, Maps.newHashMapWithExpectedSize(16));
    }

    /**
     * 保存更新
     *
     * @param billDataList
     * @return
     */
    @Override
    protected Map<Object, String> saveOverride(List<ImportBillData> billDataList) {
        List<ImportBillData> needUpdate = Lists.newArrayListWithCapacity(16);
        Map<Object, String> errorMap = Maps.newHashMapWithExpectedSize(16);
        for (ImportBillData billData : billDataList) {
            // Only rows matched to a stored record are updated. Every other row gets an error
            // under its id and is not saved.
            if (Objects.nonNull(billData.getData().get("existingRecordDy"))) {
                needUpdate.add(billData);
            } else {
                errorMap.put(billData.getData().getLong("id"), ResManager
                        .loadKDString("未找到匹配记录不更新。", "AbsCommonImport_2", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // The update itself is done by the inherited batchUpdate, which receives the errors
        // already collected.
        Map<Object, String> result = batchUpdate(needUpdate, errorMap);
        return result;
    }

    /**
     * Follows the same steps as batchInsert, but opens no transaction and builds no error map, so
     * a failure propagates to the caller.
     */
    @Override
    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
        DynamicObject[] dys = buildInsertDynamicObject(billDataList);
        // Grouped before handleScene, with the same key format as batchInsert, for getFixItem to
        // parse.
        Map<String, List<DynamicObject>> result = Arrays.stream(dys).filter(s -> s.getLong("fromid") == 0)
                .collect(Collectors.groupingBy(s -> s.getString("model.id") + "."
                        + s.getString("model.number") + "|" + s.getString("scene.id") + "."
                        + s.getString("scene.number") + "|" + s.getString("fy.id") + "."
                        + s.getString("fy.number") + "|" + s.getString("period.id") + "."
                        + s.getString("period.number") + "|" + s.getString("entity.id") + "."
                        + s.getString("entity.number")));
        handleScene(dys);
        // 保存交易汇率
        SaveServiceHelper.save(dys);
        result.forEach((key, value) -> {
            Pair<Boolean, FixedItem> item = getFixItem(key);
            // 计算三角汇率
            ExchangeRateShareSceneHelper.calcTriangleRate(item.p2);
            saveOlap(item.p2);
            writeImportLog(value.toArray(new DynamicObject[]{}),
                    OpItemEnum.IMPORT.getName() + OpItemEnum.ADD.getName());
        });

    }

    /**
     * Turns a group key back into the fixed coordinates used for triangle recalculation and the
     * cube write. The flag tells whether the entity shares rates.
     */
    protected Pair<Boolean, FixedItem> getFixItem(String key) {
        // Expects five segments split on |, each split on . into an id and a number, for example
        // 1.M1|2.S1|3.Y1|4.P1|5.E1.
        String[] conditions = key.split("\\|");
        List<SimpleItem> items = new ArrayList<>(conditions.length);
        for (String one : conditions) {
            String[] data = one.split("\\.");
            SimpleItem item = SimpleItem.newOne(LongUtil.toLong(data[0]), data[1]);
            items.add(item);
        }
        // The segment order is model, scene, year, period, entity, so index 4 is the entity and
        // index 1 the scene.
        Long entityId = (Long) items.get(4).getId();
        Long realSceneId = (Long) items.get(1).getId();
        Boolean flag = Boolean.FALSE;
        // For an entity with rate sharing, the scene id becomes 0 while its number is kept, and
        // the flag is true. Otherwise the parsed scene id is used and the flag stays false.
        if (ExchangeRateShareSceneHelper.isOpenRateShare(entityId.toString())) {
            realSceneId = 0L;
            flag = Boolean.TRUE;
        }
        FixedItem result = FixedItem.newOne(
                items.get(0),
                SimpleItem.newOne(realSceneId, items.get(1).getNumber()),
                items.get(2),
                items.get(3),
                items.get(4));
        return new Pair<>(flag, result);
    }

    /**
     * Replaces matched records: the rows are rebuilt from the stored records, the old records and
     * their mirrors are deleted, and the new rows are saved and processed like inserts.
     */
    @Override
    protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
        DynamicObject[] dys = buildUpdateDynamicObject(billDataList);
        // 删除原数据及其互算的对侧
        List<Long> ids = Arrays.stream(dys).map(e -> e.getLong("id"))
                .filter(e -> e != 0).collect(Collectors.toList());
        // Deleting by id or by fromid removes the stored records together with any mirror derived
        // from them, before the rebuilt rows, mirrors included, are saved again. Ids of 0 are
        // filtered out first.
        DeleteServiceHelper.delete("bcm_exchagerate", new QFilter("id", "in", ids)
                .or("fromid", "in", ids).toArray());
        // Grouped before handleScene clears shared scenes; the logs from this path carry the edit
        // operation name.
        Map<String, List<DynamicObject>> result = Arrays.stream(dys).filter(s -> s.getLong("fromid") == 0)
                .collect(Collectors.groupingBy(s -> s.getString("model.id") + "."
                        + s.getString("model.number") + "|" + s.getLong("scene.id") + "."
                        + s.getString("scene.number") + "|" + s.getString("fy.id") + "."
                        + s.getString("fy.number") + "|" + s.getString("period.id") + "."
                        + s.getString("period.number") + "|" + s.getString("entity.id") + "."
                        + s.getString("entity.number")));
        handleScene(dys);
        // 保存交易汇率
        SaveServiceHelper.save(dys);
        result.forEach((key, value) -> {
            Pair<Boolean, FixedItem> item = getFixItem(key);
            // 计算三角汇率
            ExchangeRateShareSceneHelper.calcTriangleRate(item.p2);
            saveOlap(item.p2);
            writeImportLog(value.toArray(new DynamicObject[]{}),
                    OpItemEnum.IMPORT.getName() + OpItemEnum.EDIT.getName());
        });
    }

    /**
     * Mixed mode. Rows matched to a stored record, or whose reversed pair is stored, go through
     * update, and all other rows are inserted. The update runs first, and both steps fill one
     * error map.
     */
    @Override
    protected Map<Object, String> saveOverrideNew(List<ImportBillData> billDataList) {
        List<ImportBillData> needInsert = Lists.newArrayListWithCapacity(16);
        List<ImportBillData> needUpdate = Lists.newArrayListWithCapacity(16);
        for (ImportBillData billData : billDataList) {
            if (Objects.nonNull(billData.getData().get("existingRecordDy"))
                    || billData.getData().containsKey(MUTUAL_RATE_ID)) {
                needUpdate.add(billData);
            } else {
                needInsert.add(billData);
            }
        }
        Map<Object, String> errorMap = Maps.newHashMapWithExpectedSize(16);
        batchUpdate(needUpdate, errorMap);
        batchInsert(needInsert, errorMap);
        return errorMap;
    }


    /**
     * Update rows are built from the cloned stored record when the row has an id.
     */
    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        return buildDynamicObject(billDataList, true);
    }

    /**
     * 取导入数据的全要素组合，对对象文件本身和数据库中的数据进行校验
     * 需要校验的重复字段包括： 模型 组织 情景 财年 期间 原币 目标币
     *
     * @param data
     * @return
     */
    private String getRepeatKey(ImportBillData data) {

        // Reads the seven key parts from the file. The entity is then resolved so its rate-share
        // setting can be checked.
        String modelShowNumber = ImportHelper.getImportBillProp(data, "model.shownumber").toString();
        String sceneNumber = ImportHelper.getImportBillProp(data, "scene.number").toString();
        String fyNumber = ImportHelper.getImportBillProp(data, "fy.number").toString();
        String periodNumber = ImportHelper.getImportBillProp(data, "period.number").toString();
        String entityNumber = ImportHelper.getImportBillProp(data, "entity.number").toString();
        String sourceNumber = ImportHelper.getImportBillProp(data, "source.number").toString();
        String targetNumber = ImportHelper.getImportBillProp(data, "target.number").toString();
        // For a rate-sharing entity the scene part is blank, so rows that differ only by scene
        // share one key, for example M1||Y1|P1|E1|C1|C2.
        String modelNumber = MemberReader.findModelNumberByShowNum(modelShowNumber);
        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNumber, entityNumber);
        if (ExchangeRateShareSceneHelper.isOpenRateShare(node.getId().toString())) {
            sceneNumber = "";
        }
        // The order is model show number, scene, year, period, entity, source, target, joined by
        // |. It matches getRepeatKey(DynamicObject), so file rows and stored records compare
        // directly.
        return new StringJoiner("|")
                .add(modelShowNumber).add(sceneNumber).add(fyNumber).add(periodNumber).add(entityNumber)
                .add(sourceNumber).add(targetNumber).toString();

    }

    /**
     * 取导入数据互算方向（原币、目标币互换）的全要素组合
     * 字段包括： 模型 组织 情景 财年 期间 原币 目标币
     *
     * @param data
     * @return
     */
    private String getMutualRepeatKey(ImportBillData data) {

        // Builds the same key as getRepeatKey, with source and target swapped, so a file row C1 to
        // C2 finds the stored C2 to C1 record.
        String modelNumber = ImportHelper.getImportBillProp(data, "model.shownumber").toString();
        String sceneNumber = ImportHelper.getImportBillProp(data, "scene.number").toString();
        String fyNumber = ImportHelper.getImportBillProp(data, "fy.number").toString();
        String periodNumber = ImportHelper.getImportBillProp(data, "period.number").toString();
        String entityNumber = ImportHelper.getImportBillProp(data, "entity.number").toString();
        // targetNumber holds the file's source and sourceNumber holds its target. Joining them as
        // source then target gives the reversed pair.
        String targetNumber = ImportHelper.getImportBillProp(data, "source.number").toString();
        String sourceNumber = ImportHelper.getImportBillProp(data, "target.number").toString();
        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(
                MemberReader.findModelNumberByShowNum(modelNumber), entityNumber);
        if (ExchangeRateShareSceneHelper.isOpenRateShare(node.getId().toString())) {
            sceneNumber = "";
        }
        return new StringJoiner("|")
                .add(modelNumber).add(sceneNumber).add(fyNumber).add(periodNumber).add(entityNumber)
                .add(sourceNumber).add(targetNumber).toString();
    }

    /**
     * 取数据的全要素组合，对对象文件本身和数据库中的数据进行校验
     * 需要校验的重复字段包括： 模型 组织 情景 财年 期间 原币 目标币
     *
     * @param dy
     * @return
     */
    private String getRepeatKey(DynamicObject dy) {
        // For a rate-sharing entity the scene part is empty, matching how import rows of that
        // entity are keyed.
        if (ExchangeRateShareSceneHelper.isOpenRateShare(dy.getString("entity.id"))) {
            return new StringJoiner("|")
                    .add(dy.getString("model.shownumber")).add("").add(dy.getString("fy.number"))
                    .add(dy.getString("period.number")).add(dy.getString("entity.number"))
                    .add(dy.getString("source.number")).add(dy.getString("target.number")).toString();
        }
        // Otherwise the stored record's own scene number is used, in the same part order as the
        // file key.
        return new StringJoiner("|")
                .add(dy.getString("model.shownumber")).add(dy.getString("scene.number")).add(dy.getString("fy.number"))
                .add(dy.getString("period.number")).add(dy.getString("entity.number"))
                .add(dy.getString("source.number")).add(dy.getString("target.number")).toString();

    }

    /**
     * 后端根据当前数量自增生成eseq
     *
     * @param modelId
     * @param sceneId
     * @param fyId
     * @param perId
     * @param entityId
     * @return
     */
    private int getNextSeq(Long modelId, Long sceneId, Long fyId,
                           Long perId, Long entityId) {
        // The counter is cached per thread under the scene, year, period and entity ids joined
        // together. The first call for a group reads max(eseq) and starts at max + 1, and later
        // calls only increment. For example, a stored max of 7 gives 8, 9 and 10 to three new
        // rows.
        return ThreadCache.get("seq@" + sceneId + fyId + perId + entityId, () -> {
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).add("scene", "=", sceneId)
                    .add("fy", "=", fyId).add("period", "=", perId)
                    .add("entity", "=", entityId);
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_exchagerate", "max(eseq) as seq",
                    qfBuilder.toArray());
            Integer seq = dy != null ? dy.getInt("seq") : 0;
            // 新记录排在已有记录之后，需要加上1
            return new AtomicInteger((seq != null ? seq + 1 : 0));
        }).getAndIncrement();
    }

    /**
     * 获取唯一性过滤条件
     *
     * @param dy
     * @return
     */
    private QFilter[] getUniqueFilters(DynamicObject dy) {
        // Matches the currency numbers within one model, scene, year, period and entity. For a
        // mutual row the reversed pair is OR-ed in, so either direction is found.
        QFilter currQf = new QFilter("source.number", "=", dy.getString("source.number"))
                .and("target.number", "=", dy.getString("target.number"));
        if (dy.getBoolean("mutual")) {
            currQf.or(new QFilter("source.number", "=", dy.getString("target.number"))
                    .and("target.number", "=", dy.getString("source.number")));
        }
        return new QFBuilder("model", "=", dy.getLong("model.id"))
                .add("scene", "=", dy.getLong("scene.id"))
                .add("fy", "=", dy.getLong("fy.id"))
                .add("period", "=", dy.getLong("period.id"))
                .add("entity", "=", dy.getLong("entity.id"))
                .add(currQf).toArray();
    }


    /**
     * 获取唯一性过滤条件
     *
     * @param modelId
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param entityId
     * @param sourceId
     * @param targetId
     * @return
     */
    private QFilter[] getUniqueFilters(Long modelId, Long sceneId, Long fyId,
                                       Long periodId, Long entityId, Long sourceId, Long targetId) {
        // Each id is passed through LongUtil.toLong before it is compared. A scene id of 0, as
        // validateBillData sets for shared scenes, is compared like any other id.
        return new QFBuilder("model", "=", LongUtil.toLong(modelId))
                .add("scene", "=", LongUtil.toLong(sceneId))
                .add("fy", "=", LongUtil.toLong(fyId))
                .add("period", "=", LongUtil.toLong(periodId))
                .add("entity", "=", LongUtil.toLong(entityId))
                .add("source", "=", LongUtil.toLong(sourceId))
                .add("target", "=", LongUtil.toLong(targetId)).toArray();
    }

    /**
     * 获取唯一性过滤条件(不带币种)
     *
     * @param modelId
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param entityId
     * @return
     */
    private QFilter[] getUniqueFilterForData(Long modelId, Long sceneId, Long fyId,
                                             Long periodId, Long entityId) {
        // Same filter without currencies. saveOlap uses it to reload every rate of one group.
        return new QFBuilder("model", "=", LongUtil.toLong(modelId))
                .add("scene", "=", LongUtil.toLong(sceneId))
                .add("fy", "=", LongUtil.toLong(fyId))
                .add("period", "=", LongUtil.toLong(periodId))
                .add("entity", "=", LongUtil.toLong(entityId)).toArray();
    }

    /**
     * Reloads all rates of the group and writes each rate column to the cube. The fixed dimension
     * members and the target scenes are assembled from the model's configuration.
     */
    private void saveOlap(FixedItem item) {

        Long modelId = item.getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields()
                .keySet();
        //查询所有该情景、年、期间、实体下的汇率
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_exchagerate",
                String.join(",", fields),
                getUniqueFilterForData(item.getModelId(), item.getScenarioId(), item.getFyId(), item.getPeriodId(), item.getEntityId()));
        // Nothing is written when the group has no stored rates.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // Pairs of dimension number and member number under which the rates are written. The first
        // record supplies scene, year, period and entity, which every record of the group shares.
        List<Pair<String, String>> pairs = new ArrayList<>(10);
        // The scene is added only when the stored record still references one; handleScene clears
        // it for rate-sharing entities.
        if (dynamicObjects[0].getDynamicObject("scene") != null) {
            pairs.add(Pair.onePair(DimTypesEnum.SCENARIO.getNumber(), dynamicObjects[0].getString("scene.number")));
        }
        pairs.add(Pair.onePair(DimTypesEnum.YEAR.getNumber(), dynamicObjects[0].getString("fy.number")));
        pairs.add(Pair.onePair(DimTypesEnum.PERIOD.getNumber(), dynamicObjects[0].getString("period.number")));
        pairs.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(), dynamicObjects[0].getString("entity.number")));
        // The audit-trail and change-type dimensions get ATNone and EndingBalance only when the
        // model has them; intercompany always gets ICNone.
        if (MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(modelId))) {
            pairs.add(Pair.onePair(DimTypesEnum.AUDITTRIAL.getNumber(), "ATNone"));
        }
        if (MemberReader.isExistChangeTypeDimension(modelNumber)) {
            pairs.add(Pair.onePair(DimTypesEnum.CHANGETYPE.getNumber(), "EndingBalance"));
        }
        pairs.add(Pair.onePair(DimTypesEnum.INTERCOMPANY.getNumber(), "ICNone"));
        //匹配Olap规则多准则和分类数据
        QFilter modelFilter = new QFilter("id", "=", modelId);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model",
                "isspptmultrule, isspptdatasort, defineddim", new QFilter[]{modelFilter});
        // Multi-GAAP and data-sort members are added only when the model enables them, using
        // preset rule member 1 and Actual.
        if (model.getBoolean("isspptmultrule")) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.MULTIGAAP.getNumber(), PresetConstant.RULE_MEMS.get(1));
            pairs.add(rule);
        }
        if (model.getBoolean("isspptdatasort")) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.DATASORT.getNumber(), "Actual");
            pairs.add(rule);
        }
        if (DimensionServiceHelper.existsMyCompanyDim(modelId)) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.MYCOMPANY.getNumber(), "MCNone");
            pairs.add(rule);
        }
        // For RPT, UNRPT and PUB apps, the defineddim text is searched for the digits 1, 2 and 3.
        // Each one found adds the None member of the project, business-partner or multi-book
        // dimension.
        ApplicationTypeEnum app = ModelServiceHelper.getModelApp(modelId);
        if (app == ApplicationTypeEnum.RPT || app == ApplicationTypeEnum.UNRPT || app == ApplicationTypeEnum.PUB) {
            String defineddim = model.getString("defineddim");
            if (defineddim.contains("1")) {
                pairs.add(Pair.onePair(SysDimensionEnum.Project.getNumber(),
                        SysDimensionEnum.Project.getShortnumber() + "None"));
            }
            if (defineddim.contains("2")) {
                pairs.add(Pair.onePair(SysDimensionEnum.BusinessPartner.getNumber(),
                        SysDimensionEnum.BusinessPartner.getShortnumber() + "None"));
            }
            if (defineddim.contains("3")) {
                pairs.add(Pair.onePair(SysDimensionEnum.MultiBook.getNumber(),
                        SysDimensionEnum.MultiBook.getShortnumber() + "None"));
            }
        }
        //自定义维度匹配规则
        List<DynamicObject> userDefines = QueryDimensionServiceHelper.getUserDefineDim(modelId);
        // Every user-defined dimension is paired with its level-2 system member whose number ends
        // in None. A dimension without such a member is paired with null.
        Set<Long> dimIDs = new HashSet<>(16);
        userDefines.forEach(u -> dimIDs.add(u.getLong("id")));
        QFBuilder qf = new QFBuilder();
        qf.add("dimension", "in", dimIDs);
        qf.add("model", "=", modelId);
        qf.add("level", "=", 2);
        qf.add("ISSYSMEMBER", "=", 1);
        qf.add("number", "like", "%None");
        DynamicObjectCollection dimMembers = QueryServiceHelper.query("bcm_userdefinedmembertree",
                "dimension,number", qf.toArray());
        Map<Long, String> dimMap = new HashMap<>(16);
        for (DynamicObject member : dimMembers) {
            Long dimID = member.getLong("dimension");
            String number = member.getString("number");
            dimMap.put(dimID, number);
        }
        userDefines.forEach(u -> {
            Long dimID = u.getLong("id");
            String dimNumber = u.getString("number");
            Pair<String, String> userDefineP = Pair.onePair(dimNumber, dimMap.get(dimID));
            pairs.add(userDefineP);
        });

        // Columns to push: the six base fields plus the model's user-defined rate fields.
        List<String> allRateColumnsOlap = getAllrateColumns(rateColumns4Olap, modelId);
        Optional<Pair<String, String>> entity = pairs.stream().filter(s -> DimTypesEnum.ENTITY.getNumber().equals(s.p1))
                .findFirst();
        Optional<Pair<String, String>> scene = pairs.stream().filter(s -> DimTypesEnum.SCENARIO.getNumber().equals(s.p1))
                .findFirst();
        Optional<Pair<String, String>> period = pairs.stream().filter(s -> DimTypesEnum.PERIOD.getNumber().equals(s.p1))
                .findFirst();
        Set<String> sceneNumbers = new HashSet<>(8);
        // Target scenes: a record without a scene, or an entity with sharing, writes to every
        // scene valid for that entity and period; otherwise only the record's own scene is used.
        // In the last two cases the scene pair is removed, so scenes arrive only through
        // sceneNumbers.
        if (entity.isPresent() && period.isPresent()) {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNumber, entity.get().p2);
            IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, period.get().p2);
            // 情景共享
            if (!scene.isPresent()) {
                sceneNumbers.addAll(ExchangeRateShareSceneHelper.getRateShareVaildPeriodSceneNumber(entityNode.getId().toString(), periodNode.getId().toString()));
            } else if (ExchangeRateShareSceneHelper.isOpenRateShare(entityNode.getId().toString())) {
                pairs.remove(scene.get());
                sceneNumbers.addAll(ExchangeRateShareSceneHelper.getRateShareVaildPeriodSceneNumber(entityNode.getId().toString(), periodNode.getId().toString()));
            } else {
                pairs.remove(scene.get());
                sceneNumbers.add(scene.get().p2);
            }
            // Writes one rate column at a time for all records of the group.
            for (String property : allRateColumnsOlap) {
                ExchageRateServiceHelper.saveExchangeRate4Rows(pairs, Arrays.asList(dynamicObjects), property,
                        modelNumber, false, sceneNumbers, Boolean.FALSE);
            }
        }


    }

    /**
     * Lists the rate columns written to the cube for a model.
     */
    private List<String> getAllrateColumns(String[] rateColumns, Long modelId) {
        // Copies the base columns, or starts empty when given null, and appends each user-defined
        // rate field lower-cased with the English locale. For example, six base fields and two
        // user-defined fields give eight columns.
        List<String> allRateColumns = new ArrayList<>(
                Arrays.asList(rateColumns == null ? new String[0] : rateColumns));
        ExchageRateServiceHelper.getUserdefinedrateAccount(modelId).keySet().stream()
                .forEach(e -> allRateColumns.add(e.toLowerCase(Locale.ENGLISH)));
        return allRateColumns;
    }


}
