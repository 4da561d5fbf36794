/*
 * Converts adjustment entry amounts from the pre-conversion currency into the entry currency for
 * one fixed model, scene, year and period. batchConvert drops difference rows, groups the
 * remaining rows by adjustment and sends each group through convert. convert builds a path node
 * for each eligible entry, gets a rate from resolveConvertPathRate and rescales the amounts to
 * currency precisions. The rate is taken from a user-defined strategy, else from the conversion
 * rule, else from the account's entry rate, and it is inverted when the rate model divides. Rate
 * models are cached per organization and currency pair for the lifetime of the service.
 */
package kd.fi.bcm.business.adjust.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 调整分录折算服务
 */
public class AdjustConvertService {

    private final Pair<Long, String> modelPair;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> tarYear;
    private final Pair<Long, String> tarPeriod;
    /**
     * When true, queryRateModel logs a rate-lookup failure and returns EMPTY_RATE_MODEL instead of
     * throwing. resolveConvertPathRate then yields a rate of zero, so the converted amounts become
     * zero.
     */
    private boolean skipRateModelErr = Boolean.FALSE;
    private SchemeContext sctx;
    private List<RateCvtSetScheme> rateCvtSetSchemes;
    /**
     * Created lazily on first lookup. It is never cleared, so a service instance serves cached
     * rates for its whole life.
     */
    private Map<String, RateModel> tempRateModelPool;
    /**
     * Built by createSeqGroup from the user-defined list for the target year, scene and period,
     * and passed unchanged to ConvertServiceHelper for each entry.
     */
    private Map<Integer, List<DynamicObject>> userDefindedList;

    private WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());

    /**
     * The model number is resolved first because the period, scene and year lookups all take it.
     * initData runs last because it reads tarYear, scene and tarPeriod.
     */
    public AdjustConvertService(Long modelId, Long scene, Long tarYear, Long tarPeriod) {
        modelPair = Pair.onePair(modelId, MemberReader.findModelNumberById(modelId));
        this.tarPeriod = Pair.onePair(tarPeriod, MemberReader.findPeriodMemberById(modelPair.p2, tarPeriod).getNumber());
        this.scene = Pair.onePair(scene, MemberReader.findScenaMemberById(modelPair.p2, scene).getNumber());
        this.tarYear = Pair.onePair(tarYear, MemberReader.findFyMemberById(modelPair.p2, tarYear).getNumber());
        initData();
    }

    private void initData() {
        rateCvtSetSchemes = AdjustConvertUtil.queryRateCvtSetSchemes(getModelId(), 0);
        sctx = new SchemeContext(getModelId());
        userDefindedList = AdjustConvertUtil.createSeqGroup(AdjustConvertUtil.getUserDefindedList(getModelId(), tarYear.p1, scene.p1, tarPeriod.p1));
    }

    /**
     * 设置是否忽略汇率体系异常
     */
    public void setSkipRateModelErr(boolean skipRateModelErr) {
        this.skipRateModelErr = skipRateModelErr;
    }

    /**
     * Rewrites the caller's list in place. Difference rows are removed and never returned. Order
     * is kept within one adjustment, but groupingBy collects into a HashMap, so the order of the
     * adjustment groups in the result is not the input order.
     */
    public void batchConvert(List<DynamicObject> newEntries) {
        Map<Long, List<DynamicObject>> groupByElims = newEntries.stream()
                .filter(p -> !AdjustConvertUtil.getDiffTest().test(p.getInt("entryrowtype")))
                .collect(Collectors.groupingBy(p -> p.getLong("adjust.id")));
        newEntries.clear();
        groupByElims.forEach((id, entries) -> newEntries.addAll(convert(entries)));
        groupByElims.clear();
    }

    /**
     * Entries that fail checkConvertAvailable are added to the result untouched. One path node is
     * reused for all entries, which works because every eligible entry overwrites the same set of
     * dimensions. The starting precision of 2 is always replaced before it is used.
     */
    private List<DynamicObject> convert(List<DynamicObject> entries) {
        List<DynamicObject> result = new ArrayList<>(entries.size());
        DynamicObject entry = null;
        BigDecimal rateValue = null;
        AdjustConvertPathNode convertPath = new AdjustConvertPathNode();
        int prec = 2;
        for (int i = 0; i < entries.size(); i++) {
            entry = entries.get(i);
            if (checkConvertAvailable(entry)) {
                convertPath.setCvtOrg(DynUtils.getBaseId(entry, "entity"));
                convertPath.setSrcCurrency(DynUtils.getBaseId(entry, "adjust.cvtbeforecurrency"));
                convertPath.setTarCurrency(DynUtils.getBaseId(entry, "currency"));
                for (Dimension dim : sctx.getDimensions()) {
                    convertPath.setDimComb(dim.getNumber(), DynUtils.getBaseId(entry, dim.getFieldmapped()));
                }
                rateValue = resolveConvertPathRate(convertPath);
                String accountNum = convertPath.queryDimMemNode(getModelId(), "Account").getNumber();
                // Source amounts are rounded to the scale of the source currency for this account.
                // For example, a debit of 100.005 at scale 2 becomes 100.01.
                prec = CurrencyScaleHandler.getNewCurrencyScale(getModelId(), scene.p2, MemberReader.findCurrencyMemberById(sctx.getModelNumber(), convertPath.getSrcCurrency()).getNumber(), accountNum);
                BigDecimal beforeDebit = entry.getBigDecimal("cvtbeforedebit").setScale(prec, java.math.BigDecimal.ROUND_HALF_UP);
                BigDecimal beforeCredit = entry.getBigDecimal("cvtbeforecredit").setScale(prec, java.math.BigDecimal.ROUND_HALF_UP);
                BigDecimal summoney = entry.getBigDecimal("cvtbeforesummoney").setScale(prec, java.math.BigDecimal.ROUND_HALF_UP);
                entry.set("rate", rateValue);
                entry.set("cvtbeforedebit", beforeDebit);
                entry.set("cvtbeforecredit", beforeCredit);
                entry.set("cvtbeforesummoney", summoney);
                // The target scale comes from the Currency dimension member in dimComb, not from
                // the tarCurrency field. For example, 100.01 × 0.5 = 50.005 rounds HALF_UP to
                // 50.01 at scale 2.
                prec = CurrencyScaleHandler.getNewCurrencyScale(getModelId(), scene.p2, convertPath.queryDimMemNode(getModelId(), "Currency").getNumber(), accountNum);
                entry.set("debit", beforeDebit.multiply(rateValue).setScale(prec, java.math.BigDecimal.ROUND_HALF_UP));
                entry.set("credit", beforeCredit.multiply(rateValue).setScale(prec, java.math.BigDecimal.ROUND_HALF_UP));
                entry.set("summoney", summoney.multiply(rateValue).setScale(prec, java.math.BigDecimal.ROUND_HALF_UP));
            }
            result.add(entry);
        }
        return result;
    }

    /**
     * The path is validated first and the account must define an entry rate. Any failure,
     * including a rate-lookup exception, is logged and rethrown as a KDBizException that carries
     * the path text and the original message.
     */
    public BigDecimal resolveConvertPathRate(AdjustConvertPathNode convertPath) {
        try {
            checkConvertPathNotNull(convertPath);
            IDNumberTreeNode accNode = convertPath.queryDimMemNode(getModelId(), "Account");
            if (StringUtils.isEmpty((CharSequence) accNode.getProperty("entryrate"))) {
                throw new KDBizException(ResManager.loadKDString("科目维度成员不存在或者未定义分录用汇率。", "AdjustConvertService_4", "fi-bcm-business"));
            }
            BigDecimal resultRate = BigDecimal.ONE;
            IDNumberTreeNode srcCurrNode = MemberReader.findCurrencyMemberById(sctx.getModelNumber(), convertPath.getSrcCurrency());
            IDNumberTreeNode tarCurrNode = MemberReader.findCurrencyMemberById(sctx.getModelNumber(), convertPath.getTarCurrency());
            // Currencies are compared by number. Equal numbers return 1 without querying a rate
            // model.
            if (srcCurrNode.getNumber().equals(tarCurrNode.getNumber())) {
                return resultRate;
            }
            RateModel rateModel = queryRateModel(convertPath.getCvtOrg(),
                    srcCurrNode.getNumber(),
                    tarCurrNode.getNumber());
            // An empty model only appears when skipRateModelErr is set.
            if (RateModel.EMPTY_RATE_MODEL.equals(rateModel)) {
                return BigDecimal.ZERO;
            }
            // The account's entry rate is read up front because it is the fallback whenever the
            // strategy or the rule yields null.
            BigDecimal accRateValue = rateModel.getRateByNumber(AdjustConvertUtil.getRateNumberByEnumValue((String) accNode.getProperty("entryrate")));
            // There are three outcomes. An empty result means the conversion rule is used, driven
            // by the account's exchange property and the change type's change way. "hasCvtNumber"
            // keeps the rate at 1. Any other value names a rate to read from the model.
            String rateAnnexedNumber = getUserDefindedRateNumber(convertPath,
                    Pair.onePair(srcCurrNode.getId(), srcCurrNode.getNumber()),
                    Pair.onePair(tarCurrNode.getId(), tarCurrNode.getNumber()));
            // 是否命中了交易折算直接规则
            if (StringUtil.isEmpty(rateAnnexedNumber)) {
                IDNumberTreeNode changeNode = convertPath.queryDimMemNode(getModelId(), "ChangeType");
                resultRate = ConvertUtil.getRate(null, rateModel, accNode.getNumber(),
                        changeNode.getNumber(),
                        MapInitHelper.ofMap(
                                "Account", MapInitHelper.ofMap(accNode.getNumber(),
                                        ExchangeEnum.getExchangeEnumByIndex((String) accNode.getProperty("exchange"))),
                                "ChangeType", MapInitHelper.ofMap(
                                        changeNode.getNumber(),
                                        ChangewayEnum.getChangewayEnumByIndexkdec((String) changeNode.getProperty("changeway"))
                                )));
            } else if (!"hasCvtNumber".equals(rateAnnexedNumber)) {
                // 命中指定折算策略值
                resultRate = rateModel.getRateByNumber(rateAnnexedNumber);
            }
            // This is reached when the rule or the named rate returns null.
            if (resultRate == null) {
                // 兜底汇率取分录用汇率
                resultRate = accRateValue;
            }
            // A model that does not multiply stores the reciprocal, so the rate is inverted to 16
            // decimals. For example, 8 becomes 0.1250000000000000. A zero rate makes the division
            // throw, and the catch below wraps that error.
            return rateModel.isMultiply() ? resultRate : BigDecimal.ONE.divide(resultRate, 16, java.math.BigDecimal.ROUND_HALF_UP);
        } catch (Throwable t) {
            log.error(t);
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s折算失败,失败原因为：%2$s", "AdjustConvertService_5", "fi-bcm-business"), convertPath.getShowMsg(getModelId()), t.getMessage()));
        }
    }

    /**
     * Checks every field before throwing so that one message lists all missing parts. The set
     * avoids duplicate labels, but their order in the message is not fixed.
     */
    private void checkConvertPathNotNull(AdjustConvertPathNode convertPath) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        Set<String> emptyFieldSet = new HashSet<>(5);
        if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findCurrencyMemberById(modelNum, convertPath.getSrcCurrency())) {
            emptyFieldSet.add(ResManager.loadKDString("源币别", "AdjustConvertService_7", "fi-bcm-business"));
        }
        if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findCurrencyMemberById(modelNum, convertPath.getTarCurrency())) {
            emptyFieldSet.add(ResManager.loadKDString("目标币别", "AdjustConvertService_8", "fi-bcm-business"));
        }
        if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findEntityMemberById(modelNum, convertPath.getCvtOrg())) {
            emptyFieldSet.add(ResManager.loadKDString("组织", "AdjustConvertService_9", "fi-bcm-business"));
        }
        if (IDNumberTreeNode.NotFoundTreeNode == convertPath.queryDimMemNode(getModelId(), "Account")) {
            emptyFieldSet.add(ResManager.loadKDString("科目", "AdjustConvertService_10", "fi-bcm-business"));
        }
        if (IDNumberTreeNode.NotFoundTreeNode == convertPath.queryDimMemNode(getModelId(), "ChangeType")) {
            emptyFieldSet.add(ResManager.loadKDString("变动类型", "AdjustConvertService_11", "fi-bcm-business"));
        }
        if (!emptyFieldSet.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "AdjustConvertService_12", "fi-bcm-business"), emptyFieldSet));
        }
    }

    /**
     * The scope has one member number per scheme dimension, plus the target Year and Period. The
     * currency path is a two-element list, source first and then target. The result is empty when
     * no user-defined strategy applies.
     */
    private String getUserDefindedRateNumber(AdjustConvertPathNode convertPath, Pair<Long, String> srcCur, Pair<Long, String> tarCur) {
        Map<String, String[]> scopeMap = sctx.getDimensions()
                .stream()
                .collect(
                        Collectors.toMap(
                                Dimension::getNumber,
                                p -> new String[]{convertPath.queryDimMemNode(getModelId(), p.getNumber()).getNumber()}));
        scopeMap.put("Year", new String[]{tarYear.p2});
        scopeMap.put("Period", new String[]{tarPeriod.p2});
        PairList<Long, String> path = new PairList<>();
        path.addPair(srcCur.p1, srcCur.p2);
        path.addPair(tarCur.p1, tarCur.p2);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(sctx.getModelNumber(), convertPath.getCvtOrg());
        return ConvertServiceHelper.getUserDefindedRateNumber(path.toList(),
                modelPair,
                Pair.onePair(orgNode.getId(), orgNode.getNumber()),
                tarYear,
                tarPeriod,
                scene,
                scopeMap,
                userDefindedList);
    }

    /**
     * An entry converts only if it is not a difference row and has both currencies. It must also
     * either be a shared-source entry with no rate whose currency is outside the multi-currency
     * set, or match no rate-conversion scheme for its dimension combination.
     */
    private boolean checkConvertAvailable(DynamicObject entry) {
        if (AdjustConvertUtil.getDiffTest().test(entry.getInt("entryrowtype"))) {
            return false;
        }
        Long srcCurrid = AdjustmentServiceHelper.transformDimid(entry, "adjust.cvtbeforecurrency");
        Long tarCurrid = AdjustmentServiceHelper.transformDimid(entry, "currency");
        // A null or 0 id both mean that the currency is not set.
        if (srcCurrid == null || srcCurrid == 0L || tarCurrid == null || tarCurrid == 0L) {
            return false;
        }
        // 分摊来源、汇率为空且币别不在多币别范围内的分录
        boolean checkRtn = ElimRptAdjSourceTypeEnum.SHARE.getValue() == entry.getInt("adjust.sourcetype")
                && AdjustConvertUtil.isBigDecimalEmpty(entry.getBigDecimal("rate"))
                && !AdjustConvertUtil.getMultipleCurrency(modelPair.p1, AdjustmentServiceHelper.transformDimid(entry, "adjust.entity"), entry.getString("adjust.bussnesstype")).contains(AdjustmentServiceHelper.transformDimid(entry, "currency"));
        return checkRtn || AdjustmentServiceHelper.searchSchemeByDimComb(getCombKey(entry), rateCvtSetSchemes, false) == null;
    }

    /**
     * Maps each dimension number to the member number in the entry, resolved through the
     * dimension's member model. This is the key that searchSchemeByDimComb matches against the
     * schemes.
     */
    private Map<String, String> getCombKey(DynamicObject entry) {
        return sctx.getDimensions()
                .stream()
                .collect(
                        Collectors.toMap(
                                Dimension::getNumber,
                                p -> MemberReader.findMemberById(getModelId(), p.getMembermodel(), AdjustmentServiceHelper.transformDimid(entry, p.getFieldmapped())).getNumber()));
    }

    /**
     * The cache key is a plain concatenation: org 101 with CNY→USD gives "101CNYUSD".
     */
    private RateModel queryRateModel(long orgId, String srcCurrencyNum, String cvtCurrencyNum) {
        if (tempRateModelPool == null) {
            tempRateModelPool = new HashMap<>(20);
        }
        // If the query throws, computeIfAbsent stores nothing and the next call retries.
        // EMPTY_RATE_MODEL is stored, though, so once a pair has failed under skipRateModelErr it
        // stays empty for later entries.
        return tempRateModelPool.computeIfAbsent(orgId + srcCurrencyNum + cvtCurrencyNum, key -> {
            try {
                return ExchangeQueryService.queryExchange(
                        getModelId(),
                        scene.p1,
                        tarYear.p1,
                        tarPeriod.p1,
                        orgId,
                        srcCurrencyNum,
                        cvtCurrencyNum);
            } catch (CvtExchangeException cvtExchangeException) {
                if (skipRateModelErr) {
                    log.error(cvtExchangeException);
                    return RateModel.EMPTY_RATE_MODEL;
                }
                throw cvtExchangeException;
            }
        });
    }

    private Long getModelId() {
        return modelPair.p1;
    }
}
