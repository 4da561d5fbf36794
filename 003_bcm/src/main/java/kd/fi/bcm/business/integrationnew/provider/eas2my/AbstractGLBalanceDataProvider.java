/*
 * Loads general-ledger balances from a source system and restricts the query per source dimension
 * through DimensionScope objects kept in dimensionScopeMap, keyed by the dimension's entity
 * number. beforeLoadData fills those scopes from the organization, currency and period mappings,
 * then from each mapped row's source items, and expands "*" into full value lists. It then runs
 * each scope's lookup query once. Subclasses implement queryDataSet and call addFilterByCode to
 * add the cached filters. doLoadData then flattens the returned DataSets into StdMdRows and can
 * multiply the end-balance columns by each account's debit/credit sign. The map is cleared
 * afterwards, so scopes only exist between beforeLoadData and the end of doLoadData.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedMembItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.EASGlDimTypesEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

public abstract class AbstractGLBalanceDataProvider extends AbstractDataProvider {

    public static final String SYSTEM_VERSION = "SYSTEM_VERSION"; // 系统版本
    /**
     * Key of the context custom parameter that holds the source system's account-set id, used in
     * every ssid filter here.
     */
    public static final String SYSTEM_SSID = "SYSTEM_SSID"; // 源系统账套id
    public static final String BAL_TYPE = "BalType"; // 余额类型

    /**
     * Both codes serve as addFilterByCode's type switch and, parsed with Integer.valueOf, as the
     * type argument for getAccountRef and addAccountScope.
     */
    public static final String TYPE_FILTER = "1";
    public static final String TYPE_NUMBER_FILTER = "2";
    public static final String AMOUNT = "amount";


    /**
     * Prefix for a Boolean context flag per entity, such as accountRef_ds_account, which
     * handleCommon sets when an account source item is "*".
     */
    public static final String ACCOUNTREF_ = "accountRef_";
    public static final String ALL = "*";
    public static final String ACCOUNTEMPTY = "accountEmpty";
    public static final String ACCESSTYPEEMPTY = "accessTypeEmpty";

    /**
     * Static, yet every constructor call assigns it again, so all instances share the logger set
     * by the most recent construction.
     */
    protected static WatchLogger log;
    // 维度entity --> 范围的过滤器
    protected Map<String, DimensionScope> dimensionScopeMap;

    public AbstractGLBalanceDataProvider(IIntegrateContext ctx) {
        super(ctx);
        log = BcmLogFactory.getWatchLogInstance(IntegrationServiceHelper.class);
    }

    @Override
    protected void beforeLoadData() {
        // The parent setup runs first; the map must exist before initDimensionScope, because every
        // helper it calls reads or writes dimensionScopeMap.
        super.beforeLoadData();
        dimensionScopeMap = new HashMap<>();
        initDimensionScope();
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        List<MappedGroup> mappedGroup = getMappedGroup();
        // With no mapped groups initDimensionScope also returns early, so no query is made and an
        // empty data set is returned.
        if (mappedGroup.size() == 0) {
            return new StdMdDataSet();
        }
        try {
            // 分群的几个数据集，连接都在这里了
            List<DataSet> queryAccountDataSets = queryDataSet();
            return trans2DataSet(queryAccountDataSets);
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so scopes and their cached filters never carry over
            // to a later load on the same instance.
            dimensionScopeMap = null;
        }
    }

    /**
     * Returns a new set in which only "YearCreditRpt" becomes the select expression
     * "fYearCreditRpt as YearCreditRpt", so the result column keeps the plain name; for example
     * {"YearCreditRpt", "X"} becomes {"fYearCreditRpt as YearCreditRpt", "X"}.
     */
    protected Set<String> turnFsrcchangettypes(Set<String> srcchangettypes) {
        Set<String> newSrcchangettypes = new HashSet<>();
        for (String str : srcchangettypes) {
            if ("YearCreditRpt".equals(str)) {
                newSrcchangettypes.add("fYearCreditRpt as YearCreditRpt");
            } else {
                newSrcchangettypes.add(str);
            }
        }
        return newSrcchangettypes;
    }

    private StdMdDataSet trans2DataSet(List<DataSet> queryDataSets) {
        StdMdDataSet dataSet = getDataSet(queryDataSets);
        Pair<List<IRow>, Map<String, BigDecimal>> dcPair = getDcMap(dataSet);

        // 会计变动类型list
        Set<String> accessTypes = dimensionScopeMap.get("ds_changetype").result;

        // The change-type scope's result holds the change-type numbers, which are also the amount
        // column names; it must exist and must have been filled by getQFilter in
        // initDimensionScope, or the lookup below fails.
        Set<String> keySet = null;
        String account = null;
        DimensionScope dimScope = dimensionScopeMap.get("ds_account");
        Set<String> dcKey = getDcKey();
        StdMdDataSet dataSetRes = new StdMdDataSet();
        StdMdRow mdRow = null;

        // Each key comes from the row's own key set, and getDataSet never stores null or empty
        // values, so every amount read here is non-null.
        for (IRow row : dcPair.p1) {
            mdRow = new StdMdRow();
            account = (String) row.get(dimScope.field);
            keySet = row.getKeySet();
            for (String key : keySet) {
                if (accessTypes.contains(key)) { // 该列是会计变动类型列
                    // Only the three end-balance columns get the debit/credit sign; other
                    // change-type columns are copied, with Integer values turned into BigDecimal.
                    mdRow.put(key, getAmount(row.get(key), dcPair.p2, account, dcKey.contains(key)));
                } else {
                    mdRow.put(key, row.get(key));
                }
            }
            dataSetRes.addRow(mdRow);
        }
        return dataSetRes;
    }

    /**
     * Column names whose amounts getAmount multiplies by the account's dc value.
     */
    private Set<String> getDcKey() {
        Set<String> dcKey = new HashSet<>();
        dcKey.add("EndBalanceFor");
        dcKey.add("EndBalanceLocal");
        dcKey.add("EndBalanceRpt");
        return dcKey;
    }

    /**
     * Reads every query DataSet to the end, in list order, into a single StdMdDataSet, so the
     * source DataSets cannot be iterated again afterwards.
     */
    private StdMdDataSet getDataSet(List<DataSet> queryDataSets) {
        StdMdDataSet dataSet = new StdMdDataSet();
        for (DataSet queryDataSet : queryDataSets) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                StdMdRow mdRow = new StdMdRow();
                for (Field field : queryDataSet.getRowMeta().getFields()) {
                    String fieldName = field.getName();
                    Object fieldValue = row.get(field.getName());
                    // Skipping null and empty-string values means a missing column is simply
                    // absent from the row, not stored as null.
                    if (fieldValue == null || ObjectUtils.isEmpty(fieldValue.toString())) {
                        continue;
                    }
                    // The assistgrpid column is not stored under its own name; turn2Std spreads it
                    // into one column per auxiliary type.
                    if (fieldName.equals("assistgrpid")) {
                        turn2Std(mdRow, fieldValue);
                    } else {
                        mdRow.put(field.getName(), fieldValue);
                    }
                }
                dataSet.addRow(mdRow);
            }
        }
        return dataSet;
    }


    /**
     * Returns every row plus a map from account number to dc sign; the map stays empty when the
     * scheme's usedc flag is "true".
     */
    private Pair<List<IRow>, Map<String, BigDecimal>> getDcMap(StdMdDataSet dataSet) {

        // The scheme id is the first element of the context schema pair; loadSingle reads the
        // bcm_isscheme record to get its usedc value.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(_ctx.getSchema().p1, "bcm_isscheme");
        String usedc = scheme.getString("usedc");

        List<IRow> rows = new ArrayList<>();
        // 科目余额表是事实表，取到的数据一定是从rpt币别取的，根据rpt币别和查到的科目借贷方向决定金额的正负
        // 获取科目的借贷方向
        DimensionScope dimScope = dimensionScopeMap.get("ds_account");
        IRow next = null;
        Set<String> accountSet = new HashSet<>();
        Iterator<IRow> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            next = iterator.next();
            rows.add(next);
            accountSet.add((String) next.get(dimScope.field));
        }
        Map<String, BigDecimal> dcMap = new HashMap<>();
        // 先拿科目，和原币和公司
        // 查这些科目编码，和对应的借贷方向,即dcMap
        // 在判断usedc
        if ("true".equals(usedc)) {
            // An empty map, not null, is returned here, so getAmount still takes its multiply path
            // and uses the factor 1 for every account.
            return Pair.onePair(rows, dcMap);
        }

        // Looks up only accounts of this source account set whose numbers occur in the loaded
        // rows.
        QFilter ssidQf = new QFilter("ssid", "=", _ctx.getCustomParam(SYSTEM_SSID));
        QFilter numberQf = new QFilter("number", "in", accountSet);
        String accountEntity = "ds_account";
        DynamicObject[] accounts = BusinessDataServiceHelper.load(accountEntity, "number, dc", new QFilter[]{ssidQf, numberQf});

        for (DynamicObject account : accounts) {
            // A blank dc counts as 1; if two records share a number, the later one in the loaded
            // array overwrites the earlier.
            dcMap.put(account.getString("number"),
                    new BigDecimal(StringUtils.isEmpty(account.getString("dc")) ? "1" : account.getString("dc")));
        }
        return Pair.onePair(rows, dcMap);
    }

    /**
     * number is the account taken from the row; needMul is true only for the three end-balance
     * columns.
     */
    private Object getAmount(Object amount, Map<String, BigDecimal> dcMap, Object number, boolean needMul) {
        // Values that are not Integer, such as BigDecimal, are returned as they are.
        if (dcMap == null || !needMul) {
            if (amount instanceof Integer) {
                amount = new BigDecimal((Integer) amount);
            }
            return amount;
        } else {
            // The amount is parsed from its string form, so any numeric type works; for example
            // amount 250 with dc -1 gives -250, and an account missing from dcMap gives 250.
            return new BigDecimal(amount.toString()).multiply(dcMap.get(number) == null ? new BigDecimal(1) : dcMap.get(number));
        }
    }

    /**
     * Example: "a_!x:b_!y;c:d;" loses its last ";", splits into "a_!x:b_!y" and "c:d", and puts a
     * to b and c to d. A value without "_!" adds nothing at all.
     */
    private void turn2Std(StdMdRow mdRow, Object v) {
        // assistgrpid 形如 "类型_!...:值_!...;类型:值;"，取 "_!" 之前的部分作为键和值
        String valueAsst = (String) v;
        if (!StringUtils.isEmpty(valueAsst) && valueAsst.contains("_!")) {
            // 结尾的分号需要处理下
            if (valueAsst.endsWith(";")) {
                // Without this, split would still drop a trailing empty piece, but the trimmed
                // string makes the piece count explicit.
                valueAsst = valueAsst.substring(0, valueAsst.length() - 1);
            }
            String[] split = valueAsst.split(";");
            for (String e : split) {
                String[] pairs = e.split(":");
                mdRow.put(pairs[0].split("_!")[0], pairs[1].split("_!")[0]);
            }
        }
    }

    /**
     * Throws a localized error naming the dimension (value) that has no member mapping; used when
     * a scope a subclass asks for was never built.
     */
    protected void checkIfNull(Object o, String value) {
        if (Objects.isNull(o)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("成员映射中未映射%s: 不能为空",
                    "AbstractGLBalanceDataProvider_0", "fi-bcm-business", new Object[0]), value));
        }
    }

    /**
     * Returns the scope for entityCode and, by type "1", adds field in (source ids) or, by type
     * "2", field in (numbers); any other type adds nothing.
     */
    protected DimensionScope addFilterByCode(QFBuilder builder, String entityCode, String type) {
        DimensionScope dimScope = dimensionScopeMap.get(entityCode);
        // 查出来的类型全是*
        if (this._ctx.getCustomParam(ACCOUNTREF_ + entityCode) != null && (Boolean) this._ctx.getCustomParam(ACCOUNTREF_ + entityCode)) {
            // When the account source was "*", no filter is added and the null check is skipped,
            // so the return value may be null.
            return dimScope;
        }
        // Runs before the switch, so an unmapped dimension fails with a message instead of a null
        // dereference.
        checkIfNull(dimScope, entityCode);
        switch (type) {
            case TYPE_FILTER:
                // An empty id or number result adds no condition at all, so that dimension stays
                // unrestricted in the query.
                if (dimScope.idResult.size() > 0) {
                    builder.add(dimScope.getQFilter());
                }
                break;
            case TYPE_NUMBER_FILTER:
                if (dimScope.result.size() > 0) {
                    builder.add(dimScope.getNumberQFilter());
                }
                break;
            default:
                break;
        }
        return dimScope;
    }

    /**
     * Order matters: head scopes first, then the row items, then the "*" fills, which can replace
     * a scope, and only at the end the lookup queries, which cache their filters.
     */
    private void initDimensionScope() {
        List<MappedGroup> mappedGroup = getMappedGroup(); // 拆开的分云
        if (mappedGroup.size() == 0) {
            return;
        }
        // Only runs when at least one mapped group exists, so head scopes are absent in the empty
        // case too.
        initHeadScope();
        Map<String, Boolean> isHaveEmpty = new HashMap<>();

        for (MappedGroup group : mappedGroup) {
            group.forEach(v -> {
                // 切记，只能置true和不处理，或者空置false，不要赋值false
                handleCommon(v, isHaveEmpty);
            });
        }
        // 科目 全是*的情况
        fillAccount(isHaveEmpty);
        // 会计变动 全是*的情况
        fillAccessType(isHaveEmpty);
        // 所有的范围都生成qf
        dimensionScopeMap.values().forEach(v -> v.getQFilter());
    }

    /**
     * Change type is matched on the source dimension number (type 2) and its scope is built with
     * number filtering.
     */
    private void fillAccessType(Map<String, Boolean> isHaveEmpty) {
        Pair<Long, DimMappedRelation.SingleDimRelationPair> accessTypeRef = getAccountRef(Integer.valueOf(TYPE_NUMBER_FILTER), EASGlDimTypesEnum.ACCESSTYPE.getNumber());
        // A missing flag counts as false, so the fill only happens when some mapped row had no
        // change-type source item.
        addAccountScope(accessTypeRef, isHaveEmpty.get(ACCESSTYPEEMPTY) == null ? false : isHaveEmpty.get(ACCESSTYPEEMPTY), Integer.valueOf(TYPE_NUMBER_FILTER));
    }

    /**
     * Account is matched on the target dimension number (type 1) and its scope uses id filtering.
     */
    private void fillAccount(Map<String, Boolean> isHaveEmpty) {
        Pair<Long, DimMappedRelation.SingleDimRelationPair> accountRef = getAccountRef(1, DimTypesEnum.ACCOUNT.getNumber());
        addAccountScope(accountRef, isHaveEmpty.get(ACCOUNTEMPTY) == null ? false : isHaveEmpty.get(ACCOUNTEMPTY), Integer.valueOf(TYPE_FILTER));
    }

    /**
     * When the flag is set, a fresh scope built from all one-to-one mappings of this relation
     * replaces any scope handleCommon put under the same entity number.
     */
    private void addAccountScope(Pair<Long, DimMappedRelation.SingleDimRelationPair> accountRef,
                                 boolean isHaveEmpty, Integer type) {
        if (isHaveEmpty) {
            // 科目项都是*的情况
            // 将这一个分群下的所有科目查询出来，
            DimensionScope dimensionScope = new DimensionScope();
            // accountRef.p2 is dereferenced here, so this path needs getAccountRef to have found a
            // relation.
            dimensionScopeMap.put(accountRef.p2.getSourceDimItem().getDimItem().getEntityNumb(), dimensionScope);
            dimensionScope.setEntityName(accountRef.p2.getSourceDimItem().getDimItem().getEntityNumb());
            dimensionScope.setField(accountRef.p2.getSourceDimItem().getDimItem().getNumber());
            setDimensionScopeBySingle(accountRef, dimensionScope, type);
        }
    }

    /**
     * @param accountRef
     * @param dimensionScope
     * @description 设置范围
     **/
    private void setDimensionScopeBySingle(Pair<Long, DimMappedRelation.SingleDimRelationPair> accountRef,
                                           DimensionScope dimensionScope, Integer type) {
        // 查到所有单对单
        Map<Long, List<DynamicObject>> singleMap = (Map<Long, List<DynamicObject>>) this._ctx.getCustomParam("singleMap");
        // singleMap is a context parameter keyed by mapping id; accountRef.p1 selects the
        // one-to-one mappings of this relation.
        List<DynamicObject> needObj = singleMap.get(accountRef.p1);
        // Each mapping record yields one merged source item, built from its entries with the
        // record's own scope.
        for (DynamicObject dynamicObject : needObj) {
            int scope = dynamicObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            for (DynamicObject srcDyn : dynamicObject.getDynamicObjectCollection("issinglemapentry")) {
                // The first entry becomes the base item; later entries are merged into it, so one
                // record adds a single filter entry.
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                    if (Integer.valueOf(TYPE_NUMBER_FILTER).equals(type)) {
                        // 会计变动
                        handAccessTypeAll(sourceItem);
                    }
                    continue;
                }
                MappedSourceItem sourceMapped = buildSourceMapped(srcDyn, scope);
                if (Integer.valueOf(TYPE_NUMBER_FILTER).equals(type)) {
                    // 会计变动
                    handAccessTypeAll(sourceMapped);
                }
                sourceItem.mergeSourceItem(sourceMapped);
            }
            // needObj must hold at least one entry with sub-entries, or sourceItem stays null
            // here.
            dimensionScope.addFilterNumber(sourceItem);
        }
    }

    /**
     * The entry has no scope of its own; every entry of a mapping record inherits the record's
     * scope.
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        int scope = mainscope;
        MappedSourceItem item = new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId),
                seq, scope, false, false);
        return item;
    }

    /**
     * Combined mapped groups from the context; both initDimensionScope and doLoadData use this to
     * check for the empty case.
     */
    protected List<MappedGroup> getMappedGroup() {
        return _ctx.getCombineMappedGroup();
    }

    /**
     * @description 将组织&币别&财年期间填入dimensionScope，调整限制范围,都是单对单
     **/
    private void initHeadScope() {
        // The organization member is swapped for its base member id before the mapping lookup, so
        // the resulting map is keyed by that base id.
        Long orgId = this._ctx.getOrg().p1;
        Long currencyId = this._ctx.getCurrency().p1;
        Long scemeId = this._ctx.getSchema().p1;
        long baseorgid = TreeStructureServiceHelper.getEntityBaseMemberId(orgId);
        Pair<Long, String> orgPair = Pair.onePair(baseorgid, this._ctx.getOrg().p2);
        // Returns, for each of organization, currency, fiscal year and period, the source numbers
        // mapped to that member id.
        Map<Long, Set<String>> idNumbers = IntegrationUtil.queryCommonMemMapping(scemeId, orgPair, this._ctx.getCurrency(), this._ctx.getFy(), this._ctx.getPeriod());
        addHeadMem(baseorgid, idNumbers, "orgunit", "ds_orgunit");
        addHeadMem(currencyId, idNumbers, "currency", "ds_currency");
        // 财年期间特殊
        handleHeadPeriod(idNumbers);
    }

    /**
     * Adds one equality entry, the fiscal-year number joined with a two-digit period number, to
     * the ds_period scope on its "period" field.
     */
    private void handleHeadPeriod(Map<Long, Set<String>> idNumbers) {
        DimensionScope dimensionScope = dimensionScopeMap.get("ds_period");
        // 如果有一个取不到，就不加
        Set<String> fyNumbers = idNumbers.get(_ctx.getFy().p1);
        Set<String> periodNumbers = idNumbers.get(_ctx.getPeriod().p1);
        // If either the fiscal year or the period has no mapping, no period restriction is added
        // at all.
        if (periodNumbers == null || fyNumbers == null) {
            return;
        }
        if (dimensionScope == null) {
            dimensionScope = new DimensionScope();
            dimensionScopeMap.put("ds_period", dimensionScope);
            dimensionScope.setEntityName("ds_period");
            dimensionScope.setField("period");
        }
        // 财年编号与两位期间编号拼接
        String periodNum = periodNumbers.toArray(new String[0])[0];
        // Pads only a single character; for example fiscal year "FY" and period "3" give "FY03",
        // while "12" stays "FY12".
        periodNum = periodNum.length() == 1 ? "0" + periodNum : periodNum;
        dimensionScope.equalSet.add(fyNumbers.toArray()[0] + "" + periodNum);
    }

    /**
     * Shared by organization and currency; orgId is simply the member id to look up, and an
     * unmapped member adds no scope.
     */
    private void addHeadMem(Long orgId, Map<Long, Set<String>> idNumbers, String field, String entityNumb) {
        Set<String> orgNumbers = idNumbers.get(orgId);
        if (orgNumbers != null) {
            DimensionScope dimensionScope = dimensionScopeMap.get(entityNumb);
            if (dimensionScope == null) {
                dimensionScope = new DimensionScope();
                dimensionScopeMap.put(entityNumb, dimensionScope);
                dimensionScope.setEntityName(entityNumb);
                dimensionScope.setField(field);
            }
            // Numbers are added to equalSet, so getQFilter later merges them into inSet.
            dimensionScope.equalSet.addAll(orgNumbers);
        }
    }

    /**
     * Scans one mapped row: each source item adds a filter entry to the scope of its dimension's
     * entity, and the row's flags record whether account or change type appeared.
     */
    private void handleCommon(MappedRow v, Map<String, Boolean> isHaveEmpty) {
        // 科目
        Pair<Long, DimMappedRelation.SingleDimRelationPair> accountRef = getAccountRef(1, DimTypesEnum.ACCOUNT.getNumber());
        Pair<Long, DimMappedRelation.SingleDimRelationPair> accessTypeRef = getAccountRef(Integer.valueOf(TYPE_NUMBER_FILTER), EASGlDimTypesEnum.ACCESSTYPE.getNumber());
        // 单个分群
        Iterator<Map.Entry<String, MappedSourceItem>> srcMappediterator = v.srcMappediterator();
        // ishaveAll: an account item is "*"; ishaveAccount and ishaveAccessType: the row has such
        // an item at all.
        boolean ishaveAll = false;
        boolean ishaveAccount = false;
        boolean ishaveAccessType = false;
        while (srcMappediterator.hasNext()) {
            Map.Entry<String, MappedSourceItem> next = srcMappediterator.next();
            MappedSourceItem sourceItem = next.getValue(); // 单个源项
            // Compares item dimensions against the account relation's source dimension number;
            // this needs both relations to exist in the single mapping table.
            if (accountRef.p2.getSourceDimItem().getDimItem().getNumber().equals(sourceItem.getMappedDim().getNumber())) {
                // 是科目
                if (ALL.equals(sourceItem.getNumber())) {
                    // 是*
                    ishaveAll = true;
                }
                ishaveAccount = true;
            } else if (accessTypeRef.p2.getSourceDimItem().getDimItem().getNumber().equals(sourceItem.getMappedDim().getNumber())) {
                // 是会计变动类型的
                ishaveAccessType = true;
            }
            // sourceItem.getMappedDim()表示源维度，如科目，物流中心，项目，year_number等等
            MappedDimItem mappedDim = sourceItem.getMappedDim();
            String entityNumb = mappedDim.getEntityNumb();
            DimensionScope dimensionScope = dimensionScopeMap.get(entityNumb);
            // The first item of an entity creates its scope, with the query field from the
            // dimension's mapped key; later items of that entity only add entries.
            if (dimensionScope == null) {
                // 第一次
                dimensionScope = new DimensionScope();
                dimensionScopeMap.put(entityNumb, dimensionScope);
                dimensionScope.setEntityName(entityNumb);
                // Items are processed in map order, and the first one sets the field for the whole
                // scope.
                dimensionScope.setField(mappedDim.getMappedKey());
            }
            if (EASGlDimTypesEnum.ACCESSTYPE.getNumber().equals(sourceItem.getMappedDim().getNumber())) {
                // 会计变动，是最后一层，要查询下面才会有具体源项
                handAccessTypeAll(sourceItem);
            }
            dimensionScope.addFilterNumber(sourceItem);
        }
        // The flag stays in the context, so addFilterByCode later skips account filtering for
        // every query.
        if (ishaveAll) {
            this._ctx.putCustomParam(ACCOUNTREF_ + accountRef.p2.getSourceDimItem().getDimItem().getEntityNumb(), true);
        }
        // Only true is written, so one row without an account item triggers fillAccount even if
        // other rows have one.
        if (!ishaveAccount) {
            isHaveEmpty.put(ACCOUNTEMPTY, true);
        }
        if (!ishaveAccessType) {
            isHaveEmpty.put(ACCESSTYPEEMPTY, true);
        }
    }

    /**
     * 如果是* ，就查出所有的值
     *
     * @param srcchangettypes
     * @return
     */
    protected Set<String> getFinalChangeType(Set<String> srcchangettypes, Long ssId) {
        // Returns the given set unchanged, the same instance, unless it contains "*"; with "*" it
        // returns every change-type number of ssId except "*" itself.
        Set<String> newChangeType = new HashSet<>();
        if (srcchangettypes.contains(ALL)) {
            // 根据ssid，查changeType
            QFilter qFilter = new QFilter("ssid", "=", ssId);
            DynamicObject[] load = BusinessDataServiceHelper.load("ds_changetype", "id,number", new QFilter[]{qFilter});
            for (DynamicObject dynamicObject : load) {
                if (!ALL.equals(dynamicObject.getString("number"))) {
                    newChangeType.add(dynamicObject.getString("number"));
                }
            }
        } else {
            newChangeType = srcchangettypes;
        }
        return newChangeType;
    }

    /**
     * Only a "*" item changes: it gets scope index 4 and one sub-item for each change type in the
     * account set, numbered 1, 2, ... in load order.
     */
    private void handAccessTypeAll(MappedSourceItem sourceItem) {
        String number = sourceItem.getNumber();
        if (!ALL.equals(number)) {
            return;
        }
        // Set before merging, so addFilterNumber reads the new scope and uses the sub-items, not
        // the "*" number.
        sourceItem.setScope(4);
        //这里查询的所有会计变动
        QFilter qFilter = new QFilter("ssid", "=", this._ctx.getCustomParam(SYSTEM_SSID));
        DynamicObject[] load = BusinessDataServiceHelper.load("ds_changetype", "id,number", new QFilter[]{qFilter});
        int i = 1;
        for (DynamicObject dynamicObject : load) {
            if (!ALL.equals(dynamicObject.getString("number"))) {
                MappedSourceItem scopeSourceItem = new MappedSourceItem(dynamicObject.getLong("id"), dynamicObject.getString("number"), null, i++, 4, false, false);
                sourceItem.mergeSourceItem(scopeSourceItem);
            }
        }
    }

    /**
     * Returns the first relation in the single mapping table whose target dimension number (type
     * 1) or source dimension number (type 2) equals number.
     */
    private Pair<Long, DimMappedRelation.SingleDimRelationPair> getAccountRef(int type, String number) {
        DimMappedRelation mappedRelation = this._ctx.getMappedRelation();
        Table<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> singleMappedRelationPair = mappedRelation.getSingleMappedRelationPair();
        for (DimMappedRelation.SingleDimRelationPair cell : singleMappedRelationPair.values()) {
            String compareNumber = cell.getTargetDimItem().getDimItem().getNumber();
            // Unboxing makes this a plain int comparison with 2.
            if (type == Integer.valueOf(TYPE_NUMBER_FILTER)) {
                compareNumber = cell.getSourceDimItem().getDimItem().getNumber();
            }
            if (number.equals(compareNumber)) {
                return Pair.onePair(cell.getDimMappedId(), cell);
            }
        }
        // No match gives id 0 and a null relation; callers that read p2 then fail.
        return Pair.onePair(0L, null);
    }

    /**
     * Each concrete subclass gets its own fully qualified class name as its key.
     */
    protected String getAlgoKey() {
        return this.getClass().getName();
    }

    /**
     * Subclasses query the balance data, usually adding filters through addFilterByCode; each
     * DataSet they return is read to the end by getDataSet.
     */
    protected abstract List<DataSet> queryDataSet();

    // 用于存储一些维度的查询范围
    protected class DimensionScope {

        /**
         * equalSet and inSet hold exact numbers, betweenSet holds "low:high" ranges and likeSet
         * holds prefixes; getQFilter combines them into one lookup.
         */
        protected Set<String> equalSet = new HashSet<>();
        protected Set<String> inSet = new HashSet<>();
        protected Set<String> betweenSet = new HashSet<>();
        protected Set<String> likeSet = new HashSet<>();
        protected String entityName;
        protected String field;
        protected QFilter filter;
        protected QFilter numberFilter;
        /**
         * Filled by getQFilter: idResult with the soid of each accepted record, result with its
         * number.
         */
        protected Set<String> idResult = new HashSet<>();
        protected Set<String> result = new HashSet<>();

        /**
         * Empty entity name and field until the creator sets them; every creator in this class
         * does so right away.
         */
        public DimensionScope() {
            this.entityName = "";
            this.field = "";
        }

        /**
         * Null until getQFilter has run; initDimensionScope runs it for every scope before data is
         * loaded.
         */
        public QFilter getNumberQFilter() {
            return this.numberFilter;
        }

        /**
         * Runs the lookup once and caches both filters; entries added later have no effect on the
         * cached result.
         */
        public QFilter getQFilter() {
            if (this.filter == null) {
                QFBuilder qfBuilder = new QFBuilder();
                // 就放一个ssid 因为都是基础数据那边的数据
                qfBuilder.add("ssid", "=", _ctx.getCustomParam(SYSTEM_SSID));
                // 放跟between有关的，放狠一点，不要太严
                // 该过滤器为简单逻辑，不需要引用BusinessDataServiceHelper树形的处理（父子节点等）
                QFilter betweenFilter = QFilter.of("1<>1");
                // Equal numbers are copied into inSet, which changes the set that
                // handleQueryResult checks afterwards.
                inSet.addAll(equalSet);
                if (inSet.size() > 0) {
                    betweenFilter.or(new QFilter("number", "in", inSet));
                }
                String small = null;
                String big = null;
                String tmp = null;
                for (String s : betweenSet) {
                    // filter 取出来，字符串比较
                    String[] arr = s.split(String.valueOf(':'));
                    small = arr[0];
                    big = arr[1];
                    // Range ends are compared as strings and swapped when reversed; for example
                    // "1002:1001" becomes 1001 to 1002.
                    if (small.compareTo(big) > 0) {
                        tmp = small;
                        small = big;
                        big = tmp;
                    }
                    // Each condition is ORed onto the always-false base, so a scope with no
                    // entries matches no record and leaves both results empty.
                    betweenFilter.or(new QFilter("number", ">=", small).and("number", "<=", big));
                }
                for (String s : likeSet) {
                    // Matches numbers that start with the stored text.
                    betweenFilter.or("number", "like", s + "%");
                }
                qfBuilder.add(betweenFilter);
                // Returns soid and number for every record of entityName in this account set that
                // satisfies any of the conditions.
                try (DataSet query = QueryServiceHelper.queryDataSet(getClass().getName(), entityName, "soid, number", qfBuilder.toArray(), null)) {
                    query.forEach(dataRow -> handleQueryResult(dataRow, this.result, this.idResult, this.inSet, this.betweenSet, this.likeSet));
                }
                // Both filters test the same dimension field, one against source ids and one
                // against numbers.
                this.filter = new QFilter(field, "in", idResult);
                this.numberFilter = new QFilter(field, "in", result);
            }
            return this.filter;
        }

        /**
         * Checks each queried record again; with ranges present, string bounds alone are not
         * enough to accept it.
         */
        private void handleQueryResult(Row e, Set<String> result, Set<String> idResult, Set<String> inSet, Set<String> betweenSet, Set<String> likeSet) {
            String number = e.getString("number");
            // Without ranges the query's conditions were exact, so every returned record is
            // accepted.
            if (betweenSet.size() <= 0) {
                idResult.add(e.getString("soid"));
                result.add(number);
                return;
            }
            // Exact matches are accepted first, then prefix matches by substring, then ranges.
            if (inSet.contains(number)) {
                // 优先看下在不在
                idResult.add(e.getString("soid"));
                result.add(number);
                return;
            }

            // Uses contains, so any record the like condition returned passes this check.
            for (String temp : likeSet) {
                if (number.contains(temp)) {
                    idResult.add(e.getString("soid"));
                    result.add(number);
                    return;
                }
            }
            String sl = null;
            String bg = null;
            String tmp1 = null;
            for (String temp : betweenSet) {
                String[] arr = temp.split(String.valueOf(':'));
                sl = arr[0];
                bg = arr[1];
                if (sl.compareTo(bg) > 0) {
                    tmp1 = sl;
                    sl = bg;
                    bg = tmp1;
                }
                // Also requires the same number of dot segments as the lower bound; for example
                // with range 1001:1002, "1001.01" lies between them as a string but has two
                // segments, so it is rejected.
                if (sl.compareTo(number) <= 0 && bg.compareTo(number) >= 0 &&
                        sl.split("\\.").length == number.split("\\.").length) {
                    // code找到
                    idResult.add(e.getString("soid"));
                    result.add(number);
                }
            }
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public void setField(String field) {
            this.field = field;
        }

        /**
         * Turns one source item into set entries according to its scope index.
         */
        public void addFilterNumber(MappedSourceItem sourceItem) {
            MapScopeEnum sc = MapScopeEnum.getEnumByindex(sourceItem.getScope());
            switch (sc) {
                case EQUALS:
                    equalSet.add(sourceItem.getNumber());
                    break;
                // Uses only the first and last sub-item numbers of the sorted set as the range
                // ends, which getQFilter orders again.
                case RANGE:
                    SortedSet<MappedSourceItem> scopeItems = sourceItem.getScopeSourceItems();
                    betweenSet.add(scopeItems.first().getNumber() + ':'
                            + scopeItems.last().getNumber());
                    break;
                // Adds every sub-item number, such as the expanded change-type list, as an exact
                // match.
                case INCLUDE:
                    inSet.addAll(sourceItem.getScopeSourceItems().stream().map(MappedMembItem::getNumber).collect(Collectors.toSet()));
                    break;
                // The missing break is harmless, since default only breaks.
                case LIKE:
                    likeSet.add(sourceItem.getNumber());
                default:
                    break;
            }
        }
    }
}
