/*
 * Works out which exchange rates apply to an org for a model, scenario, year and period, either
 * one org at a time or in batches. First a rate scheme is chosen for each org. Special rate
 * schemes are tried in descending executionorder, then the base conversion formula of scenario 0,
 * then the entity member numbered RatePreset. The scheme's entity id then filters bcm_exchagerate
 * together with the source and target currency. Rows with a nonzero fromid take their rates from
 * the row that id names. Scheme lookups are memoised in ThreadCache, so repeated calls on one
 * thread with the same parameters reuse the first result.
 */
package kd.fi.bcm.business.convert.query;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class ExchangeQueryService {

    private static final String[] rateColumns4Olap = new String[]{"beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend", "average", "userdefine"};
    private static final String[] rateColumns = new String[]{"boyaveragerate", "beginyear", "periodend", "average", "userdefine",
            "boyuserdefinedrate", "userdefinedrate1", "userdefinedrate2", "userdefinedrate3", "userdefinedrate4", "userdefinedrate5",
            "userdefinedrate6", "userdefinedrate7", "userdefinedrate8", "userdefinedrate9", "userdefinedrate10", "boyuserdefinedrate1",
            "boyuserdefinedrate2", "boyuserdefinedrate3", "boyuserdefinedrate4", "boyuserdefinedrate5", "boyuserdefinedrate6",
            "boyuserdefinedrate7", "boyuserdefinedrate8", "boyuserdefinedrate9", "boyuserdefinedrate10",};

    /**
     * Number of the entity member used as the last-resort rate scheme by both queryOrgRate
     * overloads; that member's own id becomes the scheme id.
     */
    private static final String RatePreset = "RatePreset";

    /**
     * 查询汇率
     *
     * @param srcCurrencyNum 源币种编码
     * @param cvtCurrencyNum 目标币种编码
     */
    public static RateModel queryExchange(long modelId, long scenarioId, long yearId, long periodId, long orgId,
                                          String srcCurrencyNum, String cvtCurrencyNum) {

        // The year and period numbers are only used to build the "please maintain rate" message
        // when no rate row matches.
        String fyNum = BusinessDataServiceHelper
                .loadSingleFromCache(yearId, "bcm_fymembertree", "number")
                .getString("number");
        String periodNum = BusinessDataServiceHelper
                .loadSingleFromCache(periodId, "bcm_periodmembertree", "number")
                .getString("number");
        return queryExchangeImpl(modelId, scenarioId, yearId, periodId, orgId, srcCurrencyNum, cvtCurrencyNum, fyNum, periodNum);
    }

    /**
     * The returned map is keyed by the entity column of each rate row, which is the rate scheme
     * id, not the org id.
     */
    public static Map<Long, RateModel> queryExchange(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> orgIds,
                                                     String srcCurrencyNum, String cvtCurrencyNum) {
        return queryExchangeImpl(modelId, scenarioId, yearId, periodId, orgIds, srcCurrencyNum, cvtCurrencyNum);
    }

    /**
     * The parameters are target currency before source currency; the final call passes them to
     * queryExchangeImpl in source, target order.
     */
    public static RateModel queryExchangeByGiven(ICvtContext ctx, long orgId, boolean isCurrentPeriod, String cvtCurrencyNum, String srcCurrencyNum) {
        /*
         按照传入是否取当前期间决定取数期间：
         当前期间 取当前期间
         非当前期间 取上期期间
         非当前期间且为首期 取上一年
         */
        long scenarioId = ctx.getScenarioVo().id;
        long yearId = ctx.getCvtYearVo().id;
        long periodId = 0;
        long modelId = ctx.getModelVo().id;
        String periodNum = ctx.getCvtPeriodVo().number;
        String fyNum = ctx.getCvtYearVo().number;

        if (isCurrentPeriod) {
            periodId = ctx.getCvtPeriodVo().id;
        } else {
            //1.1 找上期
            String modelNumber = ctx.getModelVo().number;
            // Finds the number of the period before the context's convert period; with no
            // predecessor, a KDBizException names the year and period.
            Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNumber, fyNum, periodNum, true);
            if (!lastPeriod.isPresent()) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前财年[%1$s]-期间[%2$s]找不到上期成员。", "CvtContext_1", "fi-bcm-business", new Object[0]),
                        ctx.getCvtYearVo().number, ctx.getCvtPeriodVo().number));
            }
            // Resolves that number to a period member of this model, and replaces periodNum so any
            // later error message names the period that was actually queried.
            DynamicObject periodDyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id,number", new QFBuilder()
                    .add("model", "=", modelId).add("number", "=", lastPeriod.get()).toArray());
            periodId = periodDyna.getLong("id");
            periodNum = periodDyna.getString("number");
            // 1.2 首期时找上一年
            if (PeriodUtils.isFirstPeriod(modelNumber, ctx.getCvtPeriodVo().number)) {
                Optional<String> optYear = PeriodUtils.getLastYear(ctx.getModelVo().number, ctx.getCvtYearVo().number);
                if (!optYear.isPresent()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("获取当前年[%1$s]的上一年第[%2$s]期汇率时，找不到年成员。", "ExchangeQueryService_0",
                            "fi-bcm-business", new Object[0]), ctx.getCvtYearVo().number, ctx.getPrePeriod()));
                }
                DynamicObject fyDyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", "id,number", new QFBuilder()
                    .add("model", "=", modelId).add("number", "=", optYear.get()).toArray());
                yearId = fyDyna.getLong("id");
                fyNum = fyDyna.getString("number");
            }
        }
        return queryExchangeImpl(modelId, scenarioId, yearId, periodId, orgId, srcCurrencyNum, cvtCurrencyNum, fyNum, periodNum);
    }

    /**
     * Convenience form that takes the org and the source currency from the context's convert org
     * and source currency.
     */
    public static RateModel queryExchange(ICvtContext ctx, boolean isCurrentPeriod, String cvtCurrencyNum) {
        return queryExchangeByGiven(ctx, ctx.getCvtOrgVo().id, isCurrentPeriod, cvtCurrencyNum, ctx.getSrcCurrencyVo().number);
    }

    /**
     * 不存在种汇率的情况：表示无汇率 或者 无效汇率
     */
    public static boolean queryExchangeNoExist(long modelId, long scenarioId, long yearId, long periodId,
                                               long orgRateId, Long srcCurrencyId, Long cvtCurrencyId) {

        // True means no usable rate: no matching row, or a row whose fromid names a row that
        // cannot be loaded.
        boolean flag = Boolean.FALSE;

        DynamicObject ratedot = queryExchangeRate(modelId, scenarioId, yearId, periodId, orgRateId, srcCurrencyId, cvtCurrencyId);
        if (ratedot != null) {
            DynamicObject rightObj = null;
            Long fromid = ratedot.getLong("fromid");
            //1,找不币种的汇率
            if (LongUtil.isvalidLong(fromid)) {
                QFilter qfilterid = new QFilter("id", "=", fromid);
                rightObj = QueryServiceHelper.queryOne("bcm_exchagerate", getSelectFields(), new QFilter[]{qfilterid});
                if (rightObj == null) {
                    flag = Boolean.TRUE;
                }
            }

        } else {
            flag = Boolean.TRUE;
        }

        return flag;
    }

    private static Map<Long, RateModel> queryExchangeImpl(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> orgIds,
                                                          String srcCurrencyNum, String cvtCurrencyNum) {
        // Each value pairs isautoconvert (p1) with the scheme id (p2); only the scheme ids are
        // needed for the rate query.
        Map<Long, Pair<Boolean, Long>> orgRates = queryOrgRate(modelId, orgIds, scenarioId, yearId, periodId);
        // A fresh map is built because the batch queryExchangeRate removes entries from the map it
        // is given, so only this copy shrinks and the map that queryOrgRate cached stays intact.
        Map<Long, Long> org2rateIds = new HashMap<>(orgRates.size());
        orgRates.forEach((k, v) -> org2rateIds.put(k, v.p2));

        String modelNumber = MemberReader.findModelNumberById(modelId);
        // The source currency is resolved through findProcessMemberByNum and the target through
        // findCurrencyMemberByNum; their ids feed the source and target filters.
        IDNumberTreeNode snode = MemberReader.findProcessMemberByNum(modelNumber, srcCurrencyNum);
        IDNumberTreeNode tnode = MemberReader.findCurrencyMemberByNum(modelNumber, cvtCurrencyNum);
        Map<Long, RateModel> ratedots = queryExchangeRate(modelId, scenarioId, yearId, periodId, org2rateIds, snode.getId(), tnode.getId());
        return ratedots;
    }

    private static RateModel queryExchangeImpl(long modelId, long scenarioId, long yearId, long periodId, long orgId,
                                               String srcCurrencyNum, String cvtCurrencyNum, String fyNum, String periodNum) {
        // The cast unboxes the "exchangerate" entry; queryOrgRate either returns a map holding
        // that key or throws when no scheme is found.
        long orgRateId = (Long) (queryOrgRate(modelId, orgId, scenarioId, yearId, periodId).get("exchangerate"));

        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode snode = MemberReader.findProcessMemberByNum(modelNumber, srcCurrencyNum);
        IDNumberTreeNode tnode = MemberReader.findCurrencyMemberByNum(modelNumber, cvtCurrencyNum);

        DynamicObject ratedot = queryExchangeRate(modelId, scenarioId, yearId, periodId, orgRateId, snode.getId(), tnode.getId());
        if (ratedot != null) {

            DynamicObject rightObj = null;
            Long fromid = ratedot.getLong("fromid");
            boolean isMultiply;
            //如果取到的是乘
            if (fromid == 0) {
                rightObj = ratedot;
                isMultiply = true;
            }
            //1,找不币种的汇率
            else {
                isMultiply = false;
                QFilter qfilterid = new QFilter("id", "=", fromid);
                rightObj = QueryServiceHelper.queryOne("bcm_exchagerate", getSelectFields(), new QFilter[]{qfilterid});
                if (rightObj == null) {
                    // A fromid that points to no existing row is treated as broken rate data.
                    throw new CvtExchangeException(ResManager.loadKDString("汇率数据有误", "ExchangeQueryService_1", "fi-bcm-business"));
                }
            }
            // Six named rates plus ten BOY and ten plain user-defined rates give 26 entries, which
            // is the initial capacity; for example, the key "UserdefinedRate3" reads column
            // userdefinedrate3.
            Map<String, BigDecimal> rateMap = new HashMap<>(26);
            rateMap.put("BOYRate", rightObj.getBigDecimal("beginyear"));
            rateMap.put("BOYAverageRate", rightObj.getBigDecimal("boyaveragerate"));
            rateMap.put("BOYUserdefinedRate", rightObj.getBigDecimal("boyuserdefinedrate"));
            rateMap.put("ClosingRate", rightObj.getBigDecimal("periodend"));
            rateMap.put("AverageRate", rightObj.getBigDecimal("average"));
            rateMap.put("UserdefinedRate", rightObj.getBigDecimal("userdefine"));
            for (int i = 1; i <= 10; i++) {
                rateMap.put("BOYUserdefinedRate" + i, rightObj.getBigDecimal("boyuserdefinedrate" + i));
                rateMap.put("UserdefinedRate" + i, rightObj.getBigDecimal("userdefinedrate" + i));
            }
            // Rates, precision and entity number all come from rightObj, so for a fromid row they
            // belong to the referenced row, not to the row that matched the filters.
            RateModel ratemodel = new RateModel(rightObj.getBigDecimal("beginyear"), rightObj.getBigDecimal("boyaveragerate")
                    , rightObj.getBigDecimal("boyuserdefinedrate"), rightObj.getBigDecimal("periodend")
                    , rightObj.getBigDecimal("average"), rightObj.getBigDecimal("userdefine"), rateMap, isMultiply
                    , rightObj.getInt("precision"), rightObj.getString("entity.number"));
            return ratemodel;
        } else {
            // No matching row raises CvtExchangeException naming the year, the period and the
            // source and target currency numbers.
            String exceptionMessage = ResManager.loadKDString("请维护[%1$s]年[%2$s]期(%3$s->%4$s)的汇率。", "ExchangeQueryService_4", "fi-bcm-business");
            throw new CvtExchangeException(String.format(exceptionMessage, fyNum, periodNum, srcCurrencyNum, cvtCurrencyNum));
        }
    }


    /**
     * One column list serves every bcm_exchagerate query, so a matched row and a row reached
     * through fromid expose the same fields to the RateModel builders.
     */
    private static String getSelectFields() {
        String selectFields = "beginyear,periodend,average,userdefine,boyaveragerate,boyuserdefinedrate,fromid,precision,entity.number," +
                "userdefinedrate1,userdefinedrate2,userdefinedrate3,userdefinedrate4,userdefinedrate5,userdefinedrate6,userdefinedrate7," +
                "userdefinedrate8,userdefinedrate9,userdefinedrate10,boyuserdefinedrate1,boyuserdefinedrate2,boyuserdefinedrate3," +
                "boyuserdefinedrate4,boyuserdefinedrate5,boyuserdefinedrate6,boyuserdefinedrate7,boyuserdefinedrate8,boyuserdefinedrate9," +
                "boyuserdefinedrate10,entity,model,scene,fy,period,scene.number,fy.number,period.number,triangle";
        return selectFields;
    }

    /**
     * 查询汇率
     * 不存在种汇率的情况：表示无汇率 或者 无效汇率
     */
    public static DynamicObject queryExchangeRate(long modelid, long scenarioid, long yearid, long periodid,
                                                  long orgRateId, Long srcCurrencyId, Long cvtCurrencyId) {
        // All seven filters must match, so this returns at most the single row that queryOne
        // gives, or null when none matches.
        QFilter modelqfilter = new QFilter("model", "=", modelid);
        QFilter scenarioqfilter = new QFilter("scene", "=", scenarioid);
        QFilter yearfilter = new QFilter("fy", "=", yearid);
        QFilter periodfilter = new QFilter("period", "=", periodid);
        QFilter cvtorgfilter = new QFilter("entity", "=", orgRateId);
        // Only the scenario filter changes for a shared scheme; year, period, entity and
        // currencies still have to match.
        if (ExchangeRateShareSceneHelper.isInRateShare(String.valueOf(orgRateId), String.valueOf(scenarioid))) {//取出基础场景的组织汇率
            scenarioqfilter = new QFilter("scene", "=", 0L);
        }
        QFilter srcCurrencyfilter = new QFilter("source", "=", srcCurrencyId);
        QFilter cvtCurrencyfilter = new QFilter("target", "=", cvtCurrencyId);
        String selectFields = getSelectFields();
        QFilter[] queryqfilter = new QFilter[]{modelqfilter, scenarioqfilter, yearfilter, periodfilter, cvtorgfilter, srcCurrencyfilter, cvtCurrencyfilter};
        DynamicObject ratedot = QueryServiceHelper.queryOne("bcm_exchagerate", selectFields, queryqfilter);
        return ratedot;
    }

    /**
     * 找不币种的汇率--批量通用方案汇率方案ID
     */
    public static Map<Long, RateModel> queryExchangeRate(long modelid, long scenarioid, long yearid, long periodid,
                                                         Map<Long, Long> org2rateIds, Long srcCurrencyId, Long cvtCurrencyId) {

        // The scenario's member number is what getRateShareIds uses to decide which scheme ids
        // take their rates from the base scenario.
        IDNumberTreeNode node = MemberReader.findScenaMemberById(modelid, scenarioid);
        Set<Long> shareIds = ExchangeRateShareSceneHelper.getRateShareIds(org2rateIds.values(), node.getNumber());

        QFilter modelqfilter = new QFilter("model", "=", modelid);
        QFilter scenarioqfilter = new QFilter("scene", "=", scenarioid);
        QFilter yearfilter = new QFilter("fy", "=", yearid);
        QFilter periodfilter = new QFilter("period", "=", periodid);
        // Entries whose value is a shared id are removed from the caller's own map, so the
        // caller sees the map shrink after this call. The remaining values feed the
        // scenario-specific query below.
        org2rateIds.values().removeIf(shareIds::contains);
        QFilter cvtorgfilter = new QFilter("entity", "in", org2rateIds.values());
        QFilter srcCurrencyfilter = new QFilter("source", "=", srcCurrencyId);
        QFilter cvtCurrencyfilter = new QFilter("target", "=", cvtCurrencyId);
        String selectFields = getSelectFields();
        QFilter[] queryqfilter = new QFilter[]{modelqfilter, scenarioqfilter, yearfilter, periodfilter, cvtorgfilter, srcCurrencyfilter, cvtCurrencyfilter};
        DynamicObjectCollection ratedots = QueryServiceHelper.query("bcm_exchagerate", selectFields, queryqfilter);
        // The second query reuses the model, year, period and currency filters and changes only
        // the scene and entity filters.
        if (shareIds.size() > 0) {
            scenarioqfilter = new QFilter("scene", "=", 0L);
            cvtorgfilter = new QFilter("entity", "in", shareIds);
            queryqfilter = new QFilter[]{modelqfilter, scenarioqfilter, yearfilter, periodfilter, cvtorgfilter, srcCurrencyfilter, cvtCurrencyfilter};
            ratedots.addAll(QueryServiceHelper.query("bcm_exchagerate", selectFields, queryqfilter));
        }
        // Collectors.toMap throws IllegalStateException if two rows carry the same entity;
        // generateRateModel may run a further query for each row whose fromid is nonzero.
        return ratedots.stream().collect(Collectors.toMap(s -> s.getLong("entity"), s -> generateRateModel(s)));
    }

    /**
     * Same row-to-RateModel rules as the single-org queryExchangeImpl: a fromid of 0 uses the row
     * itself, otherwise the referenced row is loaded or CvtExchangeException is thrown.
     */
    private static RateModel generateRateModel(DynamicObject ratedot) {
        DynamicObject rightObj = null;
        Long fromid = ratedot.getLong("fromid");
        boolean isMultiply;
        //如果取到的是乘
        if (fromid == 0) {
            rightObj = ratedot;
            isMultiply = true;
        }
        //1,找不币种的汇率
        else {
            isMultiply = false;
            QFilter qfilterid = new QFilter("id", "=", fromid);
            rightObj = QueryServiceHelper.queryOne("bcm_exchagerate", getSelectFields(), new QFilter[]{qfilterid});
            if (rightObj == null) {
                throw new CvtExchangeException(ResManager.loadKDString("汇率数据有误", "ExchangeQueryService_1", "fi-bcm-business"));
            }
        }
        // 26 entries: the six base rates plus twenty numbered user-defined rates filled by the
        // loop.
        Map<String, BigDecimal> rateMap = new HashMap<>(26);
        rateMap.put("BOYRate", rightObj.getBigDecimal("beginyear"));
        rateMap.put("BOYAverageRate", rightObj.getBigDecimal("boyaveragerate"));
        rateMap.put("BOYUserdefinedRate", rightObj.getBigDecimal("boyuserdefinedrate"));
        rateMap.put("ClosingRate", rightObj.getBigDecimal("periodend"));
        rateMap.put("AverageRate", rightObj.getBigDecimal("average"));
        rateMap.put("UserdefinedRate", rightObj.getBigDecimal("userdefine"));
        for (int i = 1; i <= 10; i++) {
            rateMap.put("BOYUserdefinedRate" + i, rightObj.getBigDecimal("boyuserdefinedrate" + i));
            rateMap.put("UserdefinedRate" + i, rightObj.getBigDecimal("userdefinedrate" + i));
        }
        RateModel ratemodel = new RateModel(rightObj.getBigDecimal("beginyear"), rightObj.getBigDecimal("boyaveragerate")
                , rightObj.getBigDecimal("boyuserdefinedrate"), rightObj.getBigDecimal("periodend")
                , rightObj.getBigDecimal("average"), rightObj.getBigDecimal("userdefine"), rateMap, isMultiply
                , rightObj.getInt("precision"), rightObj.getString("entity.number"));
        return ratemodel;
    }


    /**
     * 查询组织适用的汇率方案
     */
    public static Map<String, Object> queryOrgRate(Long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId) {
        String key = "rateScheme|" + modelId.toString() + orgId.toString() + "|" + scenarioId.toString() + "|" + yearId.toString() + "|" + periodId.toString();
        return ThreadCache.get(key, () -> {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree",
                    "number, level");
            // A level-2 org gets isautoconvert false from the base and preset steps; the
            // special-scheme step returns the scheme's own flag whatever the org's level.
            boolean isLevel2 = org.getInt("level") == 2;
            Map<String, Object> rateScheme = new HashMap<>(4);
            QFilter modelQfilter = new QFilter("model", "=", modelId);
            QFilter status = new QFilter("status", "=", "1");

            // 1、先找特殊通用汇率方案
            List<DynamicObject> specialrates = new ArrayList<>(10);
            BusinessDataServiceHelper.loadFromCache("bcm_specialrate", new QFilter[]{status, modelQfilter})
                    .values().stream().sorted(new Comparator<DynamicObject>() {
                public int compare(DynamicObject dy1, DynamicObject dy2) {
                    return dy2.getBigDecimal("executionorder").compareTo(dy1.getBigDecimal("executionorder"));
                }
            }).forEach(o2 -> {
                        specialrates.add(o2);
                    }
            );


            Map<Integer, List<DynamicObject>> seqGroup = new LinkedHashMap(specialrates.size());

            for (DynamicObject dy : specialrates) {
                Integer priority = dy.getInt("executionorder");
                List<DynamicObject> list = seqGroup.computeIfAbsent(priority, k -> new ArrayList<>(10));
                list.add(dy);
            }
            // The single org is wrapped in a list so the batch matcher can be reused; its answer
            // is read back under the same orgId.
            Map<Long, Map<String, Object>> specialRateSchema = handleSeqRates(modelId, seqGroup, Lists.newArrayList(orgId), scenarioId, yearId, periodId);
            Map<String, Object> map = specialRateSchema.get(orgId);
            // A non-empty special match is returned as-is and skips the base and preset steps.
            if (map != null && map.size() > 0) {
                return map;
            }

            // 2、再找基础通用汇率方案
            QFilter scenarioQfilter = new QFilter("scenario", "=", 0);
            DynamicObject baseFormula = BusinessDataServiceHelper.loadSingleFromCache("bcm_basecvtformula",
                    "exchangerate.id, isautoconvert", new QFilter[]{modelQfilter, scenarioQfilter});
            if (null != baseFormula) {
                rateScheme.put("exchangerate", baseFormula.getLong("exchangerate.id"));
                rateScheme.put("isautoconvert", isLevel2 ? Boolean.FALSE : baseFormula.getBoolean("isautoconvert"));
                return rateScheme;
            }

            // 3、最后找预置通用汇率方案
            QFilter orgNumberQfilter = new QFilter("number", "=", RatePreset);
            DynamicObject presetorg = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree",
                    "id, name, number",
                    new QFilter[]{modelQfilter, orgNumberQfilter});
            if (null != presetorg) {
                rateScheme.put("exchangerate", presetorg.getLong("id"));
                rateScheme.put("isautoconvert", isLevel2 ? Boolean.FALSE : Boolean.TRUE);
                return rateScheme;
            }
            // Reached only when no special scheme matched, no base formula exists and the model
            // has no RatePreset member.
            throw new CvtExchangeException(ResManager.loadKDString("找不到通用汇率方案。", "ExchangeQueryService_3", "fi-bcm-business"));
        });
    }

    /**
     * Batch form of the scheme lookup. Each org id found in bcm_entitymembertree gets a Pair of
     * (isautoconvert, scheme id), resolved by the same three-step order as the single-org form.
     */
    public static Map<Long, Pair<Boolean, Long>> queryOrgRate(Long modelId, Collection<Long> orgIds, Long scenarioId, Long yearId, Long periodId) {
        String orgStr = orgIds.stream().map(s -> String.valueOf(s)).collect(Collectors.joining(","));
        String key = "rateSchemes|" + modelId.toString() + orgStr + "|" + scenarioId.toString() + "|" + yearId.toString() + "|" + periodId.toString();
        // result is created outside the loader, so on a cache hit it stays unused and the cached
        // map is returned.
        Map<Long, Pair<Boolean, Long>> result = new HashMap<>();
        return ThreadCache.get(key, () -> {
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number, level",
                    new QFilter("id", "in", orgIds).toArray(), "number, level");
            QFilter modelQfilter = new QFilter("model", "=", modelId);
            QFilter status = new QFilter("status", "=", "1");

            // 1、先找特殊通用汇率方案
            List<DynamicObject> specialrates = new ArrayList<>(10);
            BusinessDataServiceHelper.loadFromCache("bcm_specialrate", new QFilter[]{status, modelQfilter})
                    .values().stream().sorted(new Comparator<DynamicObject>() {
                public int compare(DynamicObject dy1, DynamicObject dy2) {
                    return dy2.getBigDecimal("executionorder").compareTo(dy1.getBigDecimal("executionorder"));
                }
            }).forEach(o1 -> {
                        specialrates.add(o1);
                    }
            );
            // TreeMap iterates by descending key, so here the group with the highest executionorder
            // is tried first, as in the single-org path.
            Map<Integer, List<DynamicObject>> seqGroup = new TreeMap<>(Comparator.reverseOrder());
            for (DynamicObject dy : specialrates) {
                Integer priority = dy.getInt("executionorder");
                List<DynamicObject> list = seqGroup.computeIfAbsent(priority, k -> new ArrayList<>(10));
                list.add(dy);
            }

            Map<Long, Map<String, Object>> specialRateSchema = handleSeqRates(modelId, seqGroup, orgIds, scenarioId, yearId, periodId);
            // Special matches are converted to pairs; their isautoconvert comes straight from the
            // scheme, with no level-2 override.
            specialRateSchema.forEach((k, v) ->
                    result.put(k, new Pair((Boolean) v.get("isautoconvert"), LongUtil.toLong(v.get("exchangerate")))));
            // Orgs resolved by a special scheme are dropped so the base and preset steps only see
            // those still unresolved.
            orgs.removeIf(s -> result.containsKey(s.getLong("id")));

            // 2、再找基础通用汇率方案
            QFilter scenarioQfilter = new QFilter("scenario", "=", 0);
            DynamicObject baseFormula = BusinessDataServiceHelper.loadSingleFromCache("bcm_basecvtformula",
                    "exchangerate.id, isautoconvert", new QFilter[]{modelQfilter, scenarioQfilter});
            // When a base formula exists, every remaining org gets it and is removed, leaving the
            // preset loop with nothing to assign.
            if (null != baseFormula) {
                Iterator<DynamicObject> iterator = orgs.iterator();
                while (iterator.hasNext()) {
                    DynamicObject s = iterator.next();
                    boolean isLevel2 = s.getInt("level") == 2;
                    Pair<Boolean, Long> pair = new Pair(isLevel2 ? Boolean.FALSE : baseFormula.getBoolean("isautoconvert"), baseFormula.getLong("exchangerate.id"));
                    result.compute(s.getLong("id"), (k1, v1) -> pair);
                    iterator.remove();
                }
            }

            // 3、最后找预置通用汇率方案
            QFilter orgNumberQfilter = new QFilter("number", "=", RatePreset);
            DynamicObject presetorg = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree",
                    "id, name, number",
                    new QFilter[]{modelQfilter, orgNumberQfilter});
            if (null != presetorg) {
                Iterator<DynamicObject> iterator = orgs.iterator();
                while (iterator.hasNext()) {
                    DynamicObject s = iterator.next();
                    boolean isLevel2 = s.getInt("level") == 2;
                    Pair<Boolean, Long> pair = new Pair(isLevel2 ? Boolean.FALSE : Boolean.TRUE, presetorg.getLong("id"));
                    result.compute(s.getLong("id"), (k1, v1) -> pair);
                    iterator.remove();
                }
                return result;
            }
            throw new CvtExchangeException(ResManager.loadKDString("找不到通用汇率方案。", "ExchangeQueryService_3", "fi-bcm-business"));
        });
    }

    /**
     * 获取场景的输入变动类型
     */
    public static DChangeTypeEnum queryScenarioInputChangType(ICvtContext ctx) {
        DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_scenemembertree", "dchangetype", new QFBuilder()
                .add("id", "=", ctx.getScenarioVo().id).toArray());
        return DChangeTypeEnum.valueof(dyna.getString("dchangetype"));
    }

    /**
     * Groups are visited in the map's iteration order, highest executionorder first for both
     * callers. Empty groups are skipped, the first group whose matcher returns a non-null map
     * supplies the answer, and EMPTY_MAP is returned when no group does.
     */
    private static Map<Long, Map<String, Object>> handleSeqRates(Long modelId, Map<Integer, List<DynamicObject>> seqRates, Collection<Long> orgIds, Long scenarioId, Long yearId, Long periodId) {

        for (List<DynamicObject> rates : seqRates.values()) {
            if (rates.size() < 1) {
                continue;
            }
            Map<Long, Map<String, Object>> result = geMatchedRateScheme(rates, modelId, orgIds, scenarioId, yearId, periodId);
            if (result != null) {
                return result;
            }
        }

        return Collections.EMPTY_MAP;
    }

    /**
     * For each org, checks every scheme in the group and keeps the "exchangerate" and
     * "isautoconvert" of the last scheme that matches. The result is cached per thread under a key
     * built from model, org ids, scenario, year and period.
     */
    private static Map<Long, Map<String, Object>> geMatchedRateScheme(List<DynamicObject> rates, Long modelId, Collection<Long> orgIds, Long scenarioId, Long yearId, Long periodId) {
        String key = "rateScheme|" + modelId.toString() + orgIds.toString() + "|" + scenarioId.toString() + "|" + yearId.toString() + "|" + periodId.toString();
        Map<Long, Map<String, Object>> result = new HashMap<>(8);
        return ThreadCache.get(key, () -> {
            // The model's year ids are passed to ConvertDifferenceHandle.isApply so it can test
            // the effective ranges against the given year and period.
            List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
            for (Long orgId : orgIds) {
                Map<String, Object> rateScheme = new HashMap<>(4);
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, orgId);
                //遍历特殊汇率方案是否包含所查询的组织
                for (DynamicObject rate : rates) {
                    DynamicObjectCollection effectives = rate.getDynamicObjectCollection("effective");
                    //场景不相等或生效范围不匹配直接跳过
                    if ((rate.getDynamicObject("scenario") == null || rate.getDynamicObject("scenario").getLong("id") == scenarioId)
                            && ConvertDifferenceHandle.isApply(yearId, periodId, effectives, yearIdsList)) {
                        DynamicObjectCollection entryentity = rate.getDynamicObjectCollection("entryentity");

                        // A scheme with no dimension entries matches every org, including orgs not
                        // found in the entity tree.
                        if (entryentity.isEmpty()) {//特殊汇率方案的特殊维度为空也是有效的
                            rateScheme.put("exchangerate", rate.getDynamicObject("exchangerate").getLong("id"));
                            rateScheme.put("isautoconvert", rate.getBoolean("isautoconvert"));
                        }
                        for (DynamicObject member : entryentity) {
                            boolean isCustom = member.getDynamicObject("propertyid") == null ? false : true;
                            Set<String> temp = new HashSet<>(16);
                            // Each entry expands a member and its range (RangeEnum from membbound)
                            // into the set of member numbers it covers; isCustom is true when the
                            // entry has a propertyid.
                            MembRangeItem membRangeItem = new MembRangeItem(member.getDynamicObject("dimension").getString("membermodel"), member.getLong("memberid"), null, RangeEnum.getRangeByVal(member.getInt("membbound")), isCustom, modelId);
                            membRangeItem.matchItems(c -> temp.add(c.number));

                            // An org missing from the entity tree never matches a dimension entry;
                            // a match overwrites any earlier one, so with schemes A then B both
                            // covering the org, B's scheme id is kept.
                            if (IDNumberTreeNode.NotFoundTreeNode != node && temp.contains(node.getNumber())) {
                                rateScheme.put("exchangerate", rate.getDynamicObject("exchangerate").getLong("id"));
                                rateScheme.put("isautoconvert", rate.getBoolean("isautoconvert"));
                            }
                        }
                    }
                }
                // Orgs that matched nothing are left out, so callers treat a missing key as "fall
                // back to the next step".
                if (rateScheme.size() > 0) {
                    result.put(orgId, rateScheme);
                }
            }
            return result;
        });
    }
}
