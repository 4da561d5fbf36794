/*
 * Static helpers for report adjustment entries (bcm_rptadjust headers and their lines) in a
 * consolidation model. They check master-data versions, archive status, debit/credit balance,
 * number uniqueness and source-entry status. They match loss-carry schemes to dimension
 * combinations, build query filters by process, update linked check records, take and release
 * per-entry mutex locks, and record continue history. The methods are independent static entry
 * points with no required call order. Shared state is limited to the two static source lists and
 * per-thread caches keyed by model and user. Several methods write with raw SQL and then evict the
 * affected entity cache so later ORM reads see the new values.
 */
package kd.fi.bcm.business.adjust;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeEntityService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class AdjustmentServiceHelper {

    public static final String ENTRYROWTYPE_CURR_DIFF = "1";//币种折算差额
    public static final String ENTRYROWTYPE_RATE_DIFF  = "2"; //汇率折算差额
    public static final String errorcode_illegal_entry_org = "illegal_entry_org";//错误编码
    /**
     * Filled once by the static block with the two linkage header source values; the initial
     * capacity of 2 matches that count.
     */
    protected static final List<String> linkAdjustSource = new ArrayList<>(2);//联动分录来源

    /**
     * Entry-source codes, stored as Integers, for the EntrySourceEnum values CHECKLINKAGECREATE,
     * INVAUTOCREATE, CHECKAUTOCREATE and RULECREATE, added by the static block.
     */
    protected static final List<Integer> autoSource = new ArrayList<>(5);

    static {

        linkAdjustSource.add(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
        linkAdjustSource.add(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());

        autoSource.add(Integer.valueOf(EntrySourceEnum.CHECKLINKAGECREATE.getValue()));
        autoSource.add(Integer.valueOf(EntrySourceEnum.INVAUTOCREATE.getValue()));
        autoSource.add(Integer.valueOf(EntrySourceEnum.CHECKAUTOCREATE.getValue()));
        autoSource.add(Integer.valueOf(EntrySourceEnum.RULECREATE.getValue()));
        autoSource.add(Integer.valueOf(EntrySourceEnum.CHECKLINKAGECREATE.getValue()));

    }

    /**
     * Returns the static list itself rather than a copy, so any change a caller makes to it is
     * seen by every later caller in the JVM.
     */
    public static List<Integer> getAutoSource() {
        return autoSource;
    }

    /**
     * 整体校验主数据版本
     *
     * @param ctx          操作上下文
     * @param adjust       分录分录信息
     * @param adjustDataList 调整分录
     * @return 验证结果：[是否通过,错误消息]
     */
    public static Pair<Boolean, String> validateSceneVersion(AdjustOperationContext ctx, DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // Scenario, year and period ids are read from the header and drive both the version checks
        // and the member-number lookups for the error text.
        Long sceneId  = DynUtils.getBaseId(adjust, "scenario");
        Long yearId   = DynUtils.getBaseId(adjust, "year");
        Long periodId = DynUtils.getBaseId(adjust, "period");

        // 仅版本化方案需要主数据版本
        if (!MergeControlHelper.isQuoteScene(ctx.getModelId(), sceneId)) {
            return Pair.onePair(true, null);
        }

        // 关联流程：验证分录头主体的主数据版本是否关闭
        if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {
            // For a related process only the header entity is checked, so the error message names
            // exactly one entity number.
            Long mergeId = DynUtils.getBaseId(adjust, "entity");
            if (!MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, mergeId)) {
                return Pair.onePair(false,
                        AdjustSceneVersionValidator.packErrorMsg(MemberReader.findEntityMemberById(ctx.getModelId(), mergeId).getNumber(),
                                MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
                                MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
            }
        } else {
            // 非关联流程：校验调整分录是否存在未关闭主数据版本的主体
            Set<String> closedVersionedOrgSet = adjustDataList.stream()
                    .map(adjustData -> DynUtils.getBaseId(adjustData, "entity"))
                    .filter(entityId -> !MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, entityId))
                    .map(entityId -> MemberReader.findEntityMemberById(ctx.getModelId(), entityId).getNumber())
                    .collect(Collectors.toSet());

            if (CollectionUtils.isNotEmpty(closedVersionedOrgSet)) {
                return Pair.onePair(false,
                        AdjustSceneVersionValidator.packErrorMsg(closedVersionedOrgSet,
                                MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
                                MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
            }
        }

        // Reached when every checked entity has a versioned org for this scenario, year and
        // period.
        return Pair.onePair(true, null);
    }

    /**
     * Same as the full overload, with isNeedMonitorDataStatus passed as true.
     */
    public static OperationResult sycToMDD(OperationResult operationResult, List<Long> pks, boolean isAudit, AdjustTypeEnum type) {
        return sycToMDD(operationResult, pks, isAudit, type, true);
    }

    @SDKMark(description = "")
    public static OperationResult sycToMDD(OperationResult operationResult, List<Long> pks, boolean isAudit, AdjustTypeEnum type, boolean isNeedMonitorDataStatus) {
        if (pks != null && pks.size() > 0) {
            // queryOne returns a single header out of the pks, and its model, scenario, year and
            // period are used for the whole list. The pks are therefore expected to share those
            // four dimensions.
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_rptadjust", "year.id,period.id,scenario.id,model.id", new QFilter[]{new QFilter("id", "in", pks)});
            if (dy != null) {
                AdjustCheckServiceHelper.doSysToMdd(dy.getLong("model.id"), dy.getLong("scenario.id"), dy.getLong("year.id"), dy.getLong("period.id"), pks, isAudit);
            }
        }
        // The incoming result is returned unchanged. A null or empty pks list, or ids that match
        // no header, leave it as a no-op.
        return operationResult;
    }

    /**
     * 获取数据集禁止范围
     *
     * @param modelId
     * @param dimNum
     * @return
     */
    public static Pair<Boolean, String> getUserDefineDimSet(long modelId, String dimNum, Object permClassId) {
        // Plain Map.get on the cached map, so this returns null when dimNum is not a dimension
        // number of the model's scheme.
        return getUserDefineDimSet(modelId, permClassId).get(dimNum);
    }

    public static Map<String, Pair<Boolean, String>> getUserDefineDimSet(long modelId, Object permClassId) {
        long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        // Computed once per cache key of model, current user and permission class, with a null
        // class mapped to "". The key keeps results for different classes apart. Each value is
        // Pair(flag, member id as string), where "0" means no usable default.
        return BcmThreadCache.get("getUserDefineDimSet", modelId, userId, permClassId == null ? "" : permClassId, () -> {
            Map<String, Pair<Boolean, String>> userDefineDimSet = new HashMap<>(16);

            SchemeContext sctx = new SchemeContext(modelId);
            /*根据方案中维度配置，生成维度禁止范围**/
            Map<Long, Pair<Boolean, String>> hideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
            //生产默认成员map 获取动态对象的数据集合保存到DynamicObject
            Map<String, DynamicObject> defaultValueMap = QueryDimensionServiceHelper.getDefaultValue(modelId, "bcm_adjustoffset_entry", permClassId == null ? null : permClassId.toString(), userId).stream()
                    .collect(Collectors.toMap(p -> p.getString("dimension"), p -> p, (v1, v2) -> v2));
            // Per dimension the precedence is: the user's default value first, then the
            // dimension's hide-default item, otherwise "0".
            sctx.getDimensions().forEach(dim -> {
                if (defaultValueMap.containsKey(dim.getNumber())) {
                    //当前维度有默认成员 则直接获取
                    long memId = defaultValueMap.get(dim.getNumber()).getLong("defaultvalueid");
                    // A zero id, or a member the user has no permission on at all, is replaced by
                    // "0" so no inaccessible member is offered as default.
                    if (memId == 0 || PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dim.getId(), dim.getMembermodel(), Collections.singletonList(memId))) {
                        userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, "0"));
                    } else {
                        userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, Long.toString(memId)));
                    }
                } else if (hideDefaultMap.containsKey(dim.getId())) {
                    Pair<Boolean, String> memPair = hideDefaultMap.get(dim.getId());
                    // p2 must hold a numeric id; Long.parseLong throws NumberFormatException on
                    // anything else.
                    long memId = Long.parseLong(memPair.p2);
                    if (memId == 0 || PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dim.getId(), dim.getMembermodel(), Collections.singletonList(memId))) {
                        userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, "0"));
                    } else {
                        // The hide-default pair is kept as it is, including its Boolean, whereas
                        // the default-value branch always stores false. For example, (true, "123")
                        // with permission stays (true, "123").
                        userDefineDimSet.put(dim.getNumber(), memPair);
                    }
                } else {
                    userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, "0"));
                }
            });
            return userDefineDimSet;
        });
    }

    /**
     * 根据组织归档 验证调整记录是否允许录入
     **/
    public static Map<Long, Boolean> checkArchiveEntrystatus(Long modelid, Long scene, Long year,
                                                             Long period,
                                                             DynamicObject[] adjustdatas) {
        // First pass only gathers the org ids, so McStatus can be fetched in one batch call rather
        // than once per line.
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject adjustdata : adjustdatas) {
            // Related-process lines belong to their merge org, falling back to the header entity
            // when merge.id is 0. Other lines use their own entity.
            if (OrgRelaProcessMembPool.isRelaProcess(adjustdata.getString("adjust.process"))) {
                if (adjustdata.getLong("merge.id") == 0) {
                    orgIds.add(adjustdata.getLong("adjust.entity.id"));
                } else {
                    orgIds.add(adjustdata.getLong("merge.id"));
                }
            } else {
                orgIds.add(adjustdata.getLong("entity.id"));
            }
        }
        // Drops the 0 id that unset fields produce, so it is not sent to the status query.
        orgIds.remove(0L);
        Map<Long, McStatus> mcStatusMap =
                McStatus.batchGetMcStatus(modelid, orgIds, scene, year, period);
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        // Second pass repeats the same org choice as the first pass so that lookups hit the ids
        // that were queried.
        for (DynamicObject adjustdata : adjustdatas) {
            boolean isOpen = true;
            long entity;
            if (OrgRelaProcessMembPool.isRelaProcess(adjustdata.getString("adjust.process"))) {
                entity = adjustdata.getLong("merge.id");
                if (entity == 0) {
                    entity = adjustdata.getLong("adjust.entity.id");
                }
            } else {
                entity = adjustdata.getLong("entity.id");
            }
            // An org with no status entry counts as open; only an archived status closes the line.
            if (mcStatusMap != null && mcStatusMap.get(entity) != null && mcStatusMap.get(entity).getArchive().isArchive()) {
                isOpen = false;
            }
            // The result is per header id. getOrDefault(true) lets the first line write its value,
            // and once false is stored no later line can overwrite it. Example: header 7 with
            // lines on org A (open), B (archived), C (open) gives true, then false, then stays
            // false. A header is open only when all its lines' orgs are unarchived.
            if (resultMap.getOrDefault(
                    adjustdata.getLong("adjust.id"),
                    Boolean.TRUE)
            ) {
                resultMap.put(adjustdata.getLong("adjust.id"), isOpen);
            }
        }
        return resultMap;
    }

    public static void changeCarryYearAdjustElim(Map<String, String> dimComb,
                                                 List<LossCarryScheme> lossCarrySchemes,
                                                 DynamicObject newdata) {
        // Searches with byfieldMap = true, so the keys of dimComb must be field-mapped names
        // rather than dimension numbers.
        LossCarryScheme selectlossCarryScheme = (LossCarryScheme) searchSchemeByDimComb(dimComb, lossCarrySchemes, true);

        if (selectlossCarryScheme != null) {
            // Copies each non-null after-carry scope value into newdata under the dimension's
            // mapped field. Null values leave that field untouched, and when no scheme matches,
            // newdata is not changed at all.
            selectlossCarryScheme.getAfterDimenSopeInfo().forEach((dim, dimdy) -> {
                if (dimdy != null) {
                    newdata.set(dim.getFieldmapped(), dimdy);
                }
            });
        }
    }

    /**
     * 检查维度值是否符合方案
     *
     * @param dimComb
     * @param schemes
     * @param byfieldMap
     * @return
     */
    public static AbstractScheme searchSchemeByDimComb(Map<String, String> dimComb,
                                                       List<? extends AbstractScheme> schemes,
                                                       boolean byfieldMap) {
        // Holds the current candidate. It is always null when a new scheme starts, because a
        // non-null match breaks the outer loop.
        AbstractScheme selectlossCarryScheme = null;
        // Schemes are tried in list order and the first match wins.
        for (AbstractScheme lossCarryScheme : schemes) {
            Map<Dimension, DimensionScope> lossCarryDetails = lossCarryScheme.getSchemeDetails();
            for (Map.Entry<Dimension, DimensionScope> dim : lossCarryDetails.entrySet()) {
                String dimnumber = byfieldMap ? dim.getKey().getFieldmapped() : dim.getKey().getNumber();
                DimensionScope dimensionScope = dim.getValue();
                // An empty or null scope places no constraint on that dimension.
                if (dimensionScope == null || dimensionScope.isEmpty()) {
                    continue;
                }
                // Dimensions missing from dimComb are not checked. A scheme only becomes a match
                // once at least one constrained dimension is present and contained in its scope.
                if (dimComb.get(dimnumber) != null) {
                    if (dimensionScope.contains(dimComb.get(dimnumber))) {
                        selectlossCarryScheme = lossCarryScheme;
                    } else {
                        // One mismatch rejects the whole scheme. Example: scopes {account: [A1,
                        // A2]} with dimComb {account: A3} gives null, and the next scheme is
                        // tried. With dimComb {account: A1} this scheme is returned.
                        selectlossCarryScheme = null;
                        break;
                    }
                }
            }
            if (selectlossCarryScheme != null) {
                break;
            }
        }
        return selectlossCarryScheme;
    }

    //抵消底稿 下拉 结转 方案 列表
    public static List<LossCarryScheme> getOverYearCopyConfig(long modelid) {
        return AdjustEntryConfig.get().getLossCarrySchemes(modelid);
    }

    //抵消分录 抵消底稿 生成联动 结转方案
    public static List<LossCarryScheme> getLossCarrySchemes(SchemeContext sctx) {
        return AdjustEntryConfig.get().getLossCarrySchemes(sctx.getModel());
    }

    /**
     * 校验金额是否在允许范围内：小数位不超过20位，整数位不超过15位
     **/
    public static boolean checkAmountOutOfRange(BigDecimal amount) {
        // Returns true when the amount fits, meaning at most 20 decimal places and at most 15
        // integer digits. Example: 123.45 has precision 5 and scale 2, so 3 integer digits gives
        // true. 1E+16 has precision 1 and scale -16, so 17 integer digits gives false.
        int scale = amount.scale();
        int precision = amount.precision() - amount.scale();
        return scale <= 20 && precision <= 15;
    }

    /*将分录表中加动态属性,并生成数据许可,使生成的数据许可在分录表中的对应字段有值*/
    public static boolean updateAdjust2AddDim(long modelId, long dimensionId, String fieldmapped, long defaultValue, String membermodel) {
        //升级方法类
        AdjustModelUpgradeService adjustModelUpgradeService = new AdjustModelUpgradeService(modelId, dimensionId, fieldmapped, defaultValue, membermodel);
        //对生效的调整分录表的存量数据进行升级，生成新字段对应的值。
        adjustModelUpgradeService.upgradeRptAdjustData();

        //2.对存量的抵消模版数据进行升级。
        return adjustModelUpgradeService.upgradeAdjustCommonTemplateData();
    }

    /**
     * 检查调整分录平衡性
     *
     * @param model             模型id
     * @param balanceType       平衡性校验方式(1:按分组校验, 2:不校验, 其他:按组织校验)
     * @param adjustDatas       分录数据
     * @param cvtbeforecurrency 折算前的币种
     * @param isMultipleCurrency 是否多币种
     * @return 是否平衡
     */
    @Deprecated
    public static boolean checkAdjustDataBalance(long model, String balanceType, List<DynamicObject> adjustDatas, long cvtbeforecurrency, boolean isMultipleCurrency) {
        boolean isBalance = true;
        // "2" skips the check, so the entries count as balanced.
        if (!"2".equals(balanceType)) {
            Map<String, Collection<DynamicObject>> balanceGroup = balanceGroupBy(balanceType, adjustDatas);
            isBalance = checkAllGroupBalance(model, balanceGroup, cvtbeforecurrency, isMultipleCurrency);
        }
        return isBalance;
    }


    /**
     * 调整分录按校验方式分组
     *
     * @param balanceType 校验方式
     * @param adjustDatas 分录数据
     * @return 分组后map
     */
    private static Map<String, Collection<DynamicObject>> balanceGroupBy(String balanceType, List<DynamicObject> adjustDatas) {
        // 未制定分组的默认归一组
        HashMultimap<String, DynamicObject> group = HashMultimap.create();
        // Only default-currency rows take part. Rows that the diff predicate flags by entryrowtype
        // are excluded, and so are rows whose entrysource is in the linkage list that
        // getLinkListToStringNotRule returns.
        adjustDatas.stream()
                .filter(p -> p.getBoolean("isdefaultcurrency") && !AdjustConvertUtil.getDiffTest().test(p.getInt("entryrowtype")) && !EntrySourceEnum.getLinkListToStringNotRule().contains(p.getString("entrysource")))
                .forEach(entry -> {
                    String key;
                    // "1" groups by group number; any other value groups by entity number. Blank
                    // keys fall into one shared placeholder group, so all ungrouped rows are
                    // balanced together.
                    if ("1".equals(balanceType)) {
                        key = entry.getString("groupnum");
                        if (StringUtils.isEmpty(key)) {
                            key = "noGroupNum";
                        }
                    } else {
                        key = entry.getString("entity.number");
                        if (StringUtils.isEmpty(key)) {
                            key = "noOrgNum";
                        }
                    }
                    // HashMultimap keeps set semantics per key, so an equal object added twice
                    // under one key is stored once.
                    group.put(key, entry);
                });
        return group.asMap();
    }

    /**
     * 检查所有的组是否平衡
     *
     * @param model             模型
     * @param balanceGroup      分组后的分录
     * @param cvtbeforecurrency 折算前的币种
     * @param isMultipleCurrency 是否多币种
     * @return 校验结果
     */
    private static boolean checkAllGroupBalance(long model, Map<String, Collection<DynamicObject>> balanceGroup, long cvtbeforecurrency, boolean isMultipleCurrency) {
        // Posted debit and credit are used only when the model is not multi-currency and no
        // pre-conversion currency is given. Otherwise the pre-conversion amounts are summed.
        boolean isSingleCurrency = !isMultipleCurrency && cvtbeforecurrency == 0;
        // The configured tolerance allowed between total debit and total credit of a group.
        BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(model);
        for (Collection<DynamicObject> group : balanceGroup.values()) {
            BigDecimal debtor = BigDecimal.ZERO;
            BigDecimal lender = BigDecimal.ZERO;
            for (DynamicObject entry : group) {
                debtor = debtor.add(entry.getBigDecimal(isSingleCurrency ? "debit" : "cvtbeforedebit"));
                lender = lender.add(entry.getBigDecimal(isSingleCurrency ? "credit" : "cvtbeforecredit"));
            }
            // A group fails when |debit - credit| is greater than the tolerance, and the method
            // returns at once. Example: tolerance 0.01, debits 100.00, credits 99.995 gives 0.005,
            // which passes; credits 99.98 gives 0.02, which fails. An empty map returns true.
            if (debtor.subtract(lender).abs().compareTo(configBalance) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取默认汇率方式
     */
    public static String getDefaultCvtRate(long model) {
        // Always the same value, whatever the model id.
        return "EntryExchangeRate";
    }

    /**
     * 更新模型下 未维护结构关系且采用外币币种折算的变动类型 为外币折算差额设置有折算方法
     *
     * @param modelIds 需要处理的模型
     */
    public static void updateDefaultCvtRate(List<Object> modelIds) {
        DBRoute dbRoute = new DBRoute("bcm");
        // 排除已设置过折算的模型
        DataSet dataSet = DB.queryDataSet("updateDefaultCvtRate", dbRoute, "select fmodelid as model from T_BCM_StructOfChangeType where fisexchange = '1'");
        while (dataSet.hasNext()) {
            modelIds.remove(dataSet.next().getLong("model"));
        }

        if (!modelIds.isEmpty()) {
            QFilter qf = new QFilter("model", "in", modelIds);
            qf.and("number", "=", "FYTraDif");
            qf.and("storagetype", "!=", "3");
            // Collects, as strings, the ids of FYTraDif change-type members in the remaining
            // models whose storagetype is not "3"; these ids become the IN list below.
            List<String> isStr = QueryServiceHelper.queryPrimaryKeys("bcm_changetypemembertree", qf.toArray(), null, -1).stream().map(p -> p.toString()).collect(Collectors.toList());
            if (isStr.size() > 0) {
                // The member ids are used directly as fid values of T_BCM_StructOfChangeType;
                // matching rows get fchangeway '7' and fisexchange '1'.
                String sql = String.format("update T_BCM_StructOfChangeType set fchangeway = '7',fisexchange = '1' where fid in (%s)", String.join(",", isStr));
                try {
                    DB.execute(dbRoute, sql);
                    // The raw SQL bypasses the ORM, so the cached rows for these keys are evicted
                    // to keep later reads from returning stale values.
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager("T_BCM_StructOfChangeType");
                    cacheManager.removeByPrimaryKey(isStr.toArray());
                } catch (Exception e) {
                    // Any failure is rethrown as a business exception carrying the SQL text and
                    // the cause's stack text.
                    throw new KDBizException(String.format(ResManager.loadKDString("sql\u8bed\u53e5\u4e3a\uff1a%1$s\uff0c\u5931\u8d25\u539f\u56e0\u4e3a\uff1a%2$s", "AdjustmentServiceHelper_12", "fi-bcm-business", new Object[0]), sql, ThrowableHelper.toString(e)));
                }
            }
        }
    }

    /**
     * 更新校验单状态
     *
     * @param model   模型id
     * @param pks     调整、抵消分录id
     * @param isAudit 是否审核
     */
    public static void updateCheckTmplState(Long model, List<Long> pks, boolean isAudit) {
        List<Long> checkpks = new ArrayList<>(16);
        // Mappings of type CHECK_RECORD link these elimination headers (pks) to check-record
        // entries through linkid.
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "id,elim.id,elimentry.id,linkid",
                new QFilter[]{new QFilter("model", "=", model),
                        new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                        new QFilter("elim.id", "in", pks)});
        if (!mappings.isEmpty()) {
            Set<Long> checkRecordEntryIds = mappings.stream().map(e -> e.getLong("linkid")).collect(Collectors.toSet());
            if (checkRecordEntryIds.size() > 0) {
                // Entry ids are turned into their parent check-record ids, because the status
                // update works on whole records.
                checkpks.addAll(QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id", new QFilter[]{
                        new QFilter("entryentity.id", "in", checkRecordEntryIds)}).stream()
                        .map(e -> e.getLong("id")).collect(Collectors.toSet()));
            }
            // On unaudit the mapping rows themselves are deleted; on audit they are kept.
            if (!isAudit) {
                DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("id", "in",
                        mappings.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()))});
            }
            // Runs only when at least one mapping was found. The call guards against an empty id
            // list itself.
            updateCheckEntryState(checkpks, isAudit);
        }
    }

    public static void updateCheckEntryState(Collection<Long> checkpks, boolean isAudit) {
        if (checkpks != null && checkpks.size() > 0) {
            // Formatter for the JDBC {ts'...'} timestamp literal built below.
            SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
            df.applyPattern("yyyy-MM-dd HH:mm:ss");
            //更新校验单状态
            List<String> updateParams = new ArrayList<>(5);
            // Audit marks records confirmed with fisautoelim '0'. Unaudit marks them unconfirmed
            // with fisautoelim '1' and blanks the adjustment number and diff mode with a single
            // space.
            if (isAudit) {
                updateParams.add("fstatus = " + CheckStatusEnum.CONFIRMED.value);
                updateParams.add("fisautoelim = '0' ");
            } else {
                updateParams.add("fstatus = " + CheckStatusEnum.UNCONFIRM.value);
                updateParams.add("fisautoelim = '1' ");
                updateParams.add("fadjustnumber = ' '");
                updateParams.add("fdiffmode = ' '");
            }
            updateParams.add("fmodifierid = " + RequestContext.get().getUserId());
            updateParams.add(String.format("fmodifytime = {ts'%s'}", df.format(TimeServiceHelper.now())));
            // Ids are deduplicated and joined into the IN list of one UPDATE statement.
            String[] succids = checkpks.stream().map(Object::toString).distinct().toArray(String[]::new);
            String sql = "update t_bcm_checkrecord set " + String.join(",", updateParams) + " where fid in (%s)";
            DB.execute(BCMConstant.DBROUTE, String.format(sql, String.join(",", succids)));
            // Direct SQL skips the entity cache, so it is cleared for bcm_checkrecord.
            SaveServiceHelper.clearDataEntityCache("bcm_checkrecord");
        }
    }

    /**
     * 判断调整分录编号是否存在
     *
     * @param adjustId   调整方案id
     * @param modelId    模型id
     * @param yearId     年度id
     * @param scenarioId 场景id
     * @param periodId   期间id
     * @param number     调整分录编号
     * @return
     */
    public static boolean adjustNumberIsExist(Object adjustId, Object modelId, Object yearId, Object scenarioId, Object periodId, String number) {
        // Excludes the header itself, so saving an entry under its own current number does not
        // count as a clash.
        QFBuilder qfBuilder = new QFBuilder("id", "!=", adjustId);
        qfBuilder.and("model", "=", modelId);
        qfBuilder.and("year", "=", yearId);
        qfBuilder.and(" scenario", "=", scenarioId);
        qfBuilder.and("period", "=", periodId);
        qfBuilder.and("number", "=", number);
        return QueryServiceHelper.exists("bcm_rptadjust", qfBuilder.toArray());
    }

    /**
     * For headers not saved yet: no id is excluded, and any header with the same number in this
     * model, year, scenario and period counts.
     */
    public static boolean newAdjustNumberIsExist(Object modelId, Object yearId, Object scenarioId, Object periodId, String number) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("year", "=", yearId);
        qfBuilder.and(" scenario", "=", scenarioId);
        qfBuilder.and("period", "=", periodId);
        qfBuilder.and("number", "=", number);
        return QueryServiceHelper.exists("bcm_rptadjust", qfBuilder.toArray());
    }

    /**
     * 判断调整分录编号是否存在
     *
     * @param adjustModel
     * @param number
     * @return
     */
    public static boolean adjustNumberIsExist(AdjustModel adjustModel, String number) {
        // A null model throws instead of running an unscoped query.
        if (null == adjustModel) {
            throw new KDBizException(ResManager.loadKDString("adjustModel\u4e3a\u7a7a\uff0c\u4e0d\u80fd\u8fdb\u884c\u7f16\u7801\u6548\u9a8c\u3002", "AdjustmentServiceHelper_21", "fi-bcm-business", new Object[0]));
        }
        return adjustNumberIsExist(adjustModel.getId(), adjustModel.getModelId(), adjustModel.getYearId(),
                adjustModel.getScenarioId(), adjustModel.getPeriodId(), number);
    }

    /**
     * 批量检查源分录状态
     *
     * @param adjusts       分录
     * @param status        触发操作前状态
     * @param operationResult
     * @return 源分录的最终状态
     */
    public static Map<Long, Boolean> batchCheckSourceAdjust(List<DynamicObject> adjusts, RptAdjustStatusEnum status, OperationResult operationResult) {
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        // Source ids are taken from every row, including non-linkage ones; only linkage headers
        // look them up below.
        List<Long> sourceId = adjusts.stream().map(adjust -> adjust.getLong("linkagelinksource")).collect(Collectors.toList());
        // Sources that are themselves linkage headers are filtered out, so such a source is absent
        // from the map. sourceAdjust is then null, which checkAdjustStatus treats as passing.
        QFilter sourceAdjustQF = new QFilter("id", "in", sourceId).and("entrysource", "not in", new String[]{ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue(), ElimHeaderSourceEnum.SHARE_LINKAGE.getValue()});
        Map<Object, DynamicObject> linkageAdjusts = BusinessDataServiceHelper.loadFromCache("bcm_rptadjust", "entrysource,status,number", sourceAdjustQF.toArray());
        // TODO 待优化成批量的
        for (DynamicObject adjust : adjusts) {
            boolean isLinkageHeader = adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
                    || adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
            DynamicObject sourceAdjust = isLinkageHeader ? linkageAdjusts.get(adjust.getLong("linkagelinksource")) : adjust;
            // 如果是联动分录且源分录不是指定状态，则不能进行操作
            if (isLinkageHeader && !checkAdjustStatus(sourceAdjust, status, true)) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("\u8054\u52a8\u5206\u5f55%s: \u5bf9\u5e94\u7684\u6e90\u5206\u5f55\u4e0d\u662f\u5ba1\u6838\u72b6\u6001\uff0c\u4e0d\u80fd\u8fdb\u884c\u5ba1\u6838\u64cd\u4f5c\u3002", "AdjustmentServiceHelper_15", "fi-bcm-business", new Object[0]),
                        sourceAdjust.getString("number")));
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                // Removing the id from the success list stops later steps of the same operation
                // from processing this header.
                operationResult.getSuccessPkIds().remove(Long.valueOf(adjust.getLong("id")));
                resultMap.put(adjust.getLong("id"), Boolean.FALSE);
                continue;
            }
            resultMap.put(adjust.getLong("id"), Boolean.TRUE);
        }
        return resultMap;
    }

    /**
     * 检查分录状态
     *
     * @param dy          分录
     * @param status      检查状态
     * @param checkSource 检查源分录
     * @return
     */
    public static boolean checkAdjustStatus(DynamicObject dy, RptAdjustStatusEnum status, boolean checkSource) {
        // A null entry passes.
        if (dy == null) {
            return true;
        }
        DynamicObject adjust = dy;
        boolean isLinkageHeader = dy.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
                || dy.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
        // When checkSource equals isLinkageHeader, the status is read from the row whose id is
        // linkagelinksource. When they differ, the entry's own status is used. Example:
        // checkSource true on a linkage header checks its source; checkSource true on an ordinary
        // entry checks itself.
        if (!(checkSource ^ isLinkageHeader)) {
            long sourceAdjustId = dy.getLong("linkagelinksource");
            adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status", (new QFBuilder("id", "=", sourceAdjustId)).toArray());
        }
        // A source id that finds no row yields false.
        return adjust != null && adjust.getString("status")
                .equals(status.status());
    }

    /**
     * 根据调整方案和主体所处流程，获取调整分录查询条件
     *
     * @param processList
     * @param orgSet
     * @param mergeSet
     * @return 调整分录查询条件
     */
    public static QFilter getAdjustDataQFByProcess(List<String> processList, Set<String> orgSet, Set<String> mergeSet) {
        if (processList != null && processList.size() > 0) {
            // Splits the process numbers into related processes (key TRUE) and the others (key
            // FALSE).
            Map<Boolean, List<String>> processMap = processList.stream().collect(Collectors.groupingBy(p -> OrgRelaProcessMembPool.isRelaProcess(p)));
            QFilter hasMerge = null;
            QFilter noMerge = null;
            if (processMap.get(Boolean.TRUE) != null && processMap.get(Boolean.TRUE).size() > 0 && mergeSet != null && mergeSet.size() > 0) {
                // Related processes match rows whose header entity or merge org is in mergeSet.
                hasMerge = new QFilter("process.number", "in", processMap.get(Boolean.TRUE)).and(new QFilter("adjust.entity.number", "in", mergeSet).or("merge.number", "in", mergeSet));
            }
            if (processMap.get(Boolean.FALSE) != null && processMap.get(Boolean.FALSE).size() > 0 && orgSet != null && orgSet.size() > 0) {
                // Other processes match on the line entity in orgSet.
                noMerge = new QFilter("process.number", "in", processMap.get(Boolean.FALSE)).and("entity.number", "in", orgSet);
            }
            if (hasMerge != null && noMerge != null) {
                return hasMerge.or(noMerge);
            } else if (hasMerge != null) {
                return hasMerge;
            } else if (noMerge != null) {
                return noMerge;
            }

        }
        // An always-false filter, so null or empty inputs select no rows instead of all of them.
        return new QFilter("1", "!=", 1);
    }

    /**
     * 获取指定组织的一层调整分录
     *
     * @param model      模型
     * @param scene      方案
     * @param year       年
     * @param period     期间
     * @param orgid      主体id
     * @param otherQF    其他过滤条件
     * @return 调整分录id(group by 归属组织)
     */
    @Deprecated
    @SDKMark
    public static Map<Long, Set<Object>> collectAdjust(long model, long scene, long year, long period, Set<Long> orgid, QFilter otherQF) {
        // A null extra filter is passed on as null rather than as a list holding null.
        return AdjustQueryServiceHelper.queryAdjustIdsGroupByBelongOrg(model, scene, year, period, orgid, otherQF == null ? null : Collections.singletonList(otherQF));
    }


    /**
     * 收集未审核的所有分录
     *
     * @param model  模型id
     * @param scene  场景id
     * @param year   年id
     * @param period 期间id
     * @return 未审核分录所在的主体number
     */
    public static Set<String> collectUnAuditAdjust(long model, long scene, long year, long period, DynamicObjectCollection dyc) {
        // Counts rows whose header status differs from "3".
        QFBuilder statusQF = new QFBuilder("adjust.status", "!=", "3");
        Set<Long> orgIdSet = new HashSet<>(8);
        if (CollectionUtils.isNotEmpty(dyc)) {
            // A null or empty dyc leaves the org set empty.
            orgIdSet.addAll(dyc.stream().map(d -> d.getLong("memberid")).collect(Collectors.toSet()));
        }

        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(model, scene);
        boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
        Set<String> unAuditOrgNumber = new HashSet<>(orgIdSet.size());
        if (isVersioned) {
            // Versioned scenarios must carry a scenequote.id property; the cast to Long unboxes
            // it.
            long quoteSceneId = (Long) sceneNode.getProperty("scenequote.id");
            // 找出已经版本化的组织
            Set<String> versionedOrgNums = MergeEntityService.getInstance().getVersionedOrgs(model, scene, year, period, orgIdSet);
            Set<Long> versionedOrgIds = new HashSet<>(versionedOrgNums.size());
            Set<Long> unVersionedOrgIds = new HashSet<>(16);
            for (Long orgId : orgIdSet) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(model, orgId);
                // Ids that do not resolve to a positive member id are skipped.
                if (orgNode.getId() > 0) {
                    if (versionedOrgNums.contains(orgNode.getNumber())) {
                        versionedOrgIds.add(orgId);
                    } else {
                        unVersionedOrgIds.add(orgId);
                    }
                }
            }

            if (!versionedOrgIds.isEmpty()) {
                // Versioned orgs are looked up in the scenario itself, and unversioned orgs in the
                // quoted scenario. Example: org A versioned and org B not gives A checked in scene
                // and B in quoteSceneId.
                unAuditOrgNumber.addAll(AdjustQueryServiceHelper.queryAdjustExistOrgSet(model, scene, year, period, versionedOrgIds, statusQF.toList()));
            }

            if (!unVersionedOrgIds.isEmpty()) {
                unAuditOrgNumber.addAll(AdjustQueryServiceHelper.queryAdjustExistOrgSet(model, quoteSceneId, year, period, unVersionedOrgIds, statusQF.toList()));
            }
        } else {
            unAuditOrgNumber.addAll(AdjustQueryServiceHelper.queryAdjustExistOrgSet(model, scene, year, period, orgIdSet, statusQF.toList()));
        }
        return unAuditOrgNumber;
    }

    public static Long transformDimid(DynamicObject dim, String key) {
        return DynUtils.getBaseId(dim, key);
    }

    /**
     * 申请互斥锁
     *
     * @param dataId
     * @return
     */
    public static Pair<String, String> requestMutex(long dataId) {
        // The lock key is the entry id as a string, in group bcm_rptadjust/adjustdata. It is
        // always returned so the caller can pass it to batchRelease. A null second value means the
        // lock is held.
        String mutexKey = dataId + "";
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_rptadjust", "adjustdata");
        if (lockInfo == null) {
            boolean success = MutexServiceHelper.request(mutexKey, "bcm_rptadjust", "adjustdata");
            if (success) {
                return Pair.onePair(mutexKey, null);
            }
            return Pair.onePair(mutexKey, ResManager.loadKDString("\u7533\u8bf7\u4e92\u65a5\u9501\u5931\u8d25", "AdjustmentServiceHelper_24", "fi-bcm-business", new Object[0]));
        } else if (RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
            return Pair.onePair(mutexKey, null);
        }
        // The lock is held by another user: the message names that user.
        return Pair.onePair(mutexKey, String.format("%1$s%2$s%3$s", ResManager.loadKDString("\u5df2\u88ab", "AdjustmentServiceHelper_25", "fi-bcm-business", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")), ResManager.loadKDString("\u9501\u5b9a\uff0c\u5982\u9700\u4fee\u6539\u8bf7\u5230\u7cfb\u7edf\u7ba1\u7406-\u7f51\u7edc\u4e92\u65a5\u4e2d\u89e3\u9501\u3002", "AdjustmentServiceHelper_26", "fi-bcm-business", new Object[0])));
    }

    public static void batchRelease(List<String> lockKeys) {
        // Null or empty lists are ignored without a service call.
        if (lockKeys == null || lockKeys.isEmpty()) {
            return;
        }
        MutexServiceHelper.batchRelease(lockKeys, "bcm_rptadjust", "adjustdata");
    }

    /**
     * 去掉栈信息中无用信息
     *
     * @param t 异常
     * @return String
     */
    public static String toString_Adj(Throwable t) {
        if (t instanceof CvtExchangeException) {
            // Drops the class name and the one character after it from toString(), leaving the
            // message part.
            return t.toString().substring(CvtExchangeException.class.getName().length() + 1);
        }
        if (t instanceof KDBizException) {
            // Business exceptions show only their message; any other throwable gets full stack
            // text.
            return t.getMessage();
        }
        return ThrowableHelper.toString(t);
    }

    /**
     * 调整分录校验
     *
     * @param modelId  模型
     * @param pkIds    调整分录或联动分录id
     * @param adjConsumer 执行具体规则校验
     * @return
     */
    public static OperationResult checkAdjustByValidator(long modelId, List<Object> pkIds,
                                                         Consumer<AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>>> adjConsumer) {
        // The consumer registers the rules on the executor first; excute must run before
        // getValidateResult has anything to return.
        AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute = new AdjustValidatorExecute<>(modelId);
        adjConsumer.accept(validatorExecute);
        validatorExecute.excute(pkIds);
        return validatorExecute.getValidateResult();
    }

    /**
     * 是否是金额类（BigDecimal）字段
     *
     * @param colKey column key
     * @return is BigDecimal field
     */
    public static boolean isBigicmalCol(String colKey) {
        // colKey must not be null, because a switch on a null String throws NullPointerException.
        switch (colKey) {
            case "debit":
            case "credit":
            case "summoney":
            case "rate":
            case "cvtbeforedebit":
            case "cvtbeforecredit":
            case "cvtbeforesummoney":
                return true;
            default:
                // Prefix matches cover suffixed amount columns. Example: "debit2" gives true and
                // "cvtbeforedebit" gives true by exact name, while "cvtbeforedebit2" gives false.
                if (colKey.startsWith("debit") || colKey.startsWith("credit") || colKey.startsWith("summoney") || colKey.startsWith("rate")) {
                    return true;
                }
                return false;
        }

    }

    public static boolean hasPermClassWriteTCache(String entityName, String modelId, Long id) {
        String userId = String.valueOf(RequestContext.get().getUserId());
        // Cached per thread under entityName_modelId&userId. The set holds ids listed under any
        // permission type other than WRITEIN, and the result is true when id is not in that set.
        // Example: an id listed under both WRITEIN and another type gives false.
        return !ThreadCache.<Set<Long>>get(entityName + "_" + modelId + "&" + userId, () -> {
            Set<Long> set = new HashSet<>(16);
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityName, modelId, userId);
            Collection<Map.Entry<String, Long>> entries = map.entries();
            for (Map.Entry<String, Long> entrie : entries) {
                if (!DataTypeEnum.WRITEIN.getIndex().equals(entrie.getKey())) {
                    set.add(entrie.getValue());
                }
            }
            return set;
        }).contains(id);
    }

    /**
     * 保存继承历史信息
     *
     * @param adjustDyns
     */
    public static void saveContinueHistory(List<DynamicObject> adjustDyns) {
        // Only entries whose sourcetype is CONTINUE get history rows.
        List<DynamicObject> continueDyns = adjustDyns.stream().filter(e -> ElimRptAdjSourceTypeEnum.CONTINUE.getValue() == e.getInt("sourcetype")).collect(Collectors.toList());
        if (continueDyns.size() > 0) {
            DynamicObjectCollection continueHis = QueryServiceHelper.query("bcm_adjustcontinuehis", "id,adjust.id,lastadjust.id,sourceadjust.id,createtime"
                    , new QFilter[]{new QFilter("adjust.id", "in", continueDyns.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()))});
            // The key is the adjust id text followed by the last-adjust id text, matching the key
            // built for each entry below, so existing pairs are not saved again.
            Set<String> continueHisKeySet = continueHis.stream().map(e -> e.getString("adjust.id") + e.getString("lastadjust.id")).collect(Collectors.toSet());
            DynamicObjectCollection extendContinueHis = QueryServiceHelper.query("bcm_adjustcontinuehis", "id,adjust.id,lastadjust.id,sourceadjust.id,createtime"
                    , new QFilter[]{new QFilter("adjust.id", "in", continueDyns.stream().map(e -> e.getLong("extend")).collect(Collectors.toSet()))});
            // History of each predecessor ("extend"); when a predecessor has several rows, the
            // first is kept.
            Map<Long, DynamicObject> extendHisMap = extendContinueHis.stream().collect(Collectors.toMap(k -> k.getLong("adjust.id"), v -> v, (v1, v2) -> v1));
            List<DynamicObject> needSaveDyns = new ArrayList<>(continueDyns.size());
            Long userId = LongUtil.toLong(RequestContext.get().getUserId());
            Date now = TimeServiceHelper.now();
            continueDyns.forEach(e -> {
                if (!continueHisKeySet.contains(e.getString("id") + e.getString("extend"))) {
                    // The original source is carried along the chain. Example: B continued from A
                    // has history (last A, source A). When C continues from B, B's row gives
                    // source A, so C gets (last B, source A). Without history the predecessor
                    // itself is the source.
                    DynamicObject lastHis = extendHisMap.get(e.getLong("extend"));
                    Long sourceAdjustId = 0L;
                    if (lastHis != null) {
                        sourceAdjustId = lastHis.getLong("sourceadjust.id");
                    } else {
                        sourceAdjustId = e.getLong("extend");
                    }
                    // A zero source, meaning no predecessor, creates no row.
                    if (sourceAdjustId != 0L) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_adjustcontinuehis");
                        dynamicObject.set("adjust", e.getLong("id"));
                        dynamicObject.set("lastadjust", e.getLong("extend"));
                        dynamicObject.set("sourceadjust", sourceAdjustId);
                        dynamicObject.set("creator", userId);
                        dynamicObject.set("createtime", now);
                        needSaveDyns.add(dynamicObject);
                    }
                }
            });
            if (needSaveDyns.size() > 0) {
                // All new rows are written in one batch save.
                SaveServiceHelper.save(needSaveDyns.toArray(new DynamicObject[needSaveDyns.size()]));
            }
        }
    }

    /**
     * 权限判断
     *
     * @param modelId
     * @param memberId
     * @param dimNum
     * @return
     */
    public static int getDimensionNoPermAndRead(Long modelId, Long memberId, String dimNum) {
        // No permission is checked before read-only, so a member with no permission is never
        // reported as read-only. Anything else is read-write.
        if (PermissionServiceImpl.getInstance(modelId).hasNoPerm(MemberReader.getDimensionIdByNum(modelId, dimNum), memberId)) {
            return PermEnum.NOPERM.getValue();
        }
        if (PermissionServiceImpl.getInstance(modelId).hasReadPerm(MemberReader.getDimensionIdByNum(modelId, dimNum), memberId)) {
            return PermEnum.READONLY.getValue();
        }
        return PermEnum.READWRITE.getValue();
    }

    /**
     * 校验执行权限，无权限时抛出异常
     *
     * @param modelId    模型id
     * @param entityNum  实体标识
     * @param permItemId 权限项id
     */
    public static void checkPermission(long modelId, String entityNum, String permItemId) {
        // Checks the current user's permission item on the bcm_model record for this model in the
        // CM app.
        int permission = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "bcm_model",
                modelId, AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), entityNum, permItemId);
        // A result of 0 means the item is not granted.
        if (permission == 0) {
            // 对BOS内置超级管理员放行
            if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("\u65e0\u6267\u884c\u64cd\u4f5c\u6743\u9650\u3002", "AbstractBcmBaseOpServicePlugin_1", "fi-bcm-opplugin", new Object[0]));
        }
    }
}
