/*
 * Pulls general-ledger balances for an integration run and turns them into standard rows.
 * beforeLoadData must run first: it builds the single-dimension map model, the multi-currency
 * flag, the selector and book-type sets taken from the mapped rows, and the assist-item sets that
 * doLoadData reads. For each book type, doLoadData checks that the book is closed unless parameter
 * CM042 allows otherwise, then loads the accounts valid at the period end. It then fills two
 * balance queries, one with substractPL off and one with it on, and sends them to GlServiceHelper.
 * The returned JSON rows are merged by account, currency and assist group, get computed fs, sy,
 * lj, sl and cy amounts, and are added to one shared data set; rows whose amounts are all zero are
 * then dropped.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.model.BalanceQueryParamApi;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 总账发生额、期末余额
 *
 */
public class GLBalanceDataProvider extends AbstractDataProvider {

    private static final String ORGID = "orgid";
    private static final String ORGNUMBER = "orgnumber";
    private static final String COMASSIST = "comassist";
    private static final String SRC_CURRENCY = "Currency";
    private static final String ALL = "*";

    /**
     * Selector column names requested from the ledger in every query; clearZeroRow also checks
     * these columns.
     */
    private Set<String> fetchTypeSet;
    /**
     * Change types whose amounts are computed in dealCalcFetchType rather than read directly from
     * the ledger.
     */
    private Set<String> calcFetchType;
    private Set<String> bookTypeSet;
    /**
     * Account number to the assist-item numbers that account carries; rebuilt for each book type.
     */
    private Map<String, Set<String>> accountNumMap;
    /**
     * Account number to its dc value, used as the multiplier for every computed amount.
     */
    private Map<String, Integer> accountDcMap;
    private SingleMapModel singleMapModel;
    private Set<String> asstInSingle;
    private Set<String> asstInDef;
    /**
     * Collects the rows of all book types across the run.
     */
    private StdMdDataSet dataSet;
    /**
     * When true, queries leave the currency empty and group by currency instead.
     */
    private boolean multiCurrency = false;

    public GLBalanceDataProvider(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void beforeLoadData() {
        // The order matters: getGLPeriodNum and getSrcCurrency read singleMapModel, and
        // buildQueryParam reads fetchTypeSet and multiCurrency, so all of them must be filled
        // before doLoadData.
        buildSingleMapModel();
        dealCurrency2OtherMap();
        buildSrcInfoSet();
        asstInSingle = IntegrationUtil.getAsstInSingle(_ctx);
        asstInDef = IntegrationUtil.getAsstInSrcDef(_ctx);
        dataSet = new StdMdDataSet();
    }

    private void buildSingleMapModel() {
        // Entity, currency, year and period are registered as target dimensions and the scheme's
        // source item numbered Currency as the source, so later getSrc calls can translate target
        // members into source members.
        DimensionMsgCache dimCache = new DimensionMsgCache(_ctx.getModel().p1);
        singleMapModel = new SingleMapModel(_ctx);
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.PERIOD.getNumber()));

        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        filter.and("number", "=", SRC_CURRENCY);
        DynamicObject srcCurrency = BusinessDataServiceHelper.loadSingleFromCache("bcm_isbaseentlist", "id,number", new QFilter[] {filter});
        singleMapModel.buildSrc(srcCurrency.getLong("id"));
    }

    /**
     * 处理币别映射是否配置币别转换
     **/
    private void dealCurrency2OtherMap() {
        Long currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(_ctx);
        // Any currency map id other than zero turns on multi-currency fetching.
        if (currencyMapId != 0L) {
            multiCurrency = true;
        }
    }

    private void buildSrcInfoSet() {
        fetchTypeSet = new HashSet<>(16);
        bookTypeSet = new HashSet<>(16);
        calcFetchType = new HashSet<>(16);

        _ctx.getCombineMappedGroup().forEach(e -> e.forEach(mappedRow -> {
            // Only the part before the first '|' counts, lowercased; for example 'FS|x' becomes
            // 'fs'.
            String fetchType = mappedRow.getSrcMapped().get("ChangeType").getNumber().toLowerCase(Locale.ENGLISH);
            if (fetchType.contains("|")) {
                fetchType = fetchType.split("\\|")[0];
            }
            // fs and sy need period debit and credit, lj and sl need year-to-date debit and
            // credit, and cy also needs endlocal; these five go into calcFetchType because their
            // amounts are derived later.
            switch (fetchType) {
                case "fs":
                case "sy":
                    fetchTypeSet.add("debitlocal");
                    fetchTypeSet.add("creditlocal");
                    calcFetchType.add(fetchType);
                    break;
                case "lj":
                case "sl":
                    fetchTypeSet.add("yeardebitlocal");
                    fetchTypeSet.add("yearcreditlocal");
                    calcFetchType.add(fetchType);
                    break;
                case "cy":
                    fetchTypeSet.add("yeardebitlocal");
                    fetchTypeSet.add("yearcreditlocal");
                    fetchTypeSet.add("endlocal");
                    calcFetchType.add(fetchType);
                    break;
                default:
                    // Any other type is passed through as a raw selector, except that one ending
                    // in 'all' expands into its local and foreign forms: 'endall' gives 'endlocal'
                    // and 'endfor'. String.replace changes every 'all' it finds.
                    if (fetchType.endsWith("all")) {
                        fetchTypeSet.add(fetchType.replace("all", "local"));
                        fetchTypeSet.add(fetchType.replace("all", "for"));
                    } else {
                        fetchTypeSet.add(fetchType);
                    }
                    break;
            }
            // Mapped rows without a book type add nothing here, so if no row has one the set stays
            // empty.
            MappedSourceItem bookType = mappedRow.getSrcMapped().get("AccountBookType");
            if (bookType != null) {
                bookTypeSet.add(bookType.getNumber());
            }
        }));
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        Map<String, Object> srcOrgMap = IntegrationUtil.getSrcOrgProfitCenter(_ctx, singleMapModel);
        Pair<Long, String> srcOrg = Pair.onePair((Long) srcOrgMap.get(ORGID), (String) srcOrgMap.get(ORGNUMBER));
        // GLPeriod is a four-character year followed by the period part, which is why it is split
        // at index 4 below.
        String GLPeriod = getGLPeriodNum();
        String srcCurrency = getSrcCurrency();
        setMessage2ctx(srcOrg, GLPeriod, srcCurrency);
        long modelID = _ctx.getModel().p1;

        // With no book type the close check still runs once with a null book type, but the loop
        // below does not run and the data set stays empty.
        if (bookTypeSet.size() == 0) {
            doCheck(srcOrg.p2, null, GLPeriod.substring(0, 4), GLPeriod.substring(4), modelID);
        }

        for (String bookType : bookTypeSet) {
            doCheck(srcOrg.p2, bookType, GLPeriod.substring(0, 4), GLPeriod.substring(4), modelID);

            DynamicObject book = getAccountBook(srcOrg.p2, bookType);
            // This reassigns accountNumMap and accountDcMap to the accounts of this book's account
            // table that are valid in its period.
            buildAccountMap(srcOrg.p1, book.getLong("accounttable.id"), book.getString("periodType.number"), GLPeriod);

            // Both params get the same selectors. Each account is routed to one of them below,
            // depending on whether its change type needs substractPL.
            BalanceQueryParamApi noSubParam = buildQueryParam(false, bookType, srcOrg.p2, srcOrgMap, srcCurrency, GLPeriod, book.getString("accounttable.number"));
            BalanceQueryParamApi subParam = buildQueryParam(true, bookType, srcOrg.p2, srcOrgMap, srcCurrency, GLPeriod, book.getString("accounttable.number"));

            _ctx.getCombineMappedGroup().forEach(e -> e.forEach(mappedRow -> {
                if (!bookType.equals(mappedRow.getSrcMapped().get("AccountBookType").getNumber())) {
                    return;
                }
                String fetchType = mappedRow.getSrcMapped().get("ChangeType").getNumber().split("\\|")[0];
                // Unlike buildSrcInfoSet this keeps the original case, so the comparison here
                // ignores case.
                boolean needSub = "SY".equalsIgnoreCase(fetchType) || "SL".equalsIgnoreCase(fetchType);
                MappedSourceItem srcAccount = mappedRow.getSrcMapped().get("AccountView");
                Set<String> queryAccount = getQueryAccount(srcAccount);
                for (String account : queryAccount) {
                    Set<String> asstNumSet = accountNumMap.get(account);

                    Set<String> asstInCombo = IntegrationUtil.getAsstInCombo(mappedRow);
                    Set<String> allAsst = IntegrationUtil.getAsstInAll(asstInCombo, asstInSingle, asstInDef);
                    // Only assist items the account actually carries are kept, so an item that
                    // appears in the mappings but not on the account is not grouped by.
                    allAsst.retainAll(asstNumSet);

                    Map<String, String> assGroup = new HashMap<>();
                    // Each assist number goes in with a null value and is also added as a
                    // group-by, so the results are split by that assist item.
                    allAsst.forEach(num -> assGroup.put(num, null));

                    // The same account can end up in both params when different mapped rows of
                    // this book ask for sub and non-sub types.
                    if (needSub) {
                        subParam.addAccountAssgrp(account, assGroup);
                        assGroup.keySet().forEach(subParam::addGroupBy);
                    } else {
                        noSubParam.addAccountAssgrp(account, assGroup);
                        assGroup.keySet().forEach(noSubParam::addGroupBy);
                    }
                }
            }));

            // The map is new for each book. Within one book, the non-sub and sub results for the
            // same account, currency and assist group land in a single row.
            Map<Tuple<String, String, Map<String, Map<String, String>>>, StdMdRow> rowMap = new HashMap<>(16);
            String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;

            if (!noSubParam.getAccountAssgrp().isEmpty()) {
                Map<String, Object> noSubResult;
                // When the model pair's second value contains a fixed marker,
                // IntegrationUtil.getGLReturn supplies the result instead of the ledger service;
                // the sub query has no such branch.
                if (_ctx.getModel().p2 != null && _ctx.getModel().p2.contains("930UnitTest12")) {
                    noSubResult = IntegrationUtil.getGLReturn();
                } else {
                    noSubResult = GlServiceHelper.getBalance(noSubParam, _ctx);
                }
                // The balance rows arrive as a JSON string under the key getData.
                collectData((String) noSubResult.get("getData"), false, bookType, rowMap);
            }
            if (!subParam.getAccountAssgrp().isEmpty()) {
                Map<String, Object> subResult = GlServiceHelper.getBalance(subParam, _ctx);
                collectData((String) subResult.get("getData"), true, bookType, rowMap);
            }
            if (!rowMap.isEmpty()) {
                // 每个账簿逐一添加数据
                rowMap.values().forEach(r -> dataSet.addRow(r));
            }
        }

        // This runs once after all books are done, over the whole data set.
        clearZeroRow();
        return dataSet;
    }

    private void doCheck(String orgNumber, String bookType, String yearNum, String periodNum, long modelId) {
        //参数为true时不判断账簿是否已结账。
        boolean allowFetchingData = ConfigServiceHelper.getBoolParam(modelId, "CM042");
        // The close check is skipped when CM042 is true. Otherwise an open book stops the whole
        // fetch with an error naming the org, book type, year and period.
        if (!allowFetchingData && !checkIsAccountBookClose(orgNumber, bookType, yearNum, periodNum)) {
            // 没有进行结账，不允许从会计总帐中进行取数操作
            String errorInfo = String.format(ResManager.loadKDString("没有结账，请结账后再进行取数。或者调整后台参数允许总账结账前取数.Org=%1$s;BookType=%2$s;Year=%3$s;Period=%4$s;", "GLBalanceDataProvider_7", "fi-bcm-business", new Object[0]), orgNumber, bookType, yearNum, periodNum);
            throw new KDBizException(errorInfo);
        }
    }

    private boolean checkIsAccountBookClose(String orgNumber, String bookType, String yearNum, String periodNum) {
        // Asks the fi/gl GLAccountBookService through dispatch; the Boolean result is unboxed on
        // return.
        Boolean result = (Boolean) DispatchServiceHelper.invokeBizService("fi", "gl", "GLAccountBookService", "isAccountBookClose", new Object[] {orgNumber, bookType, yearNum, periodNum});
        return result;
    }

    private void setMessage2ctx(Pair<Long, String> srcOrg, String GLPeriod, String srcCurrency) {
        // Records the org, period and currency actually queried on the context; period and
        // currency carry id 0 because only their numbers are known here.
        _ctx.setMapOrg(srcOrg);
        _ctx.setMapPeriod(Pair.onePair(0L, GLPeriod));
        _ctx.setMapCurrency(Pair.onePair(0L, srcCurrency));
    }

    private DynamicObject getAccountBook(String org, String bookType) {
        QFilter orgFilter = new QFilter("org.number", "=", org);
        QFilter bookFilter = new QFilter("bookstype.number", "=", bookType);
        String accountBookEntity = IntergrationUtil.getAccountBookMetadataNumber();

        // The book is found by org number and book-type number; if there is none the fetch fails
        // with an error naming both.
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(accountBookEntity, "accounttable.number,accounttable.id,periodType.number", new QFilter[] {orgFilter, bookFilter});
        if (book == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("未查询到核算组织[%1$s]与账簿类型[%2$s]对应的会计账簿", "GLBalanceDataProvider_5", "fi-bcm-business", new Object[0]), org, bookType));
        }
        return book;
    }

    private BalanceQueryParamApi buildQueryParam(boolean isSub, String bookType, String org, Map<String, Object> srcOrgMap, String currency, String period, String accountTable) {
        BalanceQueryParamApi param = new BalanceQueryParamApi();
        param.setBookTypeNumber(bookType);
        // The alias 'account' is the key collectData reads from every returned row.
        param.addGroupBy("account.number account");
        param.setOrgNumber(org);
        // The combined-assist condition is only set when the source org map provides one.
        if (srcOrgMap.get(COMASSIST) != null) {
            param.setComassist((Map) srcOrgMap.get(COMASSIST));
        }
        param.setCurrencyNumber(currency);
        param.setPeriodNumber(period);
        param.setAccountTableNumber(accountTable);
        // By now fetchTypeSet covers all mapped rows, so every query returns every selector any
        // row needs; dealCalcFetchType relies on debitlocal, yeardebitlocal and the others being
        // present.
        fetchTypeSet.forEach(param::addSelector);
        param.setSubstractPL(isSub);
        // Clearing the currency and grouping by currency returns one row per currency, which gives
        // collectData its currency key. Without this, rows carry no currency and the key uses the
        // string 'null'.
        if (multiCurrency) {
            param.setCurrencyNumber("");
            param.addGroupBy("currency.number currency");
        }
        return param;
    }

    private Set<String> getQueryAccount(MappedSourceItem srcAccount) {
        // '*' returns the key set of accountNumMap itself, that is, every account valid in the
        // period.
        if (ALL.equals(srcAccount.getNumber())) {
            return accountNumMap.keySet();
        }

        Set<String> result = new HashSet<>();
        // For any other account item, the matching accounts are chosen by the filter that
        // FilterFactory gives for that item.
        IFilter<String> filter = FilterFactory.getFilter(srcAccount, _ctx);
        accountNumMap.keySet().forEach(e -> {
            if (filter.isMatched(srcAccount, e, _ctx)) {
                result.add(e);
            }
        });
        return result;
    }

    private void collectData(String glData, boolean isSub, String bookType, Map<Tuple<String, String, Map<String, Map<String, String>>>, StdMdRow> rowMap) {
        // A missing result adds no rows.
        if (glData == null) {
            return;
        }

        List<Map<String, Object>> dataList;
        try {
            // A parse failure is rethrown as KDBizException with the IOException's message.
            dataList = (List<Map<String, Object>>) JSONUtils.cast(glData, List.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }

        for (Map<String, Object> data : dataList) {
            // booktype is added before the row is built, so a new row records which book it came
            // from.
            data.put("booktype", bookType);
            String accountNum = data.get("account").toString();
            String currency = data.get("currency") == null ? "null" : data.get("currency").toString();
            Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>) data.get("assgrp");
            Tuple<String, String, Map<String, Map<String, String>>> key = Tuple.create(accountNum, currency, assgrp);
            StdMdRow row = rowMap.get(key);
            // The first record for a key creates the row from its data; later records for the same
            // key only add computed amounts to it.
            if (row == null) {
                row = new StdMdRow(data);
                rowMap.put(key, row);
            }
            dealCalcFetchType(data, isSub, row);
        }
    }

    /**
     * Derives amounts from local values, scaled by the account's dc: a sub query yields sy and sl,
     * and a non-sub query yields fs, lj and cy. Which ones are filled depends on calcFetchType for
     * the whole run, not on the row's own mapping.
     */
    private void dealCalcFetchType(Map<String, Object> data, boolean isSub, StdMdRow row) {
        String accountNum = data.get("account").toString();
        // For example, debitlocal 100, creditlocal 30 and dc -1 give fs = (100 - 30) × -1 = -70.
        BigDecimal dc = new BigDecimal(accountDcMap.get(accountNum));
        if (isSub) {
            if (calcFetchType.contains("sy")) {
                BigDecimal debitLocal = new BigDecimal(data.get("debitlocal").toString());
                BigDecimal creditLocal = new BigDecimal(data.get("creditlocal").toString());
                BigDecimal sy;
                sy = debitLocal.subtract(creditLocal).multiply(dc);
                row.put("sy", sy);
            }
            // sl applies the same formula to the year-to-date debit and credit.
            if (calcFetchType.contains("sl")) {
                BigDecimal yearDebitLocal = new BigDecimal(data.get("yeardebitlocal").toString());
                BigDecimal yearCreditLocal = new BigDecimal(data.get("yearcreditlocal").toString());
                BigDecimal sl;
                sl = yearDebitLocal.subtract(yearCreditLocal).multiply(dc);
                row.put("sl", sl);
            }
        } else {
            if (calcFetchType.contains("fs")) {
                BigDecimal debitLocal = new BigDecimal(data.get("debitlocal").toString());
                BigDecimal creditLocal = new BigDecimal(data.get("creditlocal").toString());
                BigDecimal sy;
                sy = debitLocal.subtract(creditLocal).multiply(dc);
                row.put("fs", sy);
            }
            if (calcFetchType.contains("lj")) {
                BigDecimal yearDebitLocal = new BigDecimal(data.get("yeardebitlocal").toString());
                BigDecimal yearCreditLocal = new BigDecimal(data.get("yearcreditlocal").toString());
                BigDecimal sl = yearDebitLocal.subtract(yearCreditLocal).multiply(dc);
                row.put("lj", sl);
            }
            if (calcFetchType.contains("cy")) {
                BigDecimal endLocal = new BigDecimal(data.get("endlocal").toString());
                BigDecimal yearDebitLocal = new BigDecimal(data.get("yeardebitlocal").toString());
                BigDecimal yearCreditLocal = new BigDecimal(data.get("yearcreditlocal").toString());
                BigDecimal sl = yearDebitLocal.subtract(yearCreditLocal).multiply(dc);
                // Both endlocal and the year-to-date movement are multiplied by dc. For example
                // endlocal 500, year debit 80, year credit 20 and dc 1 give
                // cy = 500 - 60 = 440.
                BigDecimal cy = endLocal.multiply(dc).subtract(sl);
                row.put("cy", cy);
            }
        }
    }

    /**
     * A mapped year gives the first four characters of its source number. With only a '*' mapping,
     * the target year number without its first two characters is used; with neither, an error is
     * raised. The period follows the same rule, using the mapped source number from index 4 on or
     * the target number from index 3 on. For example, source year '2024' and source period
     * '202403' give '2024' + '03' = '202403'.
     */
    private String getGLPeriodNum() {
        String srcYear;
        String srcPeriod;

        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        if (fyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), ALL) == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("集成选择的财年[%s]没有维护在维度成员映射中", "GLBalanceDataProvider_1", "fi-bcm-business", new Object[0]), _ctx.getFy().p2));
            }
            srcYear = _ctx.getFy().p2.substring(2);
        } else {
            srcYear = fyPair.p2.substring(0, 4);
        }

        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
        if (periodPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), ALL) == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("集成选择的期间[%s]没有维护在维度成员映射中", "GLBalanceDataProvider_2", "fi-bcm-business", new Object[0]), _ctx.getPeriod().p2));
            }
            srcPeriod = _ctx.getPeriod().p2.substring(3);
        } else {
            srcPeriod = periodPair.p2.substring(4);
        }

        return srcYear + srcPeriod;
    }

    /**
     * A mapped currency gives its source number, a '*' mapping passes the target number through
     * unchanged, and no mapping at all gives an empty string.
     */
    private String getSrcCurrency() {
        String srcCurrency;
        Pair<Long, String> currencyPair = singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
        if (currencyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), ALL) == null) {
                srcCurrency = "";
            } else {
                srcCurrency = _ctx.getCurrency().p2;
            }
        } else {
            srcCurrency = currencyPair.p2;
        }
        return srcCurrency;
    }

    /**
     * Fails when the period type has no period numbered GLPeriod. Otherwise it loads the org's
     * accounts in the given account table that are valid on that period's end date.
     */
    private void buildAccountMap(Long orgId, Long accountTableId, String periodType, String GLPeriod) {
        QFilter periodf1 = new QFilter("periodtype.number", "=", periodType);
        QFilter periodf2 = new QFilter("number", "=", GLPeriod);

        DynamicObject truePeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id,begindate,enddate", new QFilter[] {periodf1, periodf2});
        if (truePeriod == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("未查询到会计期间类型[%1$s]下的源期间[%2$s]", "GLBalanceDataProvider_4", "fi-bcm-business", new Object[0]), periodType, GLPeriod));
        }

        // 取在期间结束日有效的科目
        QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        // An account counts when startdate ≤ period end date ≤ enddate.
        qfilter.and("accounttable", "=", accountTableId);
        qfilter.and(new QFilter("startdate", "<=", truePeriod.getDate("enddate")));
        qfilter.and(new QFilter("enddate", ">=", truePeriod.getDate("enddate")));

        DynamicObject[] accountColl = BusinessDataServiceHelper.load("bd_accountview",
                "number,dc,checkitementry, checkitementry.asstactitem, checkitementry.asstactitem.number", new QFilter[] {qfilter});

        accountNumMap = new HashMap<>(16);
        accountDcMap = new HashMap<>(16);
        for (DynamicObject account : accountColl) {
            String number = account.getString("number");
            Set<String> asstNumSet = new HashSet<>();
            // The assist-item numbers come from the account's checkitementry rows.
            account.getDynamicObjectCollection("checkitementry").forEach(e -> asstNumSet.add(e.getString("asstactitem.number")));

            // If two accounts share a number, the later one overwrites the earlier in both maps.
            accountNumMap.put(number, asstNumSet);
            accountDcMap.put(number, account.getInt("dc"));
        }
    }

    /**
     * A row is removed unless at least one selector or computed column holds a Number other than
     * zero. compareTo treats 0.00 as zero, and missing or non-numeric values count as zero, so a
     * row with none of these values is dropped too.
     */
    private void clearZeroRow() {
        Iterator<IRow> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            IRow row = iterator.next();
            boolean allZero = true;
            for (String fetchType : fetchTypeSet) {
                Object value = row.get(fetchType);
                if (value instanceof Number) {
                    if (BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) != 0) {
                        allZero = false;
                        break;
                    }
                }
            }
            for (String fetchType : calcFetchType) {
                Object value = row.get(fetchType);
                if (value instanceof Number) {
                    if (BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) != 0) {
                        allZero = false;
                        break;
                    }
                }
            }
            if (allZero) {
                iterator.remove();
            }
        }
    }
}
