/*
 * Static helpers for adjustment documents: they normalise debit/credit amounts on money nodes,
 * copy records, check that grouped adjustment rows balance within a configured tolerance, and fill
 * organisation and counterparty fields from member trees. The save path first expands
 * multi-currency entries into converted per-currency copies with rate-difference rows. It then
 * writes headers and entries inside one transaction callback, builds linkage for auto-created
 * adjustments and optionally syncs audited ones to multidimensional data. The only state shared
 * across calls is the static clone utility and the per-model balance dimension list held in the
 * thread cache.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustDataCheckBM;
import kd.fi.bcm.business.adjust.model.IAdjustDataModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.ThrowableHelper;

public class AdjustOperationHelper {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustOperationHelper.class);

    /**
     * Used only by the ORM branch of copyDynamicObject; one static instance serves all callers.
     */
    private static final CloneUtils ormUtils = new CloneUtils(true, true);

    /**
     * Keeps at most one of debit and credit: a non-zero debit clears credit, then a non-zero
     * credit clears debit, so when both are non-zero credit wins. A zero or null summoney is
     * derived from the direction: debit minus credit for a debit-direction account, otherwise
     * credit minus debit. Example: a credit-direction account with credit 50 gives a summoney of
     * 50 − debit.
     */
    public static void resetMoneyNode(long modelId, String accNum, CurrencyMoneyNode moneyNode, BigDecimal credit, BigDecimal debit, BigDecimal summoney) {
        moneyNode.setAccNum(accNum);
        if (isZero(debit)) {
            moneyNode.setDebit(null);
        } else {
            moneyNode.setDebit(debit);
            moneyNode.setCredit(null);
        }
        if (isZero(credit)) {
            moneyNode.setCredit(null);
        } else {
            moneyNode.setDebit(null);
            moneyNode.setCredit(credit);
        }
        if (isZero(summoney)) {
            moneyNode.setSummoney(moneyNode.isDebitDirect(modelId) ? moneyNode.getDebit().add(moneyNode.getCredit().negate()) : moneyNode.getCredit().add(moneyNode.getDebit().negate()));
        } else {
            moneyNode.setSummoney(summoney);
        }
    }

    /**
     * Null counts as zero; compareTo ignores scale, so 0.00 is zero as well.
     */
    public static boolean isZero(BigDecimal value) {
        return null == value || BigDecimal.ZERO.compareTo(value) == 0;
    }

    /**
     * The non-ORM branch builds a fresh object of the same entity type and assigns each declared
     * field the source's value. The cast means this branch requires a BasedataEntityType.
     */
    public static DynamicObject copyDynamicObject(DynamicObject entry, boolean isOrmCopy) {
        if (isOrmCopy) {
            return (DynamicObject)AdjustOperationHelper.ormUtils.clone(entry);
        }
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entry.getDynamicObjectType().getName());
        for (String field : ((BasedataEntityType)entry.getDynamicObjectType()).getFields().keySet()) {
            copy.set(field, entry.get(field));
        }
        return copy;
    }

    @Deprecated
    public static boolean checkAdjustDataBalance(long model, String balanceType, Table<String, String, List<IAdjustDataModel>> adjustDatas, long cvtbeforecurrency,
        boolean isMultipleCurrency) {
        // Balance type "2" disables the check, and null data is treated as balanced.
        if (adjustDatas == null || "2".equals(balanceType)) {
            return true;
        }
        Map<String, List<IAdjustDataModel>> balanceGroup = balanceGroupBy(balanceType, adjustDatas);
        return checkAllGroupBalance(model, balanceGroup, cvtbeforecurrency, isMultipleCurrency);
    }

    /**
     * Each table cell contributes only its first default-currency row. A cell without one makes
     * get() throw NoSuchElementException. Type "1" groups rows by group number; any other type
     * groups them by the spread entity id.
     */
    private static Map<String, List<IAdjustDataModel>> balanceGroupBy(String balanceType, Table<String, String, List<IAdjustDataModel>> adjustDatas) {
        Map<String, List<IAdjustDataModel>> group = new HashMap<>(16);
        adjustDatas.cellSet().forEach(cell -> {
            AdjustDataCheckBM defaultDataCheckBM =
                (AdjustDataCheckBM)cell.getValue().stream().filter(p -> p.isdefaultcurrency()).findFirst().get();
            String key;
            if ("1".equals(balanceType)) {
                key = defaultDataCheckBM.getGroumnum();
                if (StringUtils.isEmpty(key)) {
                    // Rows without a group number share one bucket, so they are balanced against
                    // each other.
                    key = "noGroupNum";
                }
            } else {
                // A missing or zero entity id puts the row in the shared "noOrgNum" bucket.
                if (defaultDataCheckBM.getSpreadMembEntry().get("entity") == null
                    || defaultDataCheckBM.getSpreadMembEntry().get("entity") == 0L) {
                    key = "noOrgNum";
                } else {
                    key = Long.toString(defaultDataCheckBM.getSpreadMembEntry().get("entity"));
                }
            }
            setGroupMap(key, defaultDataCheckBM, group);
        });
        return group;
    }

    private static void setGroupMap(String groumnum, AdjustDataCheckBM defaultDataCheckBM,
        Map<String, List<IAdjustDataModel>> group) {
        group.computeIfAbsent(groumnum, k -> new ArrayList<>(10)).add(defaultDataCheckBM);
    }

    /**
     * Each group must satisfy |sum of debits − sum of credits| ≤ the model's configured tolerance;
     * the first failing group returns false, and an empty map passes. Example: debits 100, credits
     * 99.5 and tolerance 0.5 give a difference of 0.5, which is not greater than the tolerance, so
     * the group passes.
     */
    private static boolean checkAllGroupBalance(long model, Map<String, List<IAdjustDataModel>> balanceGroup, long cvtbeforecurrency,
        boolean isMultipleCurrency) {
        // Native debit/credit are used only when the data is neither multi-currency nor converted
        // from another currency; otherwise the pre-conversion amounts are compared.
        boolean isSingleCurrency = !isMultipleCurrency && cvtbeforecurrency == 0L;
        BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(model);
        for (List<IAdjustDataModel> groupnum : balanceGroup.values()) {
            BigDecimal debtor = BigDecimal.ZERO;
            BigDecimal lender = BigDecimal.ZERO;
            for (IAdjustDataModel iAdjustDataModel : groupnum) {
                if (!isCalcCurrentRow(iAdjustDataModel, isMultipleCurrency)) {
                    continue;
                }
                BigDecimal debit = isSingleCurrency ? iAdjustDataModel.getDebit() : iAdjustDataModel.getCvtbeforedebit();
                BigDecimal credit = isSingleCurrency ? iAdjustDataModel.getCredit() : iAdjustDataModel.getCvtbeforecredit();
                // A row counts on one side only: a non-zero debit is added and its credit ignored;
                // the credit is used only when the debit is empty.
                if (isBigDecimalEmpty(debit)) {
                    if (isBigDecimalEmpty(credit)) {
                        continue;
                    }
                    lender = lender.add(credit);
                } else {
                    debtor = debtor.add(debit);
                }
            }
            if (debtor.subtract(lender).abs().compareTo(configBalance) > 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isBigDecimalEmpty(BigDecimal credit) {
        return credit == null || BigDecimal.ZERO.compareTo(credit) == 0;
    }

    /**
     * With a single currency every row counts; with multiple currencies only rows whose entry row
     * type is blank take part.
     */
    public static boolean isCalcCurrentRow(IAdjustDataModel iAdjustDataModel, boolean isMultipleCurrency) {
        return !isMultipleCurrency || kd.bos.dataentity.utils.StringUtils.isBlank(iAdjustDataModel.getEntryrowtype());
    }

    public static void fillAdjustDataOfOlapOrg(String modelnum, String process, DynamicObject adjustData) {
        // Whether the process is a relation process decides if the OLAP organisation is derived
        // from the merge node or taken from the entity itself.
        boolean isMerge = OrgRelaProcessMembPool.isRelaProcess(process);
        fillAdjustDataOfOlapOrg(modelnum, adjustData, isMerge);
    }

    /**
     * Records without an entity are left untouched.
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, DynamicObject adjustData, boolean isMerge) {
        Long entityId = DynUtils.getBaseId(adjustData, "entity");
        String olapOrg = null;
        if (entityId != 0L) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelnum, entityId);
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelnum, DynUtils.getBaseId(adjustData, "merge"));
            // For merge processes the value comes from the merge number and the entity's long
            // number; otherwise it is the entity's own number.
            olapOrg = isMerge ? AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(), orgNode.getLongNumber()) : orgNode.getNumber();
            // An empty result leaves olaporg unchanged; details are logged only in debug mode.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(olapOrg)) {
                if (WatchLoggerUtil.isDebug()) {
                    LOG.error("fillAdjustDataOfOlapOrg.entityId : " + entityId);
                    LOG.error("fillAdjustDataOfOlapOrg.entityNode : " + orgNode.getProperty("cslscheme.number") + orgNode.getLongNumber());
                    LOG.error("fillAdjustDataOfOlapOrg.mergeNode : " + mergeNode.getProperty("cslscheme.number") + mergeNode.getLongNumber());
                    LOG.error(ThrowableHelper.getThreadTrace());
                }
            } else {
                adjustData.set("olaporg", olapOrg);
            }
        }
    }

    /*
     * 往来组织为关联实体变量时，替换为调整单组织对应的往来组织成员
     */
    public static void transformMyCompanyVars(String modelNum, DynamicObject adjustData) {
        // A mycompany of 0 or an entity of 0 skips the replacement. The new id is the mycompany
        // member whose number equals the entity's number.
        long mycompany = adjustData.getLong("mycompany");
        if (mycompany != 0L) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, "bcm_mycompanymembertree", mycompany);
            if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                long entity = adjustData.getLong("entity");
                String number = entity != 0L ? MemberReader.findEntityMemberById(modelNum, entity).getNumber() : null;
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(number)) {
                    adjustData.set("mycompany",
                        MemberReader.findMemberByNumber(modelNum, PresetConstant.MYCOMPANY_DIM, number).getId());
                }
            }
        }
    }

    /**
     * Multi-currency expansion runs before the transaction and may replace entry lists in pair.p2,
     * so the saved entries include the generated currency rows.
     */
    public static void saveData(AdjustOperationContext _ctx, Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair) {
        dealMutiCurrencyEntries(_ctx, pair);
        PlatUtil.executeWithTX(tx -> {
            // Headers are saved before entries. The entry list's first element supplies the entity
            // type, so at least one entry must exist when headers do.
            if (!pair.p1.isEmpty()) {
                BusinessDataWriter.save(pair.p1.get(0).getDataEntityType(), pair.p1.toArray());
                List<DynamicObject> dataList = new ArrayList<>(100);
                pair.p2.forEach((k, v) -> dataList.addAll(v));
                BusinessDataWriter.save(dataList.get(0).getDataEntityType(), dataList.toArray());
                //产生联查数据
                List<Long> sourceIds =
                    pair.p1.stream().filter(e -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e.getString("linkcreatetype"))).map(e -> e.getLong("id")).collect(Collectors.toList());
                //已审核的调整单
                Set<Long> auditElimIds =
                    pair.p1.stream().filter(e -> RptAdjustStatusEnum.AUDIT.status().equals(e.getString("status"))).map(e -> e.getLong("id")).collect(Collectors.toSet());
                if (!sourceIds.isEmpty()) {
                    LinkageMappingService linkageMappingService = new LinkageMappingService(_ctx.getModelId(), _ctx.getFyId(), _ctx.getScenarioId(), _ctx.getPeriodId(), sourceIds, false);
                    LinkageDataCollector linkageDataCollector = linkageMappingService.buildAutoElimLinkage();
                    Map<Long, Long> sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
                    // A non-zero linkage id is added to the sync set when its source adjustment is
                    // not itself audited.
                    sourceId2LinkageIdMap.forEach((sourceId, linkageId) -> {
                        if (linkageId != 0L && !auditElimIds.contains(sourceId)) {
                            auditElimIds.add(linkageId);
                        }
                    });
                }
                //同步多维数据
                if (Boolean.TRUE.equals(_ctx.getUserObject("isSysToMDD", () -> Boolean.FALSE)) && !auditElimIds.isEmpty()) {
                    AdjustCheckServiceHelper.doSysToMdd(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), auditElimIds, true);
                }
            }
        });
    }

    /**
     * Only multi-currency headers whose entity is found and is not a leaf are expanded. Each of
     * their entries is kept and copied once per currency returned for the entity and business
     * type, with each copy marked non-default. Example: one entry and two currencies give three
     * rows.
     */
    private static void dealMutiCurrencyEntries(AdjustOperationContext _ctx, Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair) {
        List<DynamicObject> entries = new ArrayList<>(10);
        for (DynamicObject adjust : pair.p1) {
            if (adjust.getBoolean("multiplecurrency")) {
                IDNumberTreeNode entity = MemberReader.findEntityMemberById(_ctx.getModelId(), DynUtils.getBaseId(adjust, "entity"));
                if (entity == IDNumberTreeNode.NotFoundTreeNode || entity.isLeaf()) {
                    continue;
                }
                List<DynamicObject> adjustdatas = pair.p2.getOrDefault(adjust.getLong("id"), Collections.emptyList());
                for (DynamicObject dy : adjustdatas) {
                    // 按其他币别复制分录
                    entries.add(dy);
                    Set<Long> currencySet = AdjustConvertUtil.getMultipleCurrency(_ctx.getModelId(), entity.getId(), adjust.getString("bussnesstype"));
                    for (Long curId : currencySet) {
                        DynamicObject otherCurrDy = copyDynamicObject(dy, false);
                        otherCurrDy.set("currency", curId);
                        otherCurrDy.set("isdefaultcurrency", 0);
                        entries.add(otherCurrDy);
                    }
                }
            }
        }
        // All collected rows are converted in one batch, then regrouped by adjustment id. Each
        // group's list in pair.p2 is replaced by the output of the rate-difference service.
        if (!entries.isEmpty()) {
            AdjustConvertService adjConvertSer = new AdjustConvertService(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId());
            adjConvertSer.batchConvert(entries);
            Map<Long, List<DynamicObject>> temps = new HashMap<>(16);
            entries.stream().forEach(e -> temps.computeIfAbsent(DynUtils.getBaseId(e, "adjust"), v -> new ArrayList<>(10)).add(e));
            AdjustRateDiffCreateService createRateDiffSer = new AdjustRateDiffCreateService(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId());
            temps.keySet().iterator().forEachRemaining(e -> pair.p2.put(e, createRateDiffSer.createRateDiffSingleElim(temps.get(e), true)));
        }
    }

    /**
     * The result is cached in the thread cache under a per-model key, so repeated calls in one
     * thread query only once. Dimensions are returned only when CM048 is on and
     * closeAdjustBalanceSet is off; otherwise the list is empty.
     */
    public static List<Dimension> getUseBalanceDims(long modelId) {
        return (List<Dimension>)ThreadCache.get("balanceDims_" + modelId, () -> {
            boolean isCM048 = ConfigServiceHelper.getBoolParam(modelId, "CM048");
            if (!ConfigServiceHelper.getBoolParam(modelId, "closeAdjustBalanceSet") && isCM048) {
                QFilter qf = new QFilter("model", "=", modelId);
                // Non-system dimensions are selected, plus the change-type dimension even though
                // it is a system dimension.
                QFilter qFilter = new QFilter("issysdimension", "=", false).or("number", "=", PresetConstant.CHANGETYPE_DIM);
                qf.and(qFilter);
                return QueryServiceHelper
                    .query("bcm_dimension", "shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped", qf.toArray(), null)
                    .stream().map(dy -> new Dimension(dy)).collect(Collectors.toList());
            } else {
                return Collections.emptyList();
            }
        });
    }
}
