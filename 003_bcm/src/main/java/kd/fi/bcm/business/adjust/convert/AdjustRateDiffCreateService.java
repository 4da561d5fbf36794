/*
 * Builds exchange-rate difference rows for converted adjustment entries, which are entries
 * carrying both pre-conversion amounts and the rate used. Each entry gets an account rate from the
 * exchange query service, and the difference between that rate and the entry's own rate is applied
 * to its pre-conversion debit and credit. Those differences are summed per dimension combination
 * and per currency into a debit/credit table. The table is then turned into new rate-difference
 * rows, copied from a default-currency source entry of the same combination. The constructor loads
 * the model context, rate conversion schemes and the exchange change type that later calls depend
 * on.
 */
package kd.fi.bcm.business.adjust.convert;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 调整分录汇率差生成服务
 **/
public class AdjustRateDiffCreateService {
    /**
     * Formula text kept in each difference row; the placeholders are the amount label, the
     * pre-conversion amount, the account rate, the entry's own rate and the change-type sign, e.g.
     * (CVT_BEFORE_CREDIT(100)*(ACC_RATE(7)-REALITY_RATE(6.9))*CT_AGGOPRT(1)).
     */
    private static final String RATE_SUB_FORMUAL = "(%1$s(%2$s)*(ACC_RATE(%3$s)-REALITY_RATE(%4$s))*CT_AGGOPRT(%5$s))";
    /**
     * Counter shared by every call on this instance, so dseq and showseq suffixes keep growing
     * across groups and calls.
     */
    private AtomicInteger seq = new AtomicInteger(0);
    /**
     * 模型id
     */
    private final Long modelId;
    /**
     * 调整场景
     */
    private final Long scene;
    /**
     * 年成员
     */
    private final Long tarYear;
    /**
     * 期间成员
     */
    private final Long tarPeriod;

    /**
     * 汇率差的变动类型
     */
    private final DynamicObject changeType;

    /**
     * Supplies the model number and the dimension list used to build combination keys.
     */
    private final SchemeContext sctx;

    /**
     * Schemes fetched with flag 1; an entry whose dimension combination matches one of them gets
     * no rate difference.
     */
    private final List<RateCvtSetScheme> rateCvtRiffSchemes;

    /**
     * The change type is cached per thread and model, so repeated construction in one thread
     * reuses one query; it may be null, which is only rejected when differences are actually
     * generated.
     */
    public AdjustRateDiffCreateService(Long modelId, Long scene, Long tarYear, Long tarPeriod) {
        this.modelId = modelId;
        this.tarPeriod = tarPeriod;
        this.scene = scene;
        this.tarYear = tarYear;
        this.sctx = new SchemeContext(modelId);
        this.rateCvtRiffSchemes = AdjustConvertUtil.queryRateCvtSetSchemes(getModelId(), 1);
        this.changeType = ThreadCache.get("cvtChangeTypeAdj" + modelId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("isexchange", "=", "1"));
            return BusinessDataServiceHelper.loadSingle("bcm_changetypemembertree", "id", new QFilter[]{filter});
        });
    }

    /**
     * Returns the input unchanged when empty, otherwise the kept rows followed, group by group, by
     * their generated difference rows, with sequence numbers reset at the end.
     */
    public List<DynamicObject> createRateDiffSingleElim(List<DynamicObject> convertDatas, boolean isMutiCurrency) {
        if (convertDatas.isEmpty()) {
            return convertDatas;
        }
        // Only the first entry's source currency is checked; it decides whether the whole batch is
        // skipped.
        IDNumberTreeNode srcCur = MemberReader.findMemberById(modelId, "bcm_currencymembertree", DynUtils.getBaseId(convertDatas.get(0), "adjust.cvtbeforecurrency"));
        if (!isMutiCurrency && srcCur == IDNumberTreeNode.NotFoundTreeNode) {// 非多币种且原币不存在
            return new ArrayList<>(convertDatas);
        }
        // Checked after the early exits so batches that produce no differences do not fail on a
        // missing change type.
        if (changeType == null) {
            throw new KDBizException(ResManager.loadKDString("没有找到用于生成汇率差的变动类型，请联系管理员在维度管理-变动类型中处理。",
                    "AdjustRateDiffCreateService_0", "fi-bcm-business"));
        }

        List<DynamicObject> rateDiffs = new ArrayList<>(10);
        // Rows whose row type passes the diff test are dropped before grouping, and therefore also
        // left out of the result; the key joins groupnum with true/false for a linked entry
        // source, so the same group number is split into linked and unlinked parts.
        Map<String, List<DynamicObject>> groupBy = convertDatas.stream().filter(p -> !(AdjustConvertUtil.getDiffTest().test(p.getInt("entryrowtype"))))
                .collect(Collectors.groupingBy(p -> p.getString("groupnum") + EntrySourceEnum.getLinkList().contains(p.getInt("entrysource"))));
        // Each group's own rows are added before its differences so they stay adjacent.
        groupBy.forEach((sign, groupList) -> {
            rateDiffs.addAll(groupList);
            rateDiffs.addAll(createRateDiffGroupBy(groupList));
        });

        AdjustConvertUtil.resetSeq(rateDiffs, Boolean.FALSE);
        return rateDiffs;
    }

    /**
     * One pass per group: the table gives the summed differences per side and combination, and
     * tempMap gives the entry to copy from for each combination.
     */
    private List<DynamicObject> createRateDiffGroupBy(List<DynamicObject> convertDatas) {
        Map<String, DynamicObject> tempMap = new HashMap<>(10);
        Table<String, String, Map<String, Pair<BigDecimal, String>>> result = groupByCombKey2dc(convertDatas, tempMap);
        List<DynamicObject> rateDiffs = new ArrayList<>(10);
        for (Table.Cell<String, String, Map<String, Pair<BigDecimal, String>>> cell : result.cellSet()) {
            // Null when the cell holds no amount that passes the creation test, in which case no
            // row is built.
            Pair<Pair<BigDecimal, String>, Map<String, Pair<BigDecimal, String>>> integrationData = integrationData(cell);
            if (integrationData != null) {
                // The column key is the combination key, so the copy source is the last
                // default-currency entry recorded for it.
                DynamicObject srcEntry = tempMap.get(cell.getColumnKey());
                // Tells the copy helper whether the source came from the database.
                boolean isOrmCopy = srcEntry.getDataEntityState() != null && srcEntry.getDataEntityState().getFromDatabase();
                DynamicObject mainEntry = AdjustOperationHelper.copyDynamicObject(srcEntry, isOrmCopy);//借贷方一样
                // Linked entries extend their own dseq; others get a fixed large prefix plus the
                // counter, and showseq consumes a second counter value, so the two suffixes
                // differ.
                if (EntrySourceEnum.getLinkList().contains(mainEntry.getInt("entrysource"))) {
                    mainEntry.set("dseq", mainEntry.getString("dseq") + "-" + seq.incrementAndGet());
                } else {
                    mainEntry.set("dseq", "100000000000" + seq.incrementAndGet());
                    mainEntry.set("showseq", 10000 + seq.incrementAndGet());
                }
                // All amounts and the rate are cleared so that only the difference computed below
                // remains on the copy.
                mainEntry.set("calculatecontent", null);
                mainEntry.set("changeType", changeType);//变动类型
                mainEntry.set("credit", null);
                mainEntry.set("debit", null);
                mainEntry.set("summoney", null);
                mainEntry.set("cvtbeforesummoney", null);
                mainEntry.set("cvtbeforecredit", null);
                mainEntry.set("cvtbeforedebit", null);
                mainEntry.set("rate", null);
                mainEntry.set("isdefaultcurrency", "1");
                mainEntry.set("description", ResManager.loadKDString("汇率差", "AdjustRateDiffCreateService_5", "fi-bcm-business"));
                mainEntry.set("entryrowtype", AdjustEntryRowTypeEnum.RATE_DIFF.getValue());
                StringJoiner sj = new StringJoiner("\n ");
                // The row key is "debit" or "credit", so the rounded difference lands on the side
                // chosen by the account direction.
                if (integrationData.p1 != null) {
                    Pair<BigDecimal, String> money2formula = dealScale(integrationData.p1, DynUtils.getBaseId(mainEntry, "currency"), DynUtils.getBaseId(mainEntry, "account"));
                    mainEntry.set("summoney", money2formula.p1);
                    mainEntry.set(cell.getRowKey(), money2formula.p1);
                    sj.add("mainCurr:" + money2formula.p2);
                }
                rateDiffs.add(mainEntry);
                // Each foreign currency row is copied from the main row after its amounts are set,
                // then its own currency and amount overwrite them; empty and "0" currency keys are
                // skipped.
                if (integrationData.p2 != null) {
                    sj.add(" otherCurr:");
                    integrationData.p2.forEach((curr, value) -> {
                        if (StringUtils.isNotEmpty(curr) && !"0".equals(curr)) {
                            DynamicObject otherEntry = AdjustOperationHelper.copyDynamicObject(mainEntry, isOrmCopy);
                            otherEntry.set("currency", BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(curr), "bcm_currencymembertree"));
                            otherEntry.set("credit", null);
                            otherEntry.set("debit", null);
                            Pair<BigDecimal, String> money2formula1 = dealScale(value, DynUtils.getBaseId(otherEntry, "currency"), DynUtils.getBaseId(otherEntry, "account"));
                            otherEntry.set("summoney", money2formula1.p1);
                            otherEntry.set(cell.getRowKey(), money2formula1.p1);
                            otherEntry.set("calculatecontent", money2formula1.p2);
                            otherEntry.set("isdefaultcurrency", "0");
                            sj.add(money2formula1.p2);
                            rateDiffs.add(otherEntry);
                        }
                    });
                }
                // Written last so the main row's text gathers its own formula and those of every
                // other-currency row.
                mainEntry.set("calculatecontent", sj.toString());
            }
        }
        return rateDiffs;
    }

    /**
     * Rounds half-up to the precision configured for this scene, currency and account, e.g.
     * 12.3456 at precision 2 gives 12.35 and text "ROUND(f,2)=12.35;".
     */
    private Pair<BigDecimal, String> dealScale(Pair<BigDecimal, String> money2formula, Long currencyId, Long accountId) {
        int prec = CurrencyScaleHandler.getNewCurrencyScale(modelId,
                MemberReader.findScenaMemberById(sctx.getModelNumber(), scene).getNumber(),
                MemberReader.findCurrencyMemberById(sctx.getModelNumber(), currencyId).getNumber(),
                MemberReader.findMemberById(modelId, "bcm_accountmembertree", accountId).getNumber());
        BigDecimal money = money2formula.p1.setScale(prec, BigDecimal.ROUND_HALF_UP);
        return Pair.onePair(money, "ROUND(" + money2formula.p2 + "," + prec + ")=" + money.stripTrailingZeros().toPlainString() + ";");
    }


    /**
     * Splits one table cell into the default-currency amount and a map of the other currencies'
     * amounts.
     */
    private Pair<Pair<BigDecimal, String>, Map<String, Pair<BigDecimal, String>>> integrationData(Table.Cell<String, String, Map<String, Pair<BigDecimal, String>>> cell) {
        // Only currencies whose summed amount passes the creation test are kept.
        Map<String, Pair<BigDecimal, String>> otherCurrValue = cell.getValue().keySet().stream().filter(p -> AdjustConvertUtil.getDiffCreateTest().test(cell.getValue().get(p).p1))
                .collect(Collectors.toMap(p -> p, p -> cell.getValue().get(p)));//原币以外的分录
        Pair<BigDecimal, String> mainValue = otherCurrValue.remove("isdefaultcurrency");
        // Returns null when nothing survives, so the caller skips the cell.
        if (mainValue == null && otherCurrValue.isEmpty()) {//原币使用父层级数据,或为空
            return null;
        }

        return Pair.onePair(mainValue, otherCurrValue);
    }

    /**
     * Fills a table keyed by side ("debit" or "credit") and combination key, whose values map a
     * currency key to the summed amount and formula; tempMap receives default-currency entries per
     * combination.
     */
    private Table<String, String, Map<String, Pair<BigDecimal, String>>> groupByCombKey2dc(List<DynamicObject> convertDatas, Map<String, DynamicObject> tempMap) {
        RateModel rateModel = null;
        BigDecimal aggOprt;
        Table<String, String, Map<String, Pair<BigDecimal, String>>> result = HashBasedTable.create();
        Map<String, String> dimMap = new HashMap<>(16);
        // Re-read for each entry; it chooses both the tempMap recording and the currency key
        // "isdefaultcurrency" versus the target currency id.
        boolean isdefaultcurrency = true;
        for (DynamicObject convertData : convertDatas) {
            StringBuilder creditBuilder = new StringBuilder();
            StringBuilder debitBuilder = new StringBuilder();
            // Reused map, cleared so values from the previous entry cannot leak into this key.
            dimMap.clear();
            Long tarCurrId = AdjustmentServiceHelper.transformDimid(convertData, "currency");
            String srcCurr = MemberReader.findCurrencyMemberById(sctx.getModelNumber(), AdjustmentServiceHelper.transformDimid(convertData, "adjust.cvtbeforecurrency")).getNumber();
            String tarCurr = MemberReader.findCurrencyMemberById(sctx.getModelNumber(), tarCurrId).getNumber();

            sctx.getDimensions().forEach(p -> dimMap.put(p.getNumber(), MemberReader.findMemberById(getModelId(), p.getEntity(), AdjustmentServiceHelper.transformDimid(convertData, p.getFieldmapped())).getNumber()));
            // Every dimension must resolve to a member, otherwise the entry is rejected with its
            // dimension combination in the message.
            if (!(dimMap.size() == sctx.getDimensions().size()) || dimMap.containsValue(IDNumberTreeNode.NotFoundTreeNode.getNumber())) {
                //防误报，一般情况不存在
                throw new KDBizException(ResManager.loadKDString(String.format("存在维度成员不完整的数据,请检查，维度组合为：%s", dimMap.toString()), "AdjustRateDiffCreateService_4", "fi-bcm-business"));
            }
            isdefaultcurrency = convertData.getBoolean("isdefaultcurrency");
            // Change type and currency are removed so rows differing only in these fall under one
            // combination key.
            dimMap.remove("ChangeType");
            dimMap.remove("Currency");
            String combKey = String.join("_", dimMap.values());

            // Later default-currency entries with the same key replace earlier ones in tempMap.
            if (isdefaultcurrency) {
                tempMap.put(combKey, convertData);
            }
            // Only entries with no matching scheme and differing source and target currencies
            // produce a difference.
            if (AdjustmentServiceHelper.searchSchemeByDimComb(dimMap, rateCvtRiffSchemes, false) == null && !StringUtils.equals(srcCurr, tarCurr)) {
                //存在子层级折算方案的分录合计无需生成汇率差
                //列转行，且成对
                rateModel = queryRateModel(AdjustmentServiceHelper.transformDimid(convertData, "entity"), srcCurr, tarCurr);
                // The account's entry-rate property chooses which rate of the model is used.
                BigDecimal accRateValue = rateModel.getRateByNumber(queryAccRateNumber(AdjustmentServiceHelper.transformDimid(convertData, "account")));
                // A zero rate is left as zero, which avoids dividing by zero; for divide-style
                // models the rate is inverted to 16 places, e.g. 8 becomes 0.125.
                if (BigDecimal.ZERO.compareTo(accRateValue) != 0) {
                    accRateValue = rateModel.isMultiply() ? accRateValue : BigDecimal.ONE.divide(accRateValue, 16, BigDecimal.ROUND_HALF_UP);
                }
                BigDecimal rateAnnexed = convertData.getBigDecimal("rate");
                // e.g. account rate 7 and entry rate 6.9 give 0.1; 100 of pre-conversion credit
                // then gives a credit difference of 10 with sign +1.
                BigDecimal rateSubtract = accRateValue.subtract(rateAnnexed);
                // Gives -1 for a subtracting change type and 1 otherwise, flipping the difference
                // sign.
                aggOprt = queryChangeTypeAgg(AdjustmentServiceHelper.transformDimid(convertData, "changetype"));

                BigDecimal cvtbeforedebit = convertData.getBigDecimal("cvtbeforedebit");
                BigDecimal cvtbeforecredit = convertData.getBigDecimal("cvtbeforecredit");
                BigDecimal creditValue;
                // Null or zero amounts add 0 and the literal "0" to the formula.
                if (cvtbeforecredit != null && cvtbeforecredit.compareTo(BigDecimal.ZERO) != 0) {
                    creditValue = cvtbeforecredit.multiply(rateSubtract).multiply(aggOprt);
                    // (cvt_befor_credit(非零) *(acc_rate(acc_rate)-reality_rate(reality_rate))) *CT_AGGOPRT(变动类型的汇兑损益函数运算方式)
                    creditBuilder.append(String.format(RATE_SUB_FORMUAL, "CVT_BEFORE_CREDIT", cvtbeforecredit.stripTrailingZeros().toPlainString(),
                            accRateValue.stripTrailingZeros().toPlainString(), rateAnnexed.stripTrailingZeros().toPlainString(), aggOprt.stripTrailingZeros().toPlainString()));
                } else {
                    creditValue = BigDecimal.ZERO;
                    creditBuilder.append("0");
                }

                BigDecimal debitValue;
                if (cvtbeforedebit != null && cvtbeforedebit.compareTo(BigDecimal.ZERO) != 0) {
                    debitValue = cvtbeforedebit.multiply(rateSubtract).multiply(aggOprt);
                    // (cvt_befor_debit(非零) *(acc_rate(acc_rate)-reality_rate(reality_rate))) *CT_AGGOPRT(变动类型的汇兑损益函数运算方式)
                    debitBuilder.append(String.format(RATE_SUB_FORMUAL, "CVT_BEFORE_DEBIT", cvtbeforedebit.stripTrailingZeros().toPlainString(),
                            accRateValue.stripTrailingZeros().toPlainString(), rateAnnexed.stripTrailingZeros().toPlainString(), aggOprt.stripTrailingZeros().toPlainString()));
                } else {
                    debitValue = BigDecimal.ZERO;
                    debitBuilder.append("0");
                }
                IDNumberTreeNode accNode = MemberReader.findMemberById(getModelId(), "bcm_accountmembertree", AdjustmentServiceHelper.transformDimid(convertData, "account"));
                // Accounts with the borrow-plus, loan-minus direction post debit minus credit on
                // the debit side; all others post credit minus debit on the credit side, e.g.
                // debit difference 4 and credit difference 10 give -6 on the debit side.
                if (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(accNode.getProperty("drcrdirect"))) {
                    Pair<BigDecimal, String> pair = Pair.onePair(debitValue.add(creditValue.negate()), debitBuilder.append("-").append(creditBuilder).toString());
                    addValueMap(result, "debit", combKey, pair, isdefaultcurrency ? "isdefaultcurrency" : Long.toString(tarCurrId));
                } else {
                    Pair<BigDecimal, String> pair = Pair.onePair(creditValue.add(debitValue.negate()), creditBuilder.append("-").append(debitBuilder).toString());
                    addValueMap(result, "credit", combKey, pair, isdefaultcurrency ? "isdefaultcurrency" : Long.toString(tarCurrId));
                }
            }
        }
        //result 借贷方，汇率差
        return result;
    }

    /**
     * Accumulates into the cell and currency key, adding amounts and joining formulas with "+",
     * e.g. 10 then -3 gives 7 with "f1+f2".
     */
    private void addValueMap(Table<String, String, Map<String, Pair<BigDecimal, String>>> result, String dc, String combKey, Pair<BigDecimal, String> value, String currencyNum) {
        // Null or zero amounts are ignored, so a cell exists only if at least one nonzero
        // difference reached it.
        if (value != null && BigDecimal.ZERO.compareTo(value.p1) != 0) {
            if (!result.contains(dc, combKey)) {
                result.put(dc, combKey, new HashMap<>());
            }
            Map<String, Pair<BigDecimal, String>> currMap = result.get(dc, combKey);
            Pair<BigDecimal, String> bigDecimalStringPair = currMap.get(currencyNum);
            if (bigDecimalStringPair == null) {
                currMap.put(currencyNum, value);
            } else {
                currMap.put(currencyNum, Pair.onePair(bigDecimalStringPair.p1.add(value.p1), bigDecimalStringPair.p2 + "+" + value.p2));
            }
            result.put(dc, combKey, currMap);
        }

    }

    /**
     * Cached per thread by account id; an unknown account raises an error instead of returning a
     * rate number.
     */
    private String queryAccRateNumber(long accId) {
        return ThreadCache.get(accId + "entryrate", () -> {
            IDNumberTreeNode dimNode = MemberReader.findMemberById(getModelId(), "bcm_accountmembertree", accId);
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimNode)) {
                throw new KDBizException(String.format(ResManager.loadKDString("科目id不存在：%d", "AdjustRateDiffCreateService_2", "fi-bcm-business"), accId));
            }
            return AdjustConvertUtil.getRateNumberByEnumValue((String) dimNode.getProperty("entryrate"));
        });
    }

    /**
     * Cached per thread by change type id; an unknown id raises an error.
     */
    private BigDecimal queryChangeTypeAgg(long ctId) {
        return ThreadCache.get(ctId + "ChangeTypeAgg", () -> {
            IDNumberTreeNode dimNode = MemberReader.findMemberById(getModelId(), "bcm_changetypemembertree", ctId);
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimNode)) {
                throw new KDBizException(String.format(ResManager.loadKDString("变动类型id不存在：%d", "AdjustRateDiffCreateService_3", "fi-bcm-business"), ctId));
            }
            AggOprtEnum aggoprt = AggOprtEnum.getAggOprtEnumByname(dimNode.getAggOprt());
            if (aggoprt == AggOprtEnum.SUBSTRACT) {
                return BigDecimal.ONE.negate();
            }
            return BigDecimal.ONE;
        });
    }

    /**
     * Cached per thread by the organisation id followed by both currency numbers; the query also
     * uses this service's model, scene, year and period.
     */
    private RateModel queryRateModel(long orgId, String srcCurrencyNum, String cvtCurrencyNum) {
        return ThreadCache.get(orgId + srcCurrencyNum + cvtCurrencyNum,
                () -> ExchangeQueryService.queryExchange(modelId, scene, tarYear, tarPeriod, orgId, srcCurrencyNum, cvtCurrencyNum));
    }

    private Long getModelId() {
        return modelId;
    }
}
