/*
 * Writes exchange rates into the OLAP cube and evaluates the configured rate formulas for a model,
 * scenario, year and period. The save methods build a SaveCommandInfo of fixed dimensions plus a
 * CellSet keyed by the process, currency and scenario dimensions; they put the source currency in
 * the process slot and the target currency in the currency slot. calcaluateRateFormula loads the
 * write-rate organisations the user may edit and keeps those with an open period. It then loads
 * their rate rows, runs each active formula in execution order through a CalculateService backed
 * by a RateFormulaProvider, keeps reciprocal rows in step, and finally persists, recomputes
 * triangle rates and pushes the rows back to OLAP. The other helpers filter exchange-rate
 * organisations and recognise the user-defined rate account numbers.
 */
package kd.fi.bcm.business.exchangeRate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.ctx.RateFormulaProvider;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 汇率辅助类
 *
 */
public class ExchageRateServiceHelper {
    /**
     * Maps a rate property name to the account member that stores it, taken from
     * PresetConstant.ACCOUNT_MEMS entries 2 to 7 in that order; a property missing here yields
     * null.
     */
    private static Map<String, String> columns = new HashMap<>();
    static {
        columns.put("beginyear", PresetConstant.ACCOUNT_MEMS.get(2));
        columns.put("periodend", PresetConstant.ACCOUNT_MEMS.get(3));
        columns.put("average", PresetConstant.ACCOUNT_MEMS.get(4));
        columns.put("userdefine", PresetConstant.ACCOUNT_MEMS.get(5));
        columns.put("boyaveragerate", PresetConstant.ACCOUNT_MEMS.get(6));
        columns.put("boyuserdefinedrate", PresetConstant.ACCOUNT_MEMS.get(7));
    }


    /**
     * 保存汇率
     *
     * @param pairs
     * @param row
     * @param property
     * @param rate
     * @param modelNumber
     */
    public static void saveExchangeRate(List<Pair<String, String>> pairs, DynamicObject row, String property, BigDecimal rate, String modelNumber) {
        // Writes one cell: the account comes from columns for the property, the process coordinate
        // holds the source currency number and the currency coordinate holds the target currency
        // number, with all other coordinates taken from pairs as fixed dimensions.
        SaveCommandInfo info = new SaveCommandInfo();
        addFiexdDimension(info, pairs);
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        String[] dimKey = new String[]{DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.PROCESS.getNumber(),
                DimTypesEnum.CURRENCY.getNumber()};
        info.setDimensions(dimKey);
        String[] rowDomain = new String[]{columns.get(property), row.getDynamicObject("source").getString("number"), row.getDynamicObject("target").getString("number")};
        CellSet cellSets = new CellSet(dimKey, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        cellSets.setFromQuery(false);
        cellSets.set(rowDomain, FacTabFieldDefEnum.FIELD_MONEY.getField(), rate);
        OlapServiceHelper.saveData(info, cellSets, modelNumber);
    }


    /**
     * 保存汇率
     *
     * @param pairs
     * @param rows
     * @param property
     * @param modelNumber
     * @param isDelete
     * @param sceneNumbers
     * @param isShareScene
     */
    public static void saveExchangeRate4Rows(List<Pair<String, String>> pairs, List<DynamicObject> rows, String property, String modelNumber, boolean isDelete, Set<String> sceneNumbers, Boolean isShareScene) {
        // Unlike saveExchangeRate, a property that is not in columns is used directly as the
        // account number, so custom rate accounts can be saved through the same path.
        SaveCommandInfo info = new SaveCommandInfo();
        addFiexdDimension(info, pairs);
        String account = columns.get(property);
        account = account == null ? property : account;
        //添加科目固定维度
        info.addfixedDimension(new String[]{DimTypesEnum.ACCOUNT.getNumber(), account});
        //添加度量字段
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        //设置维度字段
        List<String> dimKeys = Lists.newArrayList(DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.SCENARIO.getNumber());
        info.setDimensions(dimKeys.toArray(new String[0]));

        // One CellSet collects every scene and row so a single saveData call writes the whole
        // batch; each row fills source to target and may fill target to source, both under the
        // current scene.
        CellSet cellSets = new CellSet(dimKeys.toArray(new String[0]), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        for (String scenenum : sceneNumbers) {
            for (DynamicObject row : rows) {
                List<String> rowDomain = Lists.newArrayList();
                List<String> mutualRowDomain = Lists.newArrayList();
                rowDomain.add(row.getDynamicObject("source").getString("number"));
                rowDomain.add(row.getDynamicObject("target").getString("number"));
                mutualRowDomain.add(row.getDynamicObject("target").getString("number"));
                mutualRowDomain.add(row.getDynamicObject("source").getString("number"));
                rowDomain.add(scenenum);
                mutualRowDomain.add(scenenum);
                // Deleting writes null to both directions whether or not the row is mutual, so a
                // stale reverse rate is cleared too.
                if (isDelete) {
                    cellSets.set(rowDomain.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                    cellSets.set(mutualRowDomain.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                    continue;
                }
                // The stored rate is rounded to 15 decimals, HALF_UP, and the property name is
                // lower-cased to read the row field.
                cellSets.set(rowDomain.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), row.getBigDecimal(property.toLowerCase(Locale.ENGLISH)).setScale(15, RoundingMode.HALF_UP));
                //互斥的情况需要计算反向的汇率
                if (row.getBoolean("mutual") && !(BigDecimal.ZERO.compareTo(row.getBigDecimal(property.toLowerCase(Locale.ENGLISH))) == 0)) {
                    // Reverse rate of a mutual pair, e.g. a rate of 7.2 stores 1/7.2 =
                    // 0.138888888888889 at 15 decimals; a zero rate is skipped to avoid division
                    // by zero and leaves the reverse cell unset.
                    cellSets.set(mutualRowDomain.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ONE.divide(row.getBigDecimal(property.toLowerCase(Locale.ENGLISH)), 15, RoundingMode.HALF_UP));
                }
            }
        }
        OlapServiceHelper.saveData(info, cellSets, modelNumber, false);
    }

    /**
     * 添加查询维度
     *
     * @param info
     * @param pairs
     */
    private static void addFiexdDimension(SaveCommandInfo info, List<Pair<String, String>> pairs) {
        // Each pair becomes a fixed dimension as {dimension number, member number}, which pins
        // every cell written by the caller to those members.
        for (Pair<String, String> t : pairs) {
            info.addfixedDimension(new String[]{t.p1, t.p2});
        }
    }


    /**
     * 汇率方案剔除汇率表
     *
     * @param filter
     * @param membermodel
     */
    public static void delExchangeRatePlanFilter(QFilter filter, String membermodel) {
        // Nothing to restrict when no filter is given; otherwise the filter is narrowed in place
        // according to the member model.
        if (filter == null) {
            return;
        }
        if ("bcm_entitymembertree".equals(membermodel)) {
            // For the entity member tree, exchange-rate organisations are excluded by requiring
            // isexchangerate to be 0.
            filter.and(new QFilter("isexchangerate", "=", "0"));
        } else if ("bcm_eb_versionmember".equals(membermodel)) {
            filter.and(new QFilter("isactual", "!=", "1"));
        } else if ("bcm_eb_versionmembertree".equals(membermodel)) {
        }
    }


    /**
     * 组织是否有非汇率表的子节点
     *
     * @param id
     */
    public static boolean ifOrgHaveChildExceptExc(Object id) {
        // True when at least one direct child of the given organisation is not an exchange-rate
        // organisation; a single-row query is enough to answer.
        boolean isFalse = false;
        QFBuilder qf = new QFBuilder();
        qf.add("parent", "=", id);
        qf.add("isexchangerate", "=", isFalse);
        Object obj = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", qf.toArray());
        return obj != null;
    }


    /**
     * 获取汇率方案自定义的科目
     *
     * @param modelId
     * @return
     */
    public static Map<String, IDNumberTreeNode> getUserdefinedrateAccount(long modelId) {
        // A model id of 0 or a model without an ExchangeRate account member yields an empty map.
        if (modelId != 0L) {
            IDNumberTreeNode accountNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "Account", "ExchangeRate");
            if (accountNode != IDNumberTreeNode.NotFoundTreeNode) {
                // Takes only the direct children of the ExchangeRate account's base node whose
                // numbers extend one of the two user-defined rate prefixes, keyed by member
                // number.
                return accountNode.getBaseTreeNode().getChildren().stream().filter(e -> isuserdefinedAcct(e.getNumber())).collect(Collectors.toMap(k -> k.getNumber(), v -> v));
            }
        }
        return Collections.emptyMap();
    }


    public static boolean isuserdefinedAcct(String acctNumber) {
        // The two base accounts themselves are not user-defined ones; only numbers that extend
        // them match, e.g. UserdefinedRate01 is true, UserdefinedRate is false and PeriodEnd is
        // false.
        if ("BOYUserdefinedRate".equals(acctNumber) || "UserdefinedRate".equals(acctNumber)) {
            return false;
        }
        if (acctNumber.startsWith("BOYUserdefinedRate") || acctNumber.startsWith("UserdefinedRate")) {
            return true;
        }
        return false;
    }

    public static boolean isuserdefinedAcctWithIgnoreCase(String acctNumber) {
        // The exact-name test ignores case, but the prefix test compares against the lower-case
        // prefixes, so userdefinedrate01 is true while UserdefinedRate01 is false.
        if ("BOYUserdefinedRate".equalsIgnoreCase(acctNumber) || "UserdefinedRate".equalsIgnoreCase(acctNumber)) {
            return false;
        }
        if (acctNumber.startsWith("BOYUserdefinedRate".toLowerCase(Locale.ENGLISH)) || acctNumber.startsWith("UserdefinedRate".toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    public static Set<String> getUserdefinedrateAccountIgnoreCase(long modelId) {
        // Cached per thread under a key built from the method name and modelId, so repeated calls
        // in one thread reuse the lower-cased number set.
        return ThreadCache.get("getUserdefinedrateAccountIgnoreCase" + modelId, () -> getUserdefinedrateAccount(modelId).keySet().stream().map(e -> e.toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet()));
    }

    public static Map<String, String> getUserdefinedrateNum2NameIgnoreCase(long modelId) {
        // Same per-thread caching; number keys are lower-cased and, on a clash after lower-casing,
        // the first name seen is kept.
        return ThreadCache.get("getUserdefinedrateNum2NameIgnoreCase" + modelId, () -> getUserdefinedrateAccount(modelId).values().stream().collect(Collectors.toMap(k -> k.getNumber().toLowerCase(Locale.ENGLISH), v -> v.getName(), (v1, v2) -> v1)));
    }


    public static ResultBox calcaluateRateFormula(FixedItem ctx) {
        //根据模型输出配置的公式
        QFilter qFilter = new QFilter("model", "=", ctx.getModelId());
        qFilter.and("status", "=", "1");
        // Loads every field of the formula entity, only for enabled formulas of this model, sorted
        // by executionorder so later formulas see values written by earlier ones.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_rateformula").getAllFields().keySet();
        DynamicObject[] ratesconfig = BusinessDataServiceHelper.load("bcm_rateformula", String.join(",", fields), qFilter.toArray(), "executionorder");
        ResultBox result = ResultBox.of();
        if (ratesconfig.length == 0) {
            return result;
        }
        ICalContext calctx = new CalContext(ctx.getModelNum(), ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getScenarioId());
        CalculateService calculateService = new CalculateService(calctx);
        RateFormulaProvider provider = new RateFormulaProvider(calctx);
        // The provider is installed as the external data source so formulas read rate values from
        // the row currently set via setCurobj.
        calculateService.get_ctx().setExternalDataProvider(provider);
        Set<String> ratefields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
        // 写入汇率组织集合
        DynamicObjectCollection writeRateSchemas = ExchageRateServiceHelper.getWriteRateSchema(ctx.getModelId());
        Map<Long, String> writeEntityId2Numbers = writeRateSchemas.stream().collect(Collectors.toMap(s -> s.getLong("id"), s -> s.getString("number")));
        Map<String, Long> writeEntityNumbers2Id = writeRateSchemas.stream().collect(Collectors.toMap(s -> s.getString("number"), s -> s.getLong("id")));
        //如果参数是0时相当于常开，参数是1时代表控制数据状态
        Set<String> openPeriodOrgs = new HashSet<>(writeEntityId2Numbers.values());
        // With parameter CM012 on, only organisations whose data-status period is open stay
        // eligible; with it off every write-rate organisation counts as open.
        if (ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM012")) {
            openPeriodOrgs = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(), new HashSet<>(writeEntityId2Numbers.values()), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), "datastatus");
        }
        Set<Long> openPeriodIds = openPeriodOrgs.stream().map(s -> writeEntityNumbers2Id.get(s)).collect(Collectors.toSet());
        Set<String> nowriteNumbers = new HashSet<>(writeEntityId2Numbers.values());
        nowriteNumbers.removeAll(openPeriodOrgs);
        // Closed organisations are reported as an error but do not stop the run; the others are
        // still calculated.
        if (nowriteNumbers.size() > 0) {
            result.addError(String.format(ResManager.loadKDString("计算公式中汇率组织%1$s期间关闭不参与计算。", "ExchageRateServiceHelper_1", "fi-bcm-business", new Object[0]), String.join(",", nowriteNumbers)));
        }
        // Type "0" is passed to the year and period filter; only open organisations' rows are
        // loaded, so closed ones never reach the provider.
        Map<Object, DynamicObject> data = getExchangeRateData(ctx, "0", openPeriodIds, ratefields);
        if (data.size() == 0) {
            return result;
        }
        Map<Long, List<DynamicObject>> entity2rates = data.values().stream().collect(Collectors.groupingBy(s -> s.getLong("entity.id")));
        Map<Long, List<DynamicObject>> sortedRates = new HashMap<>(entity2rates.size());
        entity2rates.forEach((a, b) -> {
            // Each organisation's rows are ordered by fromid before being handed to the provider
            // as origin data.
            sortedRates.put(a, b.stream().sorted(Comparator.comparing(s -> s.getLong("fromid"))).collect(Collectors.toList()));
        });
        provider.setOriginData(sortedRates);
        Set<Long> changedEntityIds = new HashSet<>(entity2rates.size());
        Arrays.stream(ratesconfig).forEach(realconfig -> {
            // A formula bound to an organisation sets orgId to it and marks it changed; an unbound
            // formula sets orgId to 0 and marks every open organisation changed.
            Long entityId = realconfig.getLong("entity.id");
            if (LongUtil.isvalidLong(entityId)) {
                calctx.setProperty("orgId", entityId);
                changedEntityIds.add(entityId);
            } else {
                calctx.setProperty("orgId", 0L);
                changedEntityIds.addAll(openPeriodIds);
            }
            // A formula for an organisation whose period is closed is skipped, although that
            // organisation has already been marked changed.
            if (LongUtil.isvalidLong(entityId) && !openPeriodIds.contains(entityId)) {
                return;
            }
            List<DynamicObject> mainData = provider.getMainData();
            for (DynamicObject cur : mainData) {
                // Rows with a triangle value are not evaluated here; calcTriangleRate recomputes
                // them later in the save phase.
                if (StringUtils.isNotEmpty(cur.getString("triangle"))) {
                    continue;
                }
                String formula = realconfig.getString("formula");
                String account = realconfig.getString("account.number");
                // The formula's account number is mapped to the row field that holds that rate
                // before the current value is read.
                String realnumber = ExchangeRateShareSceneHelper.getRealRateNumber(account);
                Object val = cur.getBigDecimal(realnumber);
                int precison = RateFormulaProvider.getPrecision(cur);
                try {
                    if (!StringUtils.isEmpty(formula)) {
                        provider.setCurobj(cur);
                        val = calculateService.singleCalculate(formula);
                        // The calculator can return an exception as a value; it is rethrown so the
                        // catch block handles it like any other failure.
                        if (val instanceof Exception) {
                            throw new Exception(((Exception) val).getMessage());
                        }
                    } else {
                        //公式为空则不计算
                        val = null;
                    }
                } catch (Exception e) {
                    // 	 计算公式%1$s,科目%2$s,原值为%3$s时,报错%4$s
                    String info = String.format(ResManager.loadKDString("计算公式%1$s,科目%2$s,原值为%3$s时,报错%4$s", "ExchageRateServiceHelper_0", "fi-bcm-business", new Object[0]), formula, account, val, e.getMessage());
                    result.addError(info);
                    // On failure the error text records the formula, account and value at that
                    // point, and the row keeps its original value.
                    val = cur.getBigDecimal(realnumber);
                }
                // Results are rounded to the row's precision before storing, e.g. 6.123456 with
                // precision 4 becomes 6.1235; a null result from an empty formula clears the
                // field.
                Object realval = val instanceof BigDecimal ? ((BigDecimal) val).setScale(precison, RoundingMode.HALF_UP) : val;
                cur.set(realnumber, realval);
                DynamicObject mutual = provider.getMutualObj(cur.getLong("id"));
                // The reciprocal row, if any, is updated from the unrounded value, so its inverse
                // is not built on an already rounded number.
                updateMutual(mutual, realnumber, val);
            }
        });
        provider.getOriginData().forEach((k, v) -> {
            // Only organisations touched by some formula are saved; others keep their loaded
            // values untouched.
            if (!changedEntityIds.contains(k)) {
                return;
            }
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(ctx.getModelId(), k);
            FixedItem savectx = FixedItem.newOne(ctx.getModel(), ctx.getScenario(), ctx.getFy(), ctx.getPeriod(), SimpleItem.newOne(k, entityNode.getNumber()));
            try {
                // Order matters: the rows are persisted first, then triangle rates are recomputed
                // for this organisation, then the rows are written to OLAP. A failure is recorded
                // per organisation and the loop continues.
                SaveServiceHelper.update(v.toArray(new DynamicObject[]{}));
                ExchangeRateShareSceneHelper.calcTriangleRate(savectx);
                ExchangeRateShareSceneHelper.saveOlap4Rows(v, false, ctx);
            } catch (Exception e) {
                String info = String.format(ctx.getInfo() + e.getMessage());
                result.addError(info);
            }
        });
        // The result data is the comma-joined numbers of all organisations marked changed.
        result.setData(changedEntityIds.stream().map(s -> writeEntityId2Numbers.get(s)).collect(Collectors.joining(",")));
        return result;
    }

    private static void updateMutual(DynamicObject mutual, String realnumber, Object val) {
        // No reciprocal row means nothing to keep in step.
        if (mutual == null) {
            return;
        }
        int precison = RateFormulaProvider.getPrecision(mutual);
        // A null value clears the reciprocal field, mirroring a cleared rate.
        if (val == null) {
            mutual.set(realnumber, null);
        } else if (val instanceof BigDecimal) {
            BigDecimal data = (BigDecimal) val;
            //val可能是be 运算后的数字，精度更高，会出现异常
            if (data.compareTo(BigDecimal.ZERO) == 0) {
                // A zero rate gives a zero reciprocal instead of dividing by zero.
                mutual.set(realnumber, BigDecimal.ZERO);
            } else {
                // Reciprocal at the mutual row's own precision, e.g. 0.5 with precision 4 gives
                // 2.0000; a non-null value that is not a BigDecimal leaves the mutual row
                // unchanged.
                mutual.set(realnumber, BigDecimal.ONE.divide((BigDecimal) val, precison, RoundingMode.HALF_UP));
            }
        }

    }


    private static Map<Object, DynamicObject> getExchangeRateData(FixedItem ctx, String type, Set<Long> writeEntityIds, Collection<String> ratefields) {
        Map<Object, DynamicObject> data = new HashMap<>(8);
        // 分享汇率组织
        Set<Long> shareIds = ExchangeRateShareSceneHelper.getRateShareIds(writeEntityIds, ctx.getScenarioNum());
        if (shareIds.size() > 0) {
            // Rows are keyed by primary key, so later puts replace earlier entries with the same
            // key.
            Map<Object, DynamicObject> data1 = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate", String.join(",", ratefields), getQfilter(ctx, type, shareIds, true).toArray());
            data1.forEach((k, v) -> {
                DynamicObject object = data.put(k, v);
            });
        }
        // 非分享汇率组织
        Set<Long> unShareIds = new HashSet<>(writeEntityIds);
        unShareIds.removeAll(shareIds);
        if (writeEntityIds.size() > 0) {
            // Non-shared organisations are queried with their own scenario, and their rows are
            // merged into the same map.
            Map<Object, DynamicObject> data2 = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate", String.join(",", ratefields), getQfilter(ctx, type, unShareIds, false).toArray());
            data2.forEach((k, v) -> {
                DynamicObject object = data.put(k, v);
            });
        }
        return data;
    }

    private static QFBuilder getQfilter(FixedItem ctx, String type, Set<Long> writeEntityIds, Boolean isshare) {
        // Filter on model, scene (0 for shared rates, otherwise the context scenario), fiscal year
        // and period by type, and the given organisation ids.
        QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(ctx.getModelId()));
        if (isshare) {
            qfBuilder.and(new QFBuilder("scene", "=", Long.valueOf(0)));
        } else {
            qfBuilder.and(new QFBuilder("scene", "=", Long.valueOf(ctx.getScenarioId())));
        }
        QFBuilder fyandperiod = QCfilterUtils.getFyAndPeriodFilter(String.valueOf(ctx.getModelId()), String.valueOf(ctx.getFyId()), String.valueOf(ctx.getPeriodId()), type);
        qfBuilder.and(fyandperiod);
        qfBuilder.and(new QFBuilder("entity", "in", writeEntityIds));
        return qfBuilder;
    }


    private static DynamicObjectCollection getWriteRateSchema(Long modelId) {
        // Only organisations flagged as exchange-rate organisations in this model are eligible
        // writers.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("isexchangerate", "=", true));
        // Users with root permission on the model see all of them; other users are limited to
        // organisations in their read-write permission class, so an empty grant yields an id
        // filter on an empty set.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_entitymembertree", String.valueOf(modelId), RequestContext.get().getUserId());
            Set<Long> ids = new HashSet<>(16);
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue()));
            qFilter.and("id", "in", ids);
        }
        // Sorted by level then id, so parents come before deeper levels in the returned
        // collection.
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,longnumber,level,parent.id as parent_id,issharescene", qFilter.toArray(), "level, id");
        return dcs;
    }
}
