/*
 * Rounds the money values of an OLAP save to their configured precision before they are written.
 * handle works out each cell's data type from the data types of its dimension members. It converts
 * date-typed values to UTC text, rounds currency-typed amounts to the account scale when one
 * exists and otherwise to the scenario-and-currency scale, and caps other numbers at 15 decimal
 * places. handleToOlapScale applies only the 15-place cap. A dimension is either fixed for the
 * whole save with one member, or it indexes into each cell's MembersKey; scales and process
 * members come from thread-local and global caches, so repeated lookups reuse the first query's
 * result.
 */
package kd.fi.bcm.business.olap.scale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyScaleEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import kotlin.Pair;

/**
 * 币种精度相关
 */
public class CurrencyScaleHandler {
    /**
     * Fallback scale that getCurrencyScale returns when the scenario has no scale entry for the
     * currency.
     */
    public static final int DEF_CURRENCY_SCALE = 2;

    /**
     * Sentinel meaning no account-level scale is configured; handleCurrency then falls back to the
     * scenario-and-currency scale.
     */
    public static final int DISABLE_ACCOUNT_SCALE = -5;

    /**
     * Only static members are used; the constructor throws so the class is never instantiated.
     */
    private CurrencyScaleHandler() {
        throw new IllegalStateException("Illegal Class Constructor");
    }

    /**
     * 保存数据前处理金额精度
     *
     * @param info     保存信息
     * @param cellSets 数据
     * @param modelNum 体系编码
     */
    public static void handle(SaveCommandInfo info, CellSet cellSets, String modelNum) {

        List<String> dims = info.getDimensions();
        List<FixedDimension> fixedDimensions = info.getFixedDimensions();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(modelId);

        // Dimensions whose members can carry a data type: those from
        // DataTypeEnum.getDataTypePerSetDims first, then the user-defined ones; this order decides
        // which dimension wins in getDimCellDataType.
        List<String> dimlist = new ArrayList<>();
        dimlist.addAll(DataTypeEnum.getDataTypePerSetDims(modelId));
        dimlist.addAll(userDefines.keySet());
        Map<String, DataTypeEnum> dataTypeCache = getDataTypeMap(modelId, dimlist);

        // Fixed dimensions are entered once here and the varying dimensions are overwritten for
        // each cell below, so the map always holds the current cell's full coordinates.
        Map<String, String> cellDim = new HashMap<>(16);
        for (FixedDimension fixedDimension : fixedDimensions) {
            cellDim.put(fixedDimension.getName(), fixedDimension.getValue());
        }

        String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // A first pass over the money cells gathers their account numbers, so all account scales
        // are fetched through one cached query rather than per cell.
        Iterator<Pair<MembersKey, Object>> accountIterator = cellSets.getMetricEntries(fMoney);
        List<String> accountNumberList = new ArrayList<>(16);
        while (accountIterator.hasNext()) {
            MembersKey key = accountIterator.next().getFirst();
            String accountMember = getMemberNumberByKey("Account", key, info);
            accountNumberList.add(accountMember);
        }
        Map<String, Integer> accountMap = getAccountScale(modelId, accountNumberList);

        for (String measure : info.getMeasures()) {
            // Any measure other than the money field is skipped; measures listed after it are
            // still processed.
            if (!measure.equals(fMoney)) {
                continue;
            }
            Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);

            // Resolved once per measure: index -1 means Process is fixed and its member is the
            // pair's second value; otherwise the index locates the member inside each key.
            Pair<Integer, String> processPair = getMemberInfoPair("Process", info);
            int processIndex = processPair.getFirst();
            List<String> tcfNumbers = getAllTcfChildMember(modelNum);
            //缓存场景+币种对应的精度
            Map<String, Integer> scaleCache = new HashMap<>(16);
            while (it.hasNext()) {
                Pair<MembersKey, Object> entry = it.next();
                Object value = entry.getSecond();
                MembersKey key = entry.getFirst();

                for (int i = 0; i < dims.size(); i++) {
                    cellDim.put(dims.get(i), key.get(i).toString());
                }
                // A null result (an enumerated member without an item type) matches neither date
                // nor currency and ends in the 15-place cap.
                DataTypeEnum dimCellDataType = getDimCellDataType(dataTypeCache, cellDim, dimlist);
                if (DataTypeEnum.DATETP == dimCellDataType) {
                    //日期类数据类型转为时区零为该日期
                    cellSets.set(getCoordinates(key), fMoney, DateTimeUtils.formatDateToUTC(String.valueOf(value)));
                    continue;
                }
                // Null and non-numeric values, such as text, are left as they are.
                if (!(value instanceof Number)) {
                    continue;
                }
                String processMember;
                if (processIndex == -1) {
                    processMember = processPair.getSecond();
                } else {
                    processMember = key.getKey(processIndex);
                }
                //金额类数据类型处理币种精度，且过程不是TCF
                if (!tcfNumbers.contains(processMember) && DataTypeEnum.CURRENCY == dimCellDataType) {
                    String currencyMember = getMemberNumberByKey("Currency", key, info);
                    String scenarioMember = getMemberNumberByKey("Scenario", key, info);
                    String accountMember = getMemberNumberByKey("Account", key, info);
                    // accountMap holds null for accounts without a configured scale, which leaves
                    // the sentinel in place.
                    int accountScale = DISABLE_ACCOUNT_SCALE;
                    if (accountMap.get(accountMember) != null) {
                        accountScale = accountMap.get(accountMember);
                    }
                    handleCurrency(modelNum, cellSets, fMoney, new Pair<>(scenarioMember, currencyMember), entry,
                            scaleCache, accountScale);
                    continue;
                }
                //除金额数据类型其他不能超过15精度位
                BigDecimal bigDecimal;
                if (value instanceof BigDecimal) {
                    bigDecimal = (BigDecimal) value;
                } else {
                    // 先转成字符串，避免浮点精度误差
                    bigDecimal = new BigDecimal(value.toString());
                }
                // For example, a value with scale 17 such as 1.23456789012345678 becomes
                // 1.234567890123457; values with 15 or fewer places are not rewritten.
                if (bigDecimal.scale() > 15) {
                    value = bigDecimal.setScale(15, RoundingMode.HALF_UP);
                    cellSets.set(getCoordinates(key), fMoney, value);
                }
            }
        }
    }

    /**
     * 将精度超过15位的金额处理为15位
     *
     * @param info     保存信息
     * @param cellSets 数据
     */
    public static void handleToOlapScale(SaveCommandInfo info, CellSet cellSets) {
        // Unlike handle, only values that are already BigDecimal are capped; other numeric types
        // pass unchanged.
        String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();
        for (String measure : info.getMeasures()) {
            // As in handle, a non-money measure is skipped; measures listed after it are still
            // processed.
            if (!measure.equals(fMoney)) {
                continue;
            }
            Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);
            while (it.hasNext()) {
                Pair<MembersKey, Object> entry = it.next();
                MembersKey key = entry.getFirst();
                Object value = entry.getSecond();
                if (!(value instanceof BigDecimal)) {
                    continue;
                }
                BigDecimal bigDecimal = (BigDecimal) value;
                if (bigDecimal.scale() > 15) {
                    value = bigDecimal.setScale(15, RoundingMode.HALF_UP);
                    cellSets.set(getCoordinates(key), fMoney, value);
                }
            }
        }
    }

    /**
     * Picks the scale for one currency cell and writes the rounded value back at the cell's
     * coordinates. An account scale overrides everything and bypasses scaleCache. Otherwise the
     * scenario-and-currency scale is read from scaleCache, or fetched once and stored there under
     * the two member numbers concatenated. Values that are not BigDecimal go through their string
     * form before rounding.
     */
    public static void handleCurrency(String modelNum, CellSet cellSets, String fMoney,
                                      Pair<String, String> pair, Pair<MembersKey, Object> entry,
                                      Map<String, Integer> scaleCache, int accountScale) {
        String combinaKey = pair.getFirst() + pair.getSecond();
        Integer scale = scaleCache.get(combinaKey);
        if (accountScale != DISABLE_ACCOUNT_SCALE) {
            scale = accountScale;
        } else if (scale == null) {
            scale = getCurrencyScale(pair.getFirst(), pair.getSecond(), modelNum);
            scaleCache.put(combinaKey, scale);
        }
        MembersKey key = entry.getFirst();
        Object value = entry.getSecond();
        BigDecimal result = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        result = handleByScaleEnum(result, scale);
        cellSets.set(getCoordinates(key), fMoney, result);
    }

    /**
     * Maps the scale to a CurrencyScaleEnum constant and rounds with HALF_UP. For the unit
     * constants, the absolute parsed enum value is the power of ten to round to: with unit 3,
     * 12345.6 divided by 1000 is 12.3456, which rounds to 12 and is multiplied back to 12000. For
     * the decimal-place constants the value is set to scale places, so 1.005 at two places becomes
     * 1.01. Any other constant returns the value unchanged.
     */
    public static BigDecimal handleByScaleEnum(BigDecimal value, Integer scale) {
        CurrencyScaleEnum scaleEnum = CurrencyScaleEnum.value(scale.toString());
        int unit = Math.abs(Integer.parseInt(scaleEnum.value));
        switch (scaleEnum) {
            case TENTHOUSAND:
            case THOUSAND:
            case HUNDRED:
            case TEN:
            case ONE:
                BigDecimal tenNum = BigDecimal.TEN.pow(unit);
                value = value.divide(tenNum, 0, RoundingMode.HALF_UP);
                value = value.multiply(tenNum);
                break;
            case ONESCALE:
            case TWOSCALE:
            case THIRDSCALE:
            case FOURSCALE:
            case FIVESCALE:
            case SIXSCALE:
            case SEVENSCALE:
            case EIGHTSCALE:
            case NINESCALE:
            case TENSCALE:
            case ELEVENSCALE:
            case TWELVESCALE:
            case THIRTYSCALE:
            case FOURTYSCALE:
            case FIFTYSCALE:
                value = value.setScale(scale, RoundingMode.HALF_UP);
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Returns the scale defined on the scenario member for the given currency. It is cached per
     * thread under a key of cube, scenario and currency, so the query runs once per combination
     * per thread. When no row or no scale is found, DEF_CURRENCY_SCALE is returned.
     */
    public static Integer getCurrencyScale(String scenarioNumber, String currencyNumber, String cubeNumber) {
        Long modelId = MemberReader.findModelIdByNum(cubeNumber);
        return ThreadCache.get("getCurrencyScale" + cubeNumber + "_" + scenarioNumber + "_" + currencyNumber,
                () -> {
                    //如果没有定义币种精度，则默认为2位
                    String selectFields = "scaleentry.scale as scale";
                    QFBuilder qf = new QFBuilder();
                    qf.add("model", "=", modelId);
                    qf.add("number", "=", scenarioNumber);
                    qf.add("scaleentry.currency.number", "=", currencyNumber);
                    DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree",
                            selectFields, qf.toArray());
                    if (dimObj != null && dimObj.get("scale") != null) {
                        return dimObj.getInt("scale");
                    } else {
                        return DEF_CURRENCY_SCALE;
                    }
                });
    }

    /**
     * Restricts the model's account scales to the given accounts. Accounts without a configured
     * scale are present with a null value, and duplicates in the input collapse to one entry.
     */
    public static Map<String, Integer> getAccountScale(long modelId, Collection<String> accountNumberList) {
        Map<String, Integer> accountMap = getAccountScale(modelId);
        Map<String, Integer> accountMapinlist = new HashMap<>(accountNumberList.size());
        for (String account : accountNumberList) {
            accountMapinlist.put(account, accountMap.get(account));
        }
        return accountMapinlist;
    }

    /**
     * All account scales of the model, keyed by account number, loaded with one query and cached
     * per thread by model id.
     */
    public static Map<String, Integer> getAccountScale(long modelId) {

        return ThreadCache.get("accountScale" + modelId,
                () -> {
                    String selectField = "accountnumber,scale";
                    QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
                    DynamicObjectCollection accountList = QueryServiceHelper.query("bcm_accountscale",
                            selectField, qfBuilder.toArray());

                    Map<String, Integer> accountMap = new HashMap<>(accountList.size());
                    for (DynamicObject account : accountList) {
                        accountMap.put(account.getString("accountnumber"), account.getInt("scale"));
                    }
                    return accountMap;
                });
    }

    /**
     * 外部调用时获取精度：优先取科目精度，否则取币种精度
     */
    public static Integer getNewCurrencyScale(long modelId, String scenario, String currency, String accNum){
        // An account scale takes precedence; otherwise the scenario's currency scale is used, with
        // the model number resolved from the id.
        Map<String, Integer> accScaleMap = getAccountScale(modelId);
        return accScaleMap.getOrDefault(accNum, getCurrencyScale(scenario, currency,
                MemberReader.findModelNumberById(modelId)));
    }

    /**
     * Numbers of the model's process members whose long number starts with Process!TCF, cached
     * globally per cube; handle uses them to exempt TCF cells from currency rounding.
     */
    private static List<String> getAllTcfChildMember(String cubeNumber) {
        return GlobalCacheServiceHelper.getOrLoadNode("getAllTcfChild" + cubeNumber, () -> {
            QFilter tcfFilter = new QFilter("longnumber", "like", "Process!TCF%");
            QFilter modelFilter = new QFilter("model.number", "=", cubeNumber);
            Map<Object, DynamicObject> dimObj = BusinessDataServiceHelper.loadFromCache(
                    "bcm_processmembertree", "number", new QFilter[]{tcfFilter,
                            modelFilter});

            return new ArrayList<>(dimObj.values()).stream().map(dyna -> dyna.getString("number")).collect(Collectors.toList());
        });
    }

    /**
     * 一次性获取对应字段数据类型
     *
     * @param modelId    模型ID
     * @param dimNumbers 维度编码
     */
    private static Map<String, DataTypeEnum> getDataTypeMap(Long modelId, List<String> dimNumbers) {
        // Merges each dimension's member data types into one map. Later lookups read it with keys
        // made of dimension and member joined by an underscore, plus an _item suffix for
        // enumerated members.
        Map<String, DataTypeEnum> dataTypeCache = new HashMap<>();
        for (String dimNum : dimNumbers) {
            Map<String, DataTypeEnum> dataTypeMap = MemberReader.getMemberDataType(modelId, DimEntityNumEnum.getEntieyNumByNumber(dimNum), dimNum);
            dataTypeCache.putAll(dataTypeMap);
        }
        return dataTypeCache;
    }

    /**
     * 当前坐标是多常数文本则取多常数对应数据类型，否则取单个数据维数据类型
     *
     * @param dataTypeCache 数据类型缓存
     * @param cellDim       当前格子的坐标
     * @param dimList       度量维-业务维度所有可数据类型的维度
     * @return 当前格子数据类型
     */
    private static DataTypeEnum getDimCellDataType(Map<String, DataTypeEnum> dataTypeCache,
                                                   Map<String, String> cellDim, List<String> dimList) {
        // The first dimension in dimList whose current member has a data type decides the cell's
        // type. An enumerated type is replaced by the type stored under the member's _item key; if
        // no dimension matches, the cell counts as currency.
        for (String dimNum : dimList) {
            DataTypeEnum dataTypeEnum = dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum));
            if (dataTypeEnum != null) {
                if (DataTypeEnum.ENUMTP == dataTypeEnum) {
                    return dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum) + "_item");
                } else {
                    return dataTypeEnum;
                }
            }
        }
        return DataTypeEnum.CURRENCY;
    }

    /**
     * Member of the named dimension for one cell: the fixed value when the dimension is fixed,
     * otherwise the key part at its index.
     */
    private static String getMemberNumberByKey(String dimKey, MembersKey key, SaveCommandInfo info) {
        Pair<Integer, String> pair = getMemberInfoPair(dimKey, info);
        int index = pair.getFirst();
        String member = null;
        if (index == -1) {
            member = pair.getSecond();
        } else {
            member = key.getKey(index);
        }
        return member;
    }

    /**
     * Copies the key's parts in order into the coordinate array that CellSet.set uses to address
     * the cell.
     */
    private static String[] getCoordinates(MembersKey key) {
        int count = key.getCount();
        String[] coordinates = new String[count];
        for (int i = 0; i < count; i++) {
            coordinates[i] = key.getKey(i);
        }
        return coordinates;
    }

    /**
     * Fixed dimensions are searched first and return index -1 with the fixed member. Otherwise the
     * dimension's position in the save's dimension list is returned with an empty member. A
     * dimension found in neither list aborts the save with a KDBizException naming it.
     */
    private static Pair<Integer, String> getMemberInfoPair(String dimension, SaveCommandInfo info) {
        List<FixedDimension> fixedDimensions = info.getFixedDimensions();
        List<String> dimensions = info.getDimensions();
        for (FixedDimension dim : fixedDimensions) {
            if (dim.getName().equals(dimension)) {
                return new Pair<>(-1, dim.getValue());
            }
        }
        for (int i = 0; i < dimensions.size(); i++) {
            String dim = dimensions.get(i);
            if (dim.equals(dimension)) {
                return new Pair<>(i, "");
            }
        }

        throw new KDBizException(String.format(ResManager.loadKDString("保存数据失败，处理精度时未获取到相关维度成员：%s",
                "CurrencyScaleHandler_0", "fi-bcm-business", new Object[0]), dimension));
    }
}
