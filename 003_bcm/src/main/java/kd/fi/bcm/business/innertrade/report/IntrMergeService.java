/*
 * Builds the merged internal-trade table for one consolidation node. It reads seller-side and
 * buyer-side rows for the node's leaf entities, keeps only usable rows, sums them by key and
 * converts foreign-currency amounts into the target currency. It then joins each seller total to
 * the matching buyer rows, adds balance-difference rows, reuses editable values from merge data
 * already stored, and evaluates every formula field per row. generate() must run prepareData,
 * generateData and formatMergeData in that order, because they share sellerTable, buyerTable,
 * mergeTable and lastMergeMap. caculate4CslReport instead works on a mergeTable supplied through
 * setMergeTable and only re-evaluates formulas.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.model.EspFormula;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExtRateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 合并处理
 */
public class IntrMergeService {

    /**
     * Passed to convertToTable: TYPE_MERGE selects filterMergeData, while TYPE_BUY and TYPE_SELL
     * go to filterData, where only TYPE_BUY adds the INTR_001 check.
     */
    public static final String TYPE_MERGE = "merge";
    public static final String TYPE_BUY = "buy";
    public static final String TYPE_SELL = "sell";
    /**
     * Joins the parts of every composite key built by getUniqueKey and getReverseUniqueKey.
     */
    public static final String SPLIT_SYMBOL = "_";

    protected WatchLogger log;
    private final IntrMergeContext ctx;
    private IntrTable sellerTable;
    private IntrTable buyerTable;
    private IntrTable mergeTable;
    /**
     * Previous-period merge rows grouped by buyer unique key. prepareData fills it only when a
     * formula reads the previous period's value, and generateData reads it, so it stays empty
     * otherwise.
     */
    Map<String, List<IntrRow>> lastMergeMap = new HashMap<>(16);

    /**
     * The context supplies the parameters, field lists, key lists and leaf-entity map; the
     * shareholder map is written back into it.
     */
    public IntrMergeService(IntrMergeContext ctx) {
        this.log = BcmLogFactory.getWatchLogInstance(this.getClass());
        this.ctx = ctx;
    }

    /**
     * 生成合并数据
     */
    public IntrMergeResult generate() {

        //get data
        prepareData();

        //generate
        generateData();

        //format
        formatMergeData();

        // When this returns, mergeTable holds only the rows built by generateData, with formulas
        // evaluated and defaults applied; the rows loaded by prepareData served only as the source
        // of carried-over values.
        return IntrMergeResult.success(this.mergeTable);
    }

    /**
     * 重新计算
     */
    public IntrMergeResult caculate4CslReport() {

        // This local map hides the field of the same name, so previous-period rows fetched here
        // are used only for this recalculation. The map stays empty unless a previous-period
        // formula exists. mergeTable must already be set, for example through setMergeTable.
        Map<String, List<IntrRow>> lastMergeMap = new HashMap<>(16);

        //过滤后的键名
        List<String> uniqueKeys = ctx.getMergeFieldList().stream()
                .filter(IntrField::isUnique)
                .map(IntrField::getNumber)
                .collect(Collectors.toList());

        // The lookup is keyed by the merge fields flagged unique, not by the buyer unique keys, so
        // the lookup below uses the same key list and matches directly.
        if (ctx.isHaveLyvFormula()) { //存在取上期数的公式，需要获取上期
            log.info("存在取上期数的公式，需要获取上期数。");
            lastMergeMap = getLastMergeData(uniqueKeys);
        }

        //存在ESP公式，需要计算投资关系
        if (ctx.isHaveESPFormula()) {
            // Here the entity numbers come from the merge rows themselves, because no seller or
            // buyer data is loaded in this path.
            Set<String> sellNums = mergeTable.getRows().stream()
                    .map(item -> item.getData().get("entity").toString()).collect(Collectors.toSet());
            log.info("存在ESP公式，需要初始化投资单位信息。");
            initShareholderMap(sellNums);
        }

        // 动态计算每一行的公式
        for (IntrRow rowData : mergeTable.getRows()) {
            // The key is built with the same uniqueKeys list as the grouping in getLastMergeData,
            // so equal field values yield equal strings.
            String uniqueKey = getUniqueKey(rowData, uniqueKeys);
            IntrRow matchLastMergeRow = null;
            if (lastMergeMap.containsKey(uniqueKey)) {
                // Only the first previous-period row under a key is used. Seller, buyer and
                // balance inputs are null, so formulas see an empty seller map and an empty buyer
                // map.
                matchLastMergeRow = lastMergeMap.get(uniqueKey).stream().findFirst().orElse(null);
            }
            //重新计算
            calculateFormula(null, null, null, rowData, null, matchLastMergeRow);
        }

        //format
        formatMergeData();

        // Formatting runs after the formulas, so they work on raw values, not on F7 pairs.
        return IntrMergeResult.success(this.mergeTable);
    }

    /**
     * Runs once per table after formulas. Numeric head fields that are still null become zero.
     * Unless smart merge is on, F7 fields are replaced by a pair of the stored number and the
     * member's display name.
     */
    private void formatMergeData() {
        for (IntrRow row : mergeTable.getRows()) {
            Map<String, Object> item = row.getData();
            for (IntrField field : mergeTable.getHead()) {
                //默认值
                if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())
                        && row.getData().get(field.getNumber()) == null) {
                    row.getData().put(field.getNumber(), BigDecimal.ZERO);
                }
                //F7处理
                if (!ctx.getParam().isSmartMerge() && "F7".equals(field.getShowType())) {
                    item.put(field.getNumber(), getEntityInfo(field, item.get(field.getNumber())));
                }
            }

        }
    }

    /**
     * Finds the member in the dimension derived from the field number and pairs its name with the
     * original value. A null or blank value gives null, so the cell stays empty.
     */
    private Pair<Object, String> getEntityInfo(IntrField field, Object value) {
        if (value != null && !StringUtils.isBlank(value.toString())) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(ctx.getParam().getModelNumber(), IntrReportHelper.getDimNumber(field.getNumber()), value.toString());
            return Pair.onePair(value, node.getName());
        }
        return null;
    }

    /**
     * 准备销售方，采购方，合并方数据
     */
    private void prepareData() {

        // Leaf-entity tuples are used throughout: item2 is a set of '!'-separated long numbers,
        // item3 is the entity's currency, and item4 goes into the exchange-rate query.
        Set<String> orgNums = ctx.getLeafEntitys().keySet();

        //销售方数据
        DynamicObjectCollection sellerDataDyn = QueryIntrDataHelper.querySellerOrBuyerData(ctx.getParam().getModel().p2
                , ctx.getSellerExtModel().p2, ctx.getParam().getScenario().p2
                , ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, orgNums);

        log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，参与运算的销售方数据条数：%s条"
                , ctx.getParam().getModel().p2, ctx.getSellerExtModel().p2, orgNums, ctx.getParam().getScenario().p2
                , ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, sellerDataDyn.size()));

        //将销售方数据转化为表格对象
        List<IntrRow> sellerRows = this.convertToTable(ctx.getSellerFieldList(), sellerDataDyn, TYPE_SELL);

        // Seller and buyer rows are fetched with the same period, scenario, currency and entity
        // list; only the extension model differs.
        log.info(String.format("过滤后的销售方数据条数：%s条", sellerRows.size()));

        //采购方数据
        DynamicObjectCollection buyerDataDyn = QueryIntrDataHelper.querySellerOrBuyerData(ctx.getParam().getModel().p2
                , ctx.getBuyerExtModel().p2, ctx.getParam().getScenario().p2
                , ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, orgNums);

        log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，参与运算的采购方数据条数：%s条"
                , ctx.getParam().getModel().p2, ctx.getBuyerExtModel().p2, orgNums, ctx.getParam().getScenario().p2
                , ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, buyerDataDyn.size()));

        //将采购方数据转化为表格对象
        List<IntrRow> buyerRows = this.convertToTable(ctx.getBuyerFieldList(), buyerDataDyn, TYPE_BUY);

        // Seller rows are then summed per seller unique key. Buyer rows are summed per buyer
        // unique key with entity and internalcompany swapped, so B's record of buying from A lands
        // on the same key as A's record of selling to B.
        log.info(String.format("过滤后的采购方数据条数：%s条", buyerRows.size()));

        //分组合并节点对销售方数据进行合并
        this.sellerTable = this.combineData(ctx.getSellerFieldList(), sellerRows.stream()
                .collect(Collectors.groupingBy(item -> this.getUniqueKey(item, ctx.getSellerUniqueKeys()))));

        //翻转用采购方唯一键对采购方数据进行分组合并
        this.buyerTable = this.combineData(ctx.getBuyerFieldList(), buyerRows.stream()
                .collect(Collectors.groupingBy(item -> this.getReverseUniqueKey(item, ctx.getBuyerUniqueKeys()))));

        // Fetched with the buyer unique keys, the same key list generateData uses to look rows up
        // in lastMergeMap.
        if (ctx.isHaveLyvFormula()) { //存在取上期数的公式，需要获取上期
            log.info("存在取上期数的公式，需要获取上期数。");
            lastMergeMap = getLastMergeData(ctx.getBuyerUniqueKeys());
        }

        //存在ESP公式，需要计算投资关系
        if (ctx.isHaveESPFormula()) {
            log.info("存在ESP公式，需要初始化投资单位信息。");
            // For buyer rows the counterparty is the selling company, so both sides yield seller
            // entity numbers for the shareholder lookup.
            Set<String> allSellNum = new HashSet<>(16);
            for (IntrRow row : sellerTable.getRows()) {
                allSellNum.add(row.getData().get("entity").toString());
            }
            for (IntrRow row : buyerTable.getRows()) {
                allSellNum.add(row.getData().get("internalcompany").toString());
            }
            this.initShareholderMap(allSellNum);
        }

        //记账币种为非本位币的组织
        Set<String> convertOrgs = this.sellerTable.getRows().stream()
                .map(item -> item.getData().get("entity").toString())
                .filter(orgNum -> !ctx.getCurrency().p2.equals(ctx.getLeafEntitys().get(orgNum).item3))
                .collect(Collectors.toSet());

        // Buyer rows add their own booking entity too. Collecting into a set means each entity's
        // rate is queried once.
        convertOrgs.addAll(this.buyerTable.getRows().stream()
                .map(item -> item.getData().get("entity").toString())
                .filter(orgNum -> !ctx.getCurrency().p2.equals(ctx.getLeafEntitys().get(orgNum).item3))
                .collect(Collectors.toSet()));

        //机构汇率
        Map<String, RateModel> orgRateMap = convertOrgs.stream().collect(Collectors.toMap(orgNum -> orgNum, orgNum -> {
            // One exchange query per entity whose currency differs from the target currency;
            // entities already in the target currency get no entry and convert() leaves them
            // untouched.
            FourTuple<String, Set<String>, String, Long> tuple = ctx.getLeafEntitys().get(orgNum);
            return ExchangeQueryService.queryExchange(ctx.getParam().getModel().p1
                    , ctx.getParam().getScenario().p1, ctx.getParam().getYear().p1, ctx.getParam().getPeriod().p1,
                    tuple.item4, tuple.item3, ctx.getCurrency().p2);
        }));

        //将不同币种的数据转化为本位币金额
        this.sellerTable.getRows().forEach(item -> this.convert(this.sellerTable.getHead(), orgRateMap, item));

        // Conversion runs after summing, so each summed amount is converted once with its entity's
        // rate.
        this.buyerTable.getRows().forEach(item -> this.convert(this.buyerTable.getHead(), orgRateMap, item));

        //查询合并方数据
        DynamicObjectCollection mergeDataDyn = QueryIntrDataHelper.queryMergeData(ctx.getParam().getModel().p2,
                ctx.getMergeExtModel().p2, ctx.getParam().getEntity().p2,
                ctx.getParam().getScenario().p2, ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2
                , ctx.getCurrency().p2);

        log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，参与运算的合并方数据条数：%s条"
                , ctx.getParam().getModel().p2, ctx.getMergeExtModel().p2, ctx.getParam().getEntity().p2, ctx.getParam().getScenario().p2
                , ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, mergeDataDyn.size()));

        // Stored data of the current node, kept only when in the target currency. generateData
        // reads these rows to carry over editable values before replacing them.
        this.mergeTable = new IntrTable(ctx.getMergeFieldList(), this.convertToTable(ctx.getMergeFieldList(), mergeDataDyn, TYPE_MERGE));

        log.info(String.format("过滤后的合并方数据条数：%s条", this.mergeTable.getRows().size()));
    }

    /**
     * Fills the context's shareholder map with one controlling shareholder per investee. An
     * investee already mapped keeps its entry, and when the query returns several rows only the
     * first one seen for an investee is stored. An empty input set skips the query.
     */
    private void initShareholderMap(Set<String> allSellNum) {
        if (CollectionUtils.isEmpty(allSellNum)) {
            return;
        }
        QFilter modelQf = new QFilter("model", "=", ctx.getParam().getModel().p1);
        modelQf.and("investeecompany.number", "in", allSellNum);
        //多个控股关系暂时取第一个
        modelQf.and("iscontrol", "=", "1");
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_invsharerela", "shareholder.number,investeecompany.number", new QFilter[]{modelQf});
        if (CollectionUtils.isNotEmpty(list)) {
            for (DynamicObject doc : list) {
                String investeecompany = doc.getString("investeecompany.number");
                if (!ctx.getShareholderMap().containsKey(investeecompany)) {
                    ctx.getShareholderMap().put(investeecompany, doc.getString("shareholder.number"));
                }
            }
        }
    }

    /**
     * 从核算维度上多组织进行合并
     */
    private IntrTable combineData(List<IntrField> fieldList, Map<String, List<IntrRow>> rows) {

        // Produces one row per group. Buyer unique key fields are copied, so when they differ
        // inside a group the last row's value stays. Numeric fields are summed with null treated
        // as zero, for example 100 and 50.5 give 150.5. Fields of any other kind are dropped.
        List<IntrRow> result = new ArrayList<>(16);
        for (Map.Entry<String, List<IntrRow>> kv : rows.entrySet()) {

            Map<String, Object> data = new HashMap<>(fieldList.size());

            for (IntrRow item : kv.getValue()) {
                for (IntrField field : fieldList) {
                    //采购方唯一字段不进行合并
                    if (ctx.getBuyerUniqueKeys().contains(field.getNumber())) {
                        data.put(field.getNumber(), item.getData().get(field.getNumber()));
                    } else if (IntrConstant.DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                        data.put(field.getNumber(), this.getBigDecimalValue(data.get(field.getNumber())).add(this.getBigDecimalValue(item.getData().get(field.getNumber()))));
                    }
                }
            }

            result.add(new IntrRow(data));
        }
        return new IntrTable(fieldList, result);
    }

    /**
     * Null counts as zero; anything else is parsed from its text, so non-numeric text raises
     * NumberFormatException.
     */
    private BigDecimal getBigDecimalValue(Object value) {
        return value == null ? BigDecimal.ZERO : NumberUtils.createBigDecimal(value.toString());
    }

    /**
     * 将查询出来的动态对象集合转化为表格
     */
    private List<IntrRow> convertToTable(List<IntrField> fieldList, DynamicObjectCollection dataDyns, String type) {
        // Each row that passes the filter for its side is copied field by field from the bound
        // database column into a map keyed by field number.
        List<IntrRow> rows = new ArrayList<>(16);

        for (DynamicObject dyn : dataDyns) {
            boolean isCollect = TYPE_MERGE.equals(type) ? this.filterMergeData(dyn) : this.filterData(dyn, type);
            if (isCollect) {

                Map<String, Object> data = new HashMap<>(ctx.getSellerFieldList().size());

                Boolean isDiff = Boolean.FALSE;
                //取出需要参与合并的数据
                for (IntrField field : fieldList) {
                    data.put(field.getNumber(), dyn.get(field.getBoundField()));

                    //存在差异行
                    if (TYPE_MERGE.equals(type) && "INTR_000".equals(field.getNumber())
                            && IntrConstant.getDiffText().equals(dyn.get(field.getBoundField()))) {
                        isDiff = Boolean.TRUE;
                    }
                }
                // The database id is kept with the row. A merge row whose INTR_000 holds the
                // difference text is flagged as a difference row, which later matching compares.
                rows.add(new IntrRow(Long.valueOf(dyn.getLong("id")), isDiff, data));
            }
        }
        return rows;
    }

    /**
     * 将非本位币金额转化为本位币
     */
    private void convert(List<IntrField> fieldList, Map<String, RateModel> orgRateMap, IntrRow row) {
        //记账组织
        String orgNum = row.getData().get("entity").toString();

        // Conversion is decided per row by its booking entity's currency, looked up in the
        // leaf-entity map.
        String orgCurrency = this.ctx.getLeafEntitys().get(orgNum).item3;

        //非本位币数据折算为本位币
        if (!this.ctx.getCurrency().p2.equals(orgCurrency)) {

            // A missing rate model fails only when a non-blank convertible value is actually met,
            // so rows with empty amounts pass.
            RateModel rateModel = orgRateMap.get(orgNum);

            for (IntrField field : fieldList) {
                //币别转换
                if (StringUtils.isNotBlank(field.getConverType()) && !ExtRateTypeEnum.NUM.index.equals(field.getConverType())
                        && IntrConstant.DIGITAL_DATA_TYPE.contains(field.getDataType())) {

                    Object value = row.getData().get(field.getNumber());

                    if (value != null && !StringUtils.isBlank(value.toString())) {

                        BigDecimal orginValue = NumberUtils.createBigDecimal(value.toString());

                        BigDecimal rate = null;

                        if (rateModel == null) {
                            log.error(String.format("找不到对应的汇率，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s"
                                    , ctx.getParam().getModel().p2, ctx.getParam().getScenario().p2, orgNum, ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, orgCurrency, ctx.getCurrency().p2));
                            throw new KDBizException(String.format(ResManager.loadKDString("找不到对应的汇率，请查询“汇率管理”配置，组织编码：%1$s，财年：%2$s，期间：%3$s，原币：%4$s，目标币：%5$s", "IntrMergeService_1", "fi-bcm-business", new Object[0]),
                                        orgNum, ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, orgCurrency, ctx.getCurrency().p2));
                        }

                        // Only CUR (average rate) and DEFAULT (period-end rate) produce a rate;
                        // any other non-NUM type leaves rate null and raises the second error
                        // below.
                        if (ExtRateTypeEnum.CUR.index.equals(field.getConverType())) {
                            rate = rateModel.getAverageRate();
                        }
                        if (ExtRateTypeEnum.DEFAULT.index.equals(field.getConverType())) {
                            rate = rateModel.getPeriodendRate();
                        }

                        if (rate != null) {
                            BigDecimal result = null;
                            // The rate model decides the direction: a value of 100 at a rate of
                            // 6.5 gives 650 when multiplying, or 15.384615384615385 when dividing
                            // with 15 decimals rounded half-up.
                            if (rateModel.isMultiply()) {
                                result = orginValue.multiply(rate);
                            } else {
                                result = orginValue.divide(rate, 15, RoundingMode.HALF_UP);
                            }
                            // The converted amount replaces the original in place, so later
                            // summing and key building see target-currency values.
                            row.getData().put(field.getNumber(), result);
                        } else {
                            log.error(String.format("找不到对应的%s，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s"
                                    , field.getConverType(), ctx.getParam().getModel().p2, ctx.getParam().getScenario().p2, orgNum, ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, orgCurrency, ctx.getCurrency().p2));
                            throw new KDBizException(String.format(ResManager.loadKDString("找不到对应的%1$s，请查询“汇率管理”配置，组织编码：%2$s，财年：%3$s，期间：%4$s，原币：%5$s，目标币：%6$s", "IntrMergeService_2", "fi-bcm-business", new Object[0]),
                                    field.getConverType(), orgNum, ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, orgCurrency, ctx.getCurrency().p2));
                        }
                    } else {
                        //值为空时跳过该字段的折算
                        continue;
                    }
                }
            }
        }
    }

    /**
     * 过滤数据，保留两端都有内部交易的数据
     */
    private boolean filterData(DynamicObject dyn, String type) {

        //卖方不进行过滤
        if (TYPE_BUY.equals(type)) {
            //跳过不参与内部交易的数据
            if (StringUtils.isBlank(dyn.getString(ctx.getMergeFieldMap().get("INTR_001").getBoundField()))) {
                // Buyer rows with no value in the INTR_001 column take no part in the merge;
                // seller rows skip this check.
                return false;
            }
        }

        // A row is kept only if the row's currency is the entity's own currency and some pair of
        // long numbers for the entity and its counterparty has the current node as common parent.
        FourTuple<String, Set<String>, String, Long> orgInfo = ctx.getLeafEntitys().get(dyn.get("entity").toString());

        //数据的币别必须与组织的本位币一致
        if (!orgInfo.item3.equals(dyn.getString("currency"))) {
            return false;
        }

        //组织与往来组织的公共父节点必须为当前合并节点
        boolean isCommon = Boolean.FALSE;

        // Entities can appear under several parents, so every combination of the two entities'
        // long numbers is tried until one matches.
        for (String orgLongNum : orgInfo.item2) {
            for (String icLongNum : ctx.getLeafEntitys().get(dyn.get("internalcompany").toString()).item2) {
                String commonNumber = this.getCommonParentEntity(orgLongNum, icLongNum);
                if (ctx.getParam().getEntity().p3.equals(commonNumber)) {
                    isCommon = Boolean.TRUE;
                    break;
                }
            }
            if (isCommon) {
                break;
            }
        }

        if (!isCommon) {
            return false;
        }

        return true;
    }

    /**
     * Returns the shared leading segments of two '!'-separated paths. Examples: "A!B!C" and
     * "A!B!D" give "A!B"; "A!B" and "A!B!C" give "A", because the shared part covers the whole
     * shorter path; "A" and "A!B" give "A"; different roots give an empty string.
     */
    private String getCommonParentEntity(String longNum1, String longNum2) {
        String[] split1 = longNum1.split("!");
        String[] split2 = longNum2.split("!");
        int length = Math.min(split2.length, split1.length);
        List<String> comParent = new ArrayList<>(length - 1);
        int i = 0;
        while (i < length) {
            if (split1[i].equals(split2[i])) {
                comParent.add(split1[i]);
            } else {
                break;
            }
            i++;
        }
        // 公共部分覆盖较短路径的全长且多于一级时，
        // 公共父节点需要退一级
        int start = comParent.size();
        // When one path is a prefix of the other, the shorter path's own last node is dropped so
        // that the parent one level up is returned, except when only one level is shared.
        if (length == start && start > 1) {
            comParent.remove(comParent.size() - 1);
        }
        return String.join("!", comParent);
    }

    //过滤合并表的数据
    private boolean filterMergeData(DynamicObject dyn) {
        // Merge data is kept only when it is already in the target currency; it is never
        // converted.
        return this.ctx.getCurrency().p2.equals(dyn.getString("currency"));
    }

    /**
     * 进行合并运算
     */
    private void generateData() {
        //卖方
        Map<String, IntrRow> sellerDataMap = new HashMap<>(16);

        //所有的键名
        Set<String> allKey = new TreeSet<>();
        // Seller rows are indexed by join key. If several summed seller rows share a join key, the
        // later one replaces the earlier in this map.
        for (IntrRow row : this.sellerTable.getRows()) {
            String sellerKey = getUniqueKey(row, ctx.getJoinKeys());
            sellerDataMap.put(sellerKey, row);
            allKey.add(sellerKey);
        }

        //用关联字段锁定采购方数据
        Map<String, List<IntrRow>> buyerDataMap = this.buyerTable.getRows().stream()
                .collect(Collectors.groupingBy(item -> this.getReverseUniqueKey(item, ctx.getJoinKeys())));
        // TreeSet keeps keys sorted, so merge rows come out in key order and each key present on
        // either side is handled once.
        allKey.addAll(buyerDataMap.keySet());

        //存在余额差异的数据
        Multimap<String, IntrRow> diffRowMap = ArrayListMultimap.create();

        List<IntrRow> mergeData = new ArrayList<>(16);
        //合并数据关联采购方数据
        Multimap<String, IntrRow> mergeMap = ArrayListMultimap.create();

        // Join key to a one-field row holding the difference amount under the buy field;
        // calculateFormula receives it as the balance row.
        Map<String, IntrRow> balanceMap = new HashMap<>();
        for (String joinKey : allKey) {
            List<IntrRow> buyerRows = buyerDataMap.get(joinKey);
            IntrRow sellerRow = sellerDataMap.get(joinKey);
            // With buyer rows, one merge row is made per buyer row. Join-key fields and INTR_001
            // come from the seller row first, or from the buyer row with entity and
            // internalcompany swapped.
            if (buyerRows != null) {
                //一对多，以采购方为基准，参与合并的字段赋值
                for (IntrRow row : buyerRows) {
                    Map<String, Object> mergeItem = new HashMap<>(16);
                    for (IntrField field : ctx.getMergeFieldList()) {
                        if (field.isJoinKey() || "INTR_001".equals(field.getNumber())) {
                            //关联字段双方都有取销售方，单方都有取存在的一方,如果都没有为空
                            this.initMergeFieldValue(sellerRow, row, mergeItem, field);
                        }
                    }
                    IntrRow mergeRow = new IntrRow(mergeItem);

                    mergeMap.put(this.getUniqueKey(mergeRow, ctx.getBuyerUniqueKeys()), mergeRow);
                    mergeData.add(mergeRow);
                }
                //计算余额差异
                IntrRow diffRow = this.calculateMergeFormula(sellerRow, buyerRows);
                if (diffRow != null) {
                    mergeData.add(diffRow);
                    mergeMap.put(this.getUniqueKey(diffRow, ctx.getBuyerUniqueKeys()), diffRow);
                    //将数据存入余额差异map中
                    balanceMap.put(joinKey, getBalanceRow(diffRow));
                    diffRowMap.put(this.getUniqueKey(diffRow, ctx.getJoinKeys()), diffRow);
                }
            } else {
                //一对零，以销货方为基准，参与合并的字段赋值
                if (sellerRow != null) {

                    //多余集团内部销售合并，不参与剩余采购公式
                    if (StringUtils.isNotBlank(ctx.getIntrCheckParam().getMfFormulaText())) {
                        //剩余采购金额显示
                        IntrRow diffRow = calculateMergeFormula(sellerDataMap.get(joinKey), null);
                        if (diffRow != null) {
                            mergeData.add(diffRow);
                            mergeMap.put(this.getUniqueKey(diffRow, ctx.getBuyerUniqueKeys()), diffRow);
                            //将数据存入余额差异map中
                            balanceMap.put(joinKey, getBalanceRow(diffRow));
                            diffRowMap.put(this.getUniqueKey(diffRow, ctx.getJoinKeys()), diffRow);
                        }
                    } else {
                        //标记无差异标识
                        Map<String, Object> mapRow = new HashMap<>();
                        mapRow.put("INTR_001", IntrConstant.getBisNoDiffType());
                        IntrRow mergeRow = new IntrRow(mapRow);
                        // buyerRows is null here, so the key values come from the seller row only.
                        this.initUniqueKeyValue(sellerRow, buyerRows, mergeRow);
                        mergeData.add(mergeRow);
                    }
                }
            }
        }

        //沿用已有合并数据中非只读字段的值，差异行按采购金额置0后的唯一键匹配
        int index = ctx.getBuyerUniqueKeys().indexOf(ctx.getIntrCheckParam().getBuyFieldNum());
        if (CollectionUtils.isNotEmpty(mergeTable.getRows())) {
            Map<String, List<IntrRow>> oldMergeMap = mergeTable.getRows().stream().collect(Collectors.groupingBy(item -> getUniqueKey(item, ctx.getBuyerUniqueKeys())));
            for (String unKey : mergeMap.keySet()) {
                List<IntrRow> oldRows = null;
                for (IntrRow row : mergeMap.get(unKey)) {
                    // Stored difference rows were saved with their buy amount zeroed by
                    // calculateFormula, while a new difference row holds the actual difference, so
                    // their key is rebuilt with zero before looking up the old rows.
                    if (index >= 0 & row.isDiffRow()) {
                        //获取原唯一键
                        String specialOldUnKey = getSpecialOldUnKey(row);
                        oldRows = oldMergeMap.get(specialOldUnKey);
                    } else {
                        oldRows = oldMergeMap.get(unKey);
                    }
                    // Only an old row with the same difference flag is matched, and all
                    // non-read-only fields are copied from the first such row, nulls included.
                    if (CollectionUtils.isNotEmpty(oldRows)) {
                        Optional<IntrRow> matchRow = oldRows.stream()
                                .filter(item -> row.isDiffRow() == item.isDiffRow()).findFirst();
                        matchRow.ifPresent(temp -> {
                            for (IntrField field : ctx.getMergeFieldList()) {
                                if (!field.isReadOnly()) {
                                    row.getData().put(field.getNumber(), temp.getData().get(field.getNumber()));
                                }
                            }
                        });
                    }
                }
            }
        }

        // 动态计算每一行的公式
        for (IntrRow mergeRow : mergeData) {

            // Each merge row's join key is rebuilt from its own data, so it finds the same seller
            // row and buyer group it was built from.
            String joinKey = getUniqueKey(mergeRow, ctx.getJoinKeys());

            IntrRow sellerRow = sellerDataMap.get(joinKey);

            List<IntrRow> buyerRows = buyerDataMap.get(joinKey);

            String uniqueKey = getUniqueKey(mergeRow, ctx.getBuyerUniqueKeys());

            // The specific buyer row is the one with the same difference flag whose swapped buyer
            // unique key equals this row's unique key; difference rows usually find none.
            IntrRow matchBuyRow = null;
            if (CollectionUtils.isNotEmpty(buyerRows)) {
                matchBuyRow = buyerRows.stream().filter(row -> mergeRow.isDiffRow() == row.isDiffRow())
                        .filter(row -> getReverseUniqueKey(row, ctx.getBuyerUniqueKeys()).equals(uniqueKey)).findFirst().orElse(null);
            }
            IntrRow matchLastMergeRow = null;
            if (lastMergeMap != null && lastMergeMap.containsKey(uniqueKey)) {
                matchLastMergeRow = lastMergeMap.get(uniqueKey).stream()
                        .filter(item -> mergeRow.isDiffRow() == item.isDiffRow()).findFirst().orElse(null);
            }
            // The balance row is passed for every row under the join key, not only the difference
            // row.
            this.calculateFormula(sellerRow, matchBuyRow, buyerRows, mergeRow, balanceMap.get(joinKey), matchLastMergeRow);
        }

        // Replaces the loaded merge rows; editable values have already been copied across.
        this.mergeTable.setRows(mergeData);
    }

    /**
     * Returns the ctrlorg number of the entity tree member with the given id, or null when no
     * member has that id.
     */
    private String getHoldingEntityNum(Long entityId) {
        DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number,ctrlorg.number", new QFilter[]{new QFilter("id", "=", entityId)});
        if (entity != null) {
            return entity.getString("ctrlorg.number");
        }
        return null;
    }

    /**
     * 获取采购金额置0后的原唯一键
     */
    private String getSpecialOldUnKey(IntrRow row) {
        // Works on a copy so that the live difference row keeps its difference amount. The zero is
        // stripped of trailing zeros to match how getDefaultValue formats numbers, so the key part
        // reads "0" as for stored rows.
        Map<String, Object> data = new HashMap<>(16);
        data.putAll(row.getData());
        data.put(ctx.getIntrCheckParam().getBuyFieldNum(), BigDecimal.ZERO.stripTrailingZeros());
        IntrRow specialRow = new IntrRow(row.getId(), row.isDiffRow(), data);
        return getUniqueKey(specialRow, ctx.getBuyerUniqueKeys());
    }

    /**
     * 获取余额差异数据
     */
    private IntrRow getBalanceRow(IntrRow diffRow) {
        // Holds only the buy field, carrying the difference amount that calculateFormula appends
        // to the buyer row list.
        Map<String, Object> balanceData = new HashMap<>(1);
        balanceData.put(ctx.getIntrCheckParam().getBuyFieldNum(), diffRow.getData().get(ctx.getIntrCheckParam().getBuyFieldNum()));
        return new IntrRow(balanceData);
    }

    /**
     * The carry helper returns the previous period's id and fiscal-year number. When there is no
     * previous period, or either member cannot be found, an empty map is returned and
     * previous-period formulas get no row.
     */
    private Map<String, List<IntrRow>> getLastMergeData(List<String> uniqueKeys) {
        org.apache.commons.lang3.tuple.Pair<Long, String> lastCarry = CarryServiceHelper.getEntityCarryLast(ctx.getParam().getModel().p1,
                ctx.getParam().getScenario().p1, ctx.getParam().getYear().p1, ctx.getParam().getPeriod().p1,
                ctx.getParam().getEntity().p1);
        if (lastCarry == null || lastCarry.getLeft().equals(0L) || lastCarry.getRight().equals("")) {
            log.error(String.format("year=%s,period=%s,找不到上期财年期间，所选财年可能为当前体系的第一个财年，没有上期。", ctx.getParam().getYear(), ctx.getParam().getPeriod()));
            return new HashMap<>(1);
        }
        //取当前期间模板生成的数据
        String extModel = ctx.getMergeExtModel().p2;

        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(ctx.getParam().getModelNumber(), lastCarry.getRight());
        //取数错误
        if (IDNumberTreeNode.NotFoundTreeNode == yearNode) {
            log.error(String.format("modelNum=%s,yearNum=%s,Memberreader找不到数据。", ctx.getParam().getModelNumber(), lastCarry.getRight()));
            return new HashMap<>(1);
        }

        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(ctx.getParam().getModel().p1, lastCarry.getLeft());
        //取数错误
        if (IDNumberTreeNode.NotFoundTreeNode == periodNode) {
            log.error(String.format("modelId=%s,periodId=%s,Memberreader找不到数据。", ctx.getParam().getModel().p1, lastCarry.getLeft()));
            return new HashMap<>(1);
        }

        // Data of the previous period is read under the merge node of the template version valid
        // then; if that lookup throws, the current merge extension model is used instead.
        try {
            DynamicObject versionTmpl = IntrTemplateHelper.getVerionTemplateInfo(
                    ctx.getParam().getModel().p1, yearNode.getId(), lastCarry.getLeft(), ctx.getParam().getTemplateId());
            extModel = versionTmpl.getString("mergenode.number");
        } catch (Exception e) {
            log.error("查找有效版本的模板出现异常。", e);
        }
        DynamicObjectCollection mergeDataDyn = QueryIntrDataHelper.queryMergeData(ctx.getParam().getModel().p2,
                extModel, ctx.getParam().getEntity().p2,
                ctx.getParam().getScenario().p2, yearNode.getNumber(), periodNode.getNumber()
                , ctx.getCurrency().p2);
        log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，上期合并方数据条数：%s条"
                , ctx.getParam().getModel().p2, extModel, ctx.getParam().getEntity().p2, ctx.getParam().getScenario().p2
                , yearNode.getNumber(), periodNode.getNumber(), ctx.getCurrency().p2, mergeDataDyn.size()));
        // Rows go through the merge-data filter, so only target-currency rows are kept, grouped by
        // the caller's key list.
        return this.convertToTable(ctx.getMergeFieldList(), mergeDataDyn, TYPE_MERGE).stream()
                .collect(Collectors.groupingBy(item -> getUniqueKey(item, uniqueKeys)));
    }

    /**
     * 获取组织匹配的特殊结转配置
     */
    private DynamicObject getSpecialCarrymap(Long entityId, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Rows are read in descending special-entry sequence, so the highest sequence whose
        // before-period matches and whose entity scope covers the entity wins. Each scope entry is
        // a map with id, number, scope and pid, which MembRangeItem expands into member ids. null
        // means no match.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);

        DynamicObjectCollection allDoc = QueryServiceHelper.query("bcm_carrymap", "id,specialentry.dimensionscope,specialentry.beforeperiod.fbasedataid.id,specialentry.sourceperiod.id,specialentry.seq", qf.toArray(), "specialentry.seq desc");

        for (DynamicObject doc : allDoc) {
            if (periodId.equals(doc.getLong("specialentry.beforeperiod.fbasedataid.id"))) {
                String jsonStr = doc.getString("specialentry.dimensionscope");
                if (StringUtils.isNotBlank(jsonStr)) {
                    Map<String, Object> jsonMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
                    if (jsonMap.containsKey("entity")) {
                        List entityList = (List) jsonMap.get("entity");
                        if (entityList != null && entityList.size() > 0) {
                            for (Object entity : entityList) {
                                Map<String, String> entityMap = (Map) entity;
                                Set<Object> entityIds = new HashSet<>(16);
                                new MembRangeItem("bcm_entitymembertree", Long.valueOf(Long.parseLong(entityMap.get("id"))), entityMap.get("number"),
                                        Integer.parseInt(entityMap.get("scope")), !StringUtils.isEmpty(entityMap.get("pid")), modelId)
                                        .matchItems(e -> entityIds.add(e.id));
                                if (entityIds.contains(entityId)) {
                                    return doc;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the carry map row whose entry has the given current period for the model, scenario
     * and year, or null when none exists.
     */
    private DynamicObject getCarrymap(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("entryentity.curperiod", "=", periodId);
        return QueryServiceHelper.queryOne("bcm_carrymap", "id,entryentity.curyear,entryentity.curperiod,entryentity.lastscenario,entryentity.lastyear,entryentity.lastperiod", qf.toArray());
    }

    /**
     * 行差异
     */
    private IntrRow calculateMergeFormula(IntrRow sellerRow, List<IntrRow> buyerRows) {

        // No difference row is made without a difference formula text, or when both sides are
        // absent.
        if ((sellerRow == null && buyerRows == null) || StringUtils.isEmpty(ctx.getIntrCheckParam().getMfFormulaText())) {
            return null;
        }
        BigDecimal buySum = BigDecimal.ZERO;
        //采购方相同关联字段采购上金额求和
        if (CollectionUtils.isNotEmpty(buyerRows)) {
            // Example: a sell amount of 1000 against buy amounts of 600 and 300 gives a difference
            // of 100; if the buys total 1000, no row is made.
            for (IntrRow buyerRow : buyerRows) {
                BigDecimal temp = (BigDecimal) buyerRow.getData().get(ctx.getIntrCheckParam().getBuyFieldNum());
                if (temp != null) {
                    buySum = buySum.add(temp);
                }
            }
        }
        //销售方采购上金额
        BigDecimal sellValue = BigDecimal.ZERO;
        if (sellerRow != null && sellerRow.getData().get(ctx.getIntrCheckParam().getSellFieldNum()) != null) {
            sellValue = (BigDecimal) sellerRow.getData().get(ctx.getIntrCheckParam().getSellFieldNum());
        }

        BigDecimal diffValue = sellValue.subtract(buySum);
        if (diffValue.compareTo(BigDecimal.ZERO) != 0) {
            //销售方与采购方金额存在差额
            Map<String, Object> mapRow = new HashMap<>();
            // The difference row carries the configured business type, the difference in the buy
            // field and the difference text in INTR_000, and is flagged so matching by flag works.
            mapRow.put(ctx.getIntrCheckParam().getBisNum(), ctx.getIntrCheckParam().getFillBisType());
            mapRow.put(ctx.getIntrCheckParam().getBuyFieldNum(), diffValue);
            mapRow.put("INTR_000", IntrConstant.getDiffText());
            IntrRow mergeRow = new IntrRow(mapRow);
            mergeRow.setDiffRow(true);
            this.initUniqueKeyValue(sellerRow, buyerRows, mergeRow);
            return mergeRow;
        }
        return null;
    }

    /**
     * 初始化默认数据
     */
    private void initUniqueKeyValue(IntrRow sellerRow, List<IntrRow> buyerRows, IntrRow mergeRow) {
        // INTR_001, INTR_000 and the buy field are skipped because the caller has already set
        // them. Other key values come from the seller, or else from the first buyer row with
        // entity and internalcompany swapped. Null values are also stored.
        for (String key : ctx.getBuyerUniqueKeys()) {
            if (!"INTR_001".equals(key) && !"INTR_000".equals(key)
                    && !(ctx.getIntrCheckParam().getBuyFieldNum() != null && ctx.getIntrCheckParam().getBuyFieldNum().equals(key))) {
                Object value = sellerRow != null ? sellerRow.getData().get(key) : null;
                if (Objects.isNull(value) && buyerRows != null && !buyerRows.isEmpty()) {
                    IntrRow intrRow = buyerRows.get(0);
                    if ("entity".equals(key)) {
                        value = intrRow.getData().get("internalcompany");
                    } else if ("internalcompany".equals(key)) {
                        value = intrRow.getData().get("entity");
                    } else {
                        value = intrRow.getData().get(key);
                    }
                }
                mergeRow.getData().put(key, value);
            }
        }
    }

    /**
     * 初始化默认数据
     * 增加处理关联字段被多个产品用到情况
     */
    private void initMergeFieldValue(IntrRow sellerRow, IntrRow buyerRow, Map<String, Object> mergeData, IntrField field) {
        // The seller's value wins. The buyer row is used only when the seller has no value; for
        // entity and internalcompany its opposite column is read. A value that stays null is left
        // out, so the key falls back to its default.
        Object value = null;
        if (sellerRow != null && sellerRow.getData().containsKey(field.getNumber())) {
            value = sellerRow.getData().get(field.getNumber());
        }
        if (value == null && buyerRow != null && buyerRow.getData().containsKey(field.getNumber())) {
            if ("entity".equals(field.getNumber())) {
                value = buyerRow.getData().get("internalcompany");
            } else if ("internalcompany".equals(field.getNumber())) {
                value = buyerRow.getData().get("entity");
            } else {
                value = buyerRow.getData().get(field.getNumber());
            }
        }
        if (value != null) {
            mergeData.put(field.getNumber(), value);
        }
    }

    /**
     * 获取组合键名
     */
    private String getUniqueKey(IntrRow row, List<String> uniqueKeys) {
        // Values follow the order of the key list. Example: entity "A", internalcompany "B" and an
        // amount of 12.50 give "A_B_12.5". A missing numeric value reads "0" and any other missing
        // value reads as empty.
        List<String> uks = new ArrayList<>(16);
        uniqueKeys.forEach(field -> uks.add(this.getDefaultValue(row.getData(), field).toString()));

        return String.join(SPLIT_SYMBOL, uks);
    }

    /**
     * 获取默认值
     */
    private Object getDefaultValue(Map<String, Object> dataMap, String field) {
        // Whether a field is numeric is decided from the merge field definitions, even when seller
        // or buyer rows are keyed. Stripping trailing zeros makes 12.50 and 12.5 give the same
        // key.
        if (dataMap == null || dataMap.get(field) == null) {
            Object defaultValue = "";
            IntrField intrField = ctx.getMergeFieldMap().get(field);
            if (intrField != null && IntrConstant.DB_DIGITAL_DATA_TYPE.contains(intrField.getDataType())) {
                defaultValue = BigDecimal.ZERO.stripTrailingZeros();
            }
            return defaultValue;
        } else {
            Object value = dataMap.get(field);
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).stripTrailingZeros();
            } else {
                return value;
            }
        }
    }


    /**
     * 翻转采购方和销售方字段获取组合键名
     */
    private String getReverseUniqueKey(IntrRow row, List<String> uniqueKeys) {
        // Buyer-side counterpart of getUniqueKey. Example: a buyer row with entity "B" and
        // internalcompany "A", keyed on [entity, internalcompany], gives "A_B", the same key as
        // seller A's row for B.
        Map<String, Object> item = row.getData();
        List<String> uks = new ArrayList<>(16);
        uniqueKeys.forEach(field -> {
            if ("entity".equals(field) || "internalcompany".equals(field)) {
                if ("entity".equals(field)) {
                    uks.add(item.getOrDefault("internalcompany", "").toString());
                }
                if ("internalcompany".equals(field)) {
                    uks.add(item.getOrDefault("entity", "").toString());
                }
            } else {
                uks.add(this.getDefaultValue(item, field).toString());
            }
        });
        return String.join(SPLIT_SYMBOL, uks);
    }

    /**
     * Copies entries into a separate map so formula inputs can change without touching the row's
     * own data map.
     */
    private void convertMapRow(IntrRow intrRow, Map<String, Object> mapRow) {

        mapRow.putAll(intrRow.getData());
    }

    /**
     * Exposes seller, buyer, merge and previous-period data to the formula engine under the
     * extension-model numbers, then evaluates each formula field in list order. Each result goes
     * into both the context's merge map and the row, so later formulas can read earlier results.
     */
    public void calculateFormula(IntrRow sellerRow, IntrRow buyerRow, List<IntrRow> buyerRows, IntrRow mergeRow, IntrRow balanceRow, IntrRow lastMergeRow) {

        Map<String, Object> balanceMapRow = null;
        if (Objects.nonNull(balanceRow)) {
            balanceMapRow = new HashMap<>(balanceRow.getData().size());
            convertMapRow(balanceRow, balanceMapRow);
        }

        List<Map<String, Object>> sellerMapRows = new ArrayList<>(16);
        Map<String, Object> sellerMapRow = new HashMap<>(16);
        if (Objects.nonNull(sellerRow)) {
            convertMapRow(sellerRow, sellerMapRow);
        }
        // The seller list always holds one map, empty when there is no seller row.
        sellerMapRows.add(sellerMapRow);
        Map<String, Object> buyerMapRow = new HashMap<>(16);
        if (Objects.nonNull(buyerRow)) {
            convertMapRow(buyerRow, buyerMapRow);
        }
        List<Map<String, Object>> buyerMapRows = new ArrayList<>(16);
        if (Objects.nonNull(buyerRows)) {
            buyerRows.forEach(e -> {
                Map<String, Object> mapRow = new HashMap<>(e.getData().size());
                convertMapRow(e, mapRow);
                buyerMapRows.add(mapRow);
            });
        }
        Map<String, Object> mergeMapRow = new HashMap<>(16);
        convertMapRow(mergeRow, mergeMapRow);

        if (Objects.nonNull(balanceMapRow)) {
            // The balance row is appended to the buyer list. A difference row with no buyer row of
            // its own also uses it as the buyer map, so buyer-side formulas read the difference
            // amount.
            buyerMapRows.add(balanceMapRow);
            //差异
            if (Objects.isNull(buyerRow) && IntrConstant.getDiffText().equals(mergeRow.getData().get("INTR_000"))) {
                buyerMapRow.putAll(balanceMapRow);
            }
        }

        CalContext calContext = new CalContext(ctx.getParam().getModelNumber(), ctx.getParam().getModel().p1, ctx.getParam().getYear().p1
                , ctx.getParam().getPeriod().p1, ctx.getParam().getScenario().p1);
        calContext.setProperty(ctx.getSellerExtModel().p2, sellerMapRow);
        calContext.setProperty(ctx.getBuyerExtModel().p2, buyerMapRow);
        calContext.setProperty(ctx.getBuyerExtModel().p2 + "_list", buyerMapRows);
        calContext.setProperty(ctx.getMergeExtModel().p2, mergeMapRow);
        calContext.setProperty(ctx.getSellerExtModel().p2 + "_list", sellerMapRows);
        // The previous-period row is passed as the row object itself, not as a map, and may be
        // null.
        calContext.setProperty("lastMergeRow", lastMergeRow);

        if (ctx.isHaveESPFormula()) {
            calContext.setProperty("espKvMapCache", ctx.getEspKvMapCache());
            calContext.setProperty("scenario", ctx.getParam().getScenario().p2);
            calContext.setProperty("year", ctx.getParam().getYear().p2);
            calContext.setProperty("period", ctx.getParam().getPeriod().p2);
            // Each ESP formula receives the shareholder and investee of the selling entity through
            // espFixParam.
            Pair<String, String> invest = getInvestRelation(sellerMapRow, mergeRow, ctx.getEntityHolding());
            calContext.setFormulaHandle(f -> espFixParam(f, calContext, invest));
        }

        CalculateService calculateService = new CalculateService(calContext);
        calculateService.setLog(Boolean.FALSE);

        for (IntrField field : ctx.getFormulaFieldList()) {
            String formulaText = field.getFormula();
            // Formulas starting with the Mf code are skipped because calculateMergeFormula handles
            // the difference logic.
            if (StringUtils.isBlank(formulaText) || formulaText.startsWith(FormulaEnum.Mf.getCode())) {
                continue;
            }
            Object value = calculateService.singleCalculate(formulaText);
            // A failed formula leaves the field null and does not stop the other fields.
            if (value instanceof Exception) {
                log.error(String.format("%s 公式计算异常: %s", field.getName(), value));
                mergeRow.getData().put(field.getNumber(), null);
                continue;
            }
            // The engine's Zero constant, compared by identity, means no value for non-numeric
            // fields, while numeric fields keep it.
            if (BCMConstant.Zero == value && !IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                value = null;
            }
            //数值字段的计算结果不是数字时返回0
            if (value != null && IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())
                    && !NumberUtils.isCreatable(value.toString())) {
                value = BigDecimal.ZERO;
            }

            if (DebugServiceHelper.isDebugModel()) {
                log.info(String.format("%s 公式计算: %s", field.getName(), value));
            }

            mergeMapRow.put(field.getNumber(), value);
            //差异行标记
            if (buyerMapRow.get("isDiffRow") instanceof Boolean) {
                mergeRow.setDiffRow((Boolean) buyerMapRow.get("isDiffRow"));
            }
            if (sellerMapRow.get("isDiffRow") instanceof Boolean) {
                mergeRow.setDiffRow((Boolean) sellerMapRow.get("isDiffRow"));
            }

            mergeRow.getData().put(field.getNumber(), value);
        }

        //差异行的采购方金额置0
        if (mergeRow.isDiffRow() && StringUtils.isNotEmpty(ctx.getIntrCheckParam().getBuyFieldNum())) {
            // Difference rows are stored with a zero buy amount; generateData's getSpecialOldUnKey
            // depends on this to find them next time.
            mergeRow.getData().put(ctx.getIntrCheckParam().getBuyFieldNum(), BigDecimal.ZERO);
        }

    }

    /**
     * 补全ESP公式参数
     *
     * @param formula 函数公式
     * @param calContext 上下文内容
     * @param investRelation 投资关系
     */
    private void espFixParam(IFormula formula, CalContext calContext, Pair<String, String> investRelation) {
        // Only ESP formulas are changed. Parameter 2 gets the scenario when blank; parameters 5
        // and 6 always get the shareholder and investee; parameters 3 and 4 get the current year
        // and period when blank or Current. LastYear or LastPeriod is resolved through
        // InvElimGenerateService into member numbers.
        if (formula instanceof EspFormula) {
            ParamList paramList = formula.getParamList();

            //get p2
            if (StringUtils.isBlank(paramList.get(2).toString())) {
                paramList.get(2).fixParam(new StringExpr(calContext.getScenario()));
            }
            //get  p5
            paramList.get(5).fixParam(new StringExpr(investRelation.p1));

            //get p6
            paramList.get(6).fixParam(new StringExpr(investRelation.p2));

            //p3财年，p4期间
            String fyNum = paramList.get(3).toString();
            // Both values are read before any fixing, so the previous-period check below still
            // sees the original texts.
            String periodNum = paramList.get(4).toString();
            if ("CurrentYear".equals(fyNum) || StringUtils.isBlank(fyNum)) {
                //当前财年
                paramList.get(3).fixParam(new StringExpr(calContext.getYear()));
            }
            if ("CurrentPeriod".equals(periodNum) || StringUtils.isBlank(periodNum)) {
                //当前期间
                paramList.get(4).fixParam(new StringExpr(calContext.getPeriod()));
            }
            // Checked after the current-period handling, so "CurrentYear" together with
            // "LastPeriod" ends with both parameters set from the previous-period conversion.
            if ("LastYear".equals(fyNum) || "LastPeriod".equals(periodNum)) {
                //上一期
                Tuple<Long, Long> yearAndPeriod = InvElimGenerateService.cvtPeriodAndYear(calContext.getModelId(), calContext.getScenarioId(), calContext.getYearId(), calContext.getPeriodId(),
                        fyNum, periodNum);
                paramList.get(3).fixParam(new StringExpr(MemberReader.findFyMemberById(calContext.getModelId(), yearAndPeriod.item1).getNumber()));
                paramList.get(4).fixParam(new StringExpr(MemberReader.findPeriodMemberById(calContext.getModelId(), yearAndPeriod.item2).getNumber()));

            }
        }
    }

    /**
     * 获取投资关系 如果控股主体则返回空
     */
    private Pair<String, String> getInvestRelation(Map<String, Object> sellerMapRow, IntrRow mergeRow, String holdingEntiy) {
        // Takes the seller's entity, or the merge row's entity when the seller map has none. The
        // holding entity gets two empty strings. Otherwise the context's shareholder map gives the
        // pair (shareholder, seller), and an unmapped seller also gets empty strings.
        String sellOrgNum = (String) sellerMapRow.get("entity");
        String shareholder = "";
        String investeecompany = "";
        if (StringUtils.isEmpty(sellOrgNum)) {
            sellOrgNum = (String) mergeRow.getData().get("entity");
        }
        if (sellOrgNum.equals(holdingEntiy)) {
            Pair<String, String> invest = Pair.onePair(shareholder, investeecompany);
            return invest;
        }
        //多个控股关系暂时只取一个控股关系
        if (ctx.getShareholderMap().get(sellOrgNum) != null) {
            shareholder = ctx.getShareholderMap().get(sellOrgNum);
            investeecompany = sellOrgNum;
        }
        Pair<String, String> invest = Pair.onePair(shareholder, investeecompany);
        return invest;
    }


    /**
     * Holds the formatted result after generate() or caculate4CslReport().
     */
    public IntrTable getMergeTable() {
        return this.mergeTable;
    }

    /**
     * Must be called before caculate4CslReport, which recalculates this table's rows in place.
     */
    public void setMergeTable(IntrTable mergeTable) {
        this.mergeTable = mergeTable;
    }

}
