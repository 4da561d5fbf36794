/*
 * Builds the source-data filter conditions for one data-exchange scheme from a chosen scenario,
 * year, period, currency and entity. getParamMap turns those member ids into member numbers per
 * dimension. It then loads the scheme's simple dimension mappings and, for each one, the member
 * mapping rows whose target member matches. The matching source entries become CellFilterInfo
 * conditions with SQL fragments and parameter keys. One paramKeyIndex map is passed through every
 * addParamMap call, so keys are numbered in sequence per source dimension. Custom scheme
 * parameters are appended last under the schemeparam key, skipping source dimensions that already
 * got a condition.
 */
package kd.fi.bcm.business.integration.di.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class DIImportDataUtil {


    /**
     * Prefix of parameter keys; addParamMap appends the source dimension number and its running
     * index, so source dimension "ENT" at index 2 gives "param_ENT2".
     */
    private static final String PRE_PARAM = "param_";
    /**
     * Result-map key for the custom scheme parameters, stored next to the target dimension numbers
     * used as keys by getParamMap.
     */
    private static final String SCHEME_PARAM = "schemeparam";
    /**
     * Wildcard member number; a mapping row with "*" as both target and source member lets the
     * selected member pass through unchanged.
     */
    private static final String ALL = "*";

    /**
     * 获取数据交换方案参数
     *
     * @param scheme       交换方案
     * @param modelId      模型
     * @param scenarioId   情景
     * @param yearId       年
     * @param periodId     期间
     * @param currencyId   币别
     * @param orgId        组织
     */
    public static Map<String, List<DimMappingFilter>> getParamMap(DynamicObject scheme, Long modelId, Long scenarioId,
                                                                  Long yearId, Long periodId, Long currencyId, Long orgId) {

        long schemeId = scheme.getLong("id");
        // 获取基础的参数
        Map<String, String> inputParam = getNumberMap(modelId, scenarioId, yearId, periodId, currencyId, orgId);
        Map<String, List<DimMappingFilter>> result = new HashMap<>(16);

        // Holds only target dimensions that have at least one simple mapping; getDimMap has
        // already thrown if year or period has none.
        Map<String, List<Tuple<Long, Long, String>>> dimMap = getDimMap(inputParam, schemeId);
        // 每个源维度下一个参数键的序号
        Map<String, Integer> paramKeyIndex = new HashMap<>(16);

        // 已经添加了参数的源维度
        Set<String> existSrcDim = new HashSet<>(16);

        // 处理表达式需要用到的参数值
        for (Map.Entry<String, List<Tuple<Long, Long, String>>> entry : dimMap.entrySet()) {
            String targetDim = entry.getKey();

            if (entry.getValue() == null) { // 目标维可能没有设置，跳过
                continue;
            }
            if (!inputParam.containsKey(targetDim)) { // 目标维度缺少值，跳过
                continue;
            }
            // 所有添加了参数的行,需要采用OR关系连接
            List<DimMappingFilter> filters = new ArrayList<>(10);

            // p1 is the dimension mapping id, p2 the source dimension id and p3 the source
            // dimension number, which keys paramKeyIndex and existSrcDim.
            for (Tuple<Long, Long, String> tuple : entry.getValue()) {
                QFilter qf = new QFilter("schemeid", "=", schemeId);
                qf.and("dimmapid", "=", tuple.p1);
                // Loads every member mapping row of this dimension mapping; each row has a target
                // member entry and source member entries.
                DynamicObject[] memberMap = BusinessDataServiceHelper.load("bcm_isgroupmap",
                        "id,isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry,isgroupsrcmapentry.scope,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.srcdimension",
                        new QFilter[]{qf});
                boolean haveAll = false;
                boolean haveFind = false;
                DimMappingFilter dimMappingFilter = new DimMappingFilter();

                // Rows whose target member equals the selected member add their source condition;
                // every such row adds to the same filter.
                for (DynamicObject dynamicObject : memberMap) {
                    // 目标成员
                    String targetNumber = dynamicObject.getDynamicObjectCollection("isgrouptargmapentry")
                            .get(0).getString("tarmembnumber");
                    // 源映射entry
                    DynamicObjectCollection srcMapEntry = getSrcMapEntry(dynamicObject, tuple.p2);
                    // 增加固定参数, 优先级更高
                    if (inputParam.get(targetDim).equals(targetNumber)) {
                        addParamMap(dimMappingFilter, paramKeyIndex, tuple.p3, srcMapEntry);
                        haveFind = true;
                        // 标记该源维度已经设置
                        existSrcDim.add(tuple.p3);
                    }
                    // srcMapEntry is already reduced to this source dimension, so get(0) fails
                    // when the row has no entry for it.
                    if (ALL.equals(targetNumber) && ALL.equals(srcMapEntry.get(0).getString("srcmembnumber"))) {
                        haveAll = true;
                    }
                }
                // Wildcard fallback is used only without an exact match: a selected period "M01"
                // then becomes the source condition "= M01" on the source dimension.
                if (!haveFind && haveAll) {
                    addParamMap(dimMappingFilter, paramKeyIndex, tuple.p3, inputParam.get(targetDim));
                    // 标记该源维度已经设置
                    existSrcDim.add(tuple.p3);
                }
                // A filter can stay without conditions, for instance when the matching row's
                // source member is "*", because addParamMap then returns early; such a filter is
                // not added.
                if (!dimMappingFilter.isEmpty()) {
                    filters.add(dimMappingFilter);
                }
            }
            // Target dimensions whose mappings all produced empty filters are left out of the
            // result.
            if (!filters.isEmpty()) {
                result.put(targetDim, filters);
            }
        }
        // 增加需要交换的自定义参数
        fillSchemeParams(existSrcDim, result, paramKeyIndex, scheme);
        return result;
    }

    // 获取符合源数据校验条件的 源映射分录
    private static DynamicObjectCollection getSrcMapEntry(DynamicObject groupMapping, long srcDimId) {
        DynamicObjectCollection srcCol = groupMapping.getDynamicObjectCollection("isgroupsrcmapentry");
        // Removes entries in place on the loaded object's collection; an object is loaded fresh
        // for each tuple, so the rows of other tuples are unaffected.
        srcCol.removeIf(src -> (src.getLong("srcdimension") != srcDimId));
        return srcCol;
    }

    // 存入所有维度  维度-> 检查表达式的源维度
    private static Map<String, List<Tuple<Long, Long, String>>> getDimMap(Map<String, String> inputParam, long schemeId) {
        // Only mappings of type SIMPLE for this scheme are read; other mapping types never become
        // filters here.
        QFilter qf = new QFilter("scheme", "=", schemeId);
        qf.and("mappedtype", "=", DimMappTypeEnum.SIMPLE.getCode());

        // 获取维度映射方案
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap",
                "id,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension", new QFilter[]{qf});

        Map<String, List<Tuple<Long, Long, String>>> dimMap = new HashMap<>();

        // Seeds each input dimension with null so mappings for other target dimensions are
        // skipped, and dimensions without a mapping stay null.
        inputParam.keySet().forEach(k -> dimMap.put(k, null));
        for (DynamicObject dynamicObject : load) {
            DynamicObjectCollection targentrys = dynamicObject.getDynamicObjectCollection("isdimmaptargentry");
            // Only the first target entry and, below, the first source entry of each mapping are
            // read.
            String targetDim = MemberReader.getDimensionNumById(targentrys.get(0).getLong("tagdimension_id"));
            if (!dimMap.containsKey(targetDim)) { // 该目标维度不在传入维度列表里面
                continue;
            }
            DynamicObjectCollection srcentrys = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
            long srcdimensionId = srcentrys.get(0).getLong("srcdimension_id");
            // Loads the source dimension's number, which becomes tuple p3 and the srcDim of every
            // condition built from this mapping.
            DynamicObject baseEnt = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcdimensionId), "bcm_isbaseentlist", "id,number");
            // computeIfAbsent treats the null placeholder as absent, so the first mapping replaces
            // it with a list and later mappings append to it.
            dimMap.computeIfAbsent(targetDim, l -> new ArrayList<>(10));
            List<Tuple<Long, Long, String>> list = dimMap.get(targetDim);

            list.add(Tuple.create(Long.valueOf(dynamicObject.getLong("id")), Long.valueOf(srcdimensionId), baseEnt.getString("number")));
        }
        Map<String, List<Tuple<Long, Long, String>>> resDimMap = new HashMap<>();
        dimMap.forEach((k, v) -> {
            // A dimension still null has no mapping: year and period make the import fail, and
            // other dimensions are dropped.
            if (v == null) {  // 期间和年数不全
                if (DimTypesEnum.YEAR.getNumber().equals(k) || DimTypesEnum.PERIOD.getNumber().equals(k)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("目标维度%s缺少成员映射", "DIExecuteDetailPlugin_0", "fi-bcm-formplugin", new Object[0]), k));
                }
            } else {
                resDimMap.put(k, v);
            }
        });
        return resDimMap;
    }

    // 获取必要的参数
    private static Map<String, String> getNumberMap(Long modelId, Long scenarioId,
                                                     Long yearId, Long periodId, Long currencyId, Long orgId) {
        // Every member lookup below needs the model number, not the model id.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> numberMap = new HashMap<>();
        IDNumberTreeNode scenarioMember = MemberReader.findScenaMemberById(modelNumber, scenarioId);
        // Each map key is the dimension number reported by the found member, and each value is
        // that member's number.
        numberMap.put(scenarioMember.getDimNumber(), scenarioMember.getNumber());
        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelNumber, yearId);
        numberMap.put(fyMember.getDimNumber(), fyMember.getNumber());
        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelNumber, periodId);
        numberMap.put(periodMember.getDimNumber(), periodMember.getNumber());
        IDNumberTreeNode currencyMember = MemberReader.findCurrencyMemberById(modelNumber, currencyId);
        // Currency is optional; a not-found currency adds no key, so no currency condition is
        // built. The other lookups are stored without this check.
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(currencyMember)) {
            numberMap.put(currencyMember.getDimNumber(), currencyMember.getNumber());
        }
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber, orgId);
        numberMap.put(entityMember.getDimNumber(), entityMember.getNumber());
        return numberMap;
    }


    /**
     * Adds one single-condition filter per scheme entry row that has a source parameter number and
     * a default value, using the same paramKeyIndex so keys continue after the mapping-derived
     * ones.
     */
    private static void fillSchemeParams(Set<String> existSrcDim, Map<String, List<DimMappingFilter>> paramMap,
                                         Map<String, Integer> paramKeyIndex, DynamicObject scheme) {
        // 该方案的扩展字段信息
        String tableName = scheme.getString("extendstable");
        Set<String> unVarCharFields = new HashSet<>(16);  // 非字符串字段
        // Without the extension table every default value stays a string.
        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            List<FieldInfo> fields = DB.getFieldInfo(BCMConstant.DBROUTE, tableName);
            for (FieldInfo field : fields) {
                // Only these exact type strings mark a column as numeric; other types, including
                // decimals with other precision, keep string values.
                switch (field.getDataType()) {
                    case "decimal(19,0)":
                    case "decimal(10,0)":
                    case "decimal":
                    case "numeric": {
                        unVarCharFields.add(field.getFieldName());
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        List<DimMappingFilter> filters = new ArrayList<>(10);
        for (DynamicObject obj : entryentity) {
            DimMappingFilter filter = new DimMappingFilter();

            String srcParamNumber = obj.getString("srcparamnumber"); // 源参数
            String defaultValue = obj.getString("defaultvalue");    // 默认值，
            // Conditions built from the mappings win: a parameter whose source dimension already
            // has a condition is skipped.
            if (!existSrcDim.contains(srcParamNumber) // 未添加进源数据筛选
                    && !StringUtils.isEmpty(srcParamNumber) && // 源编码不为空
                    !StringUtils.isEmpty(defaultValue)) {
                Object value = defaultValue;
                // The set holds column names as returned by DB.getFieldInfo, so the parameter
                // number must match a column name exactly for the value to be numeric.
                if (unVarCharFields.contains(srcParamNumber)) {
                    // A default that is not a valid number throws NumberFormatException here and
                    // stops getParamMap.
                    value = new BigDecimal(defaultValue);
                }
                addParamMap(filter, paramKeyIndex, srcParamNumber, value);
                filters.add(filter);
            }
        }
        // Always stored, even as an empty list, so the result contains schemeparam whenever this
        // method runs.
        paramMap.put(SCHEME_PARAM, filters);
    }

    // 初始化源维度数据过滤条件
    private static void addParamMap(DimMappingFilter dimMappingFilter, Map<String, Integer> paramKeyIndex,
                                    String srcDim, Object value) {
        paramKeyIndex.putIfAbsent(srcDim, 0);
        int index = paramKeyIndex.get(srcDim);

        CellFilterInfo info = new CellFilterInfo();
        info.setSrcDim(srcDim);
        info.setType(1);
        info.setMember(value.toString());
        info.setSymbol("=");
        info.setParamKey(PRE_PARAM + srcDim + index);
        info.setSql(" = ?");
        info.addSqlParam(value);
        // The incremented index is saved so the next condition on the same source dimension gets
        // the next key, e.g. param_ENT0 and then param_ENT1.
        ++index;
        paramKeyIndex.put(srcDim, index);
        dimMappingFilter.addCellInfo(info);
    }

    // 表达式内部参数
    private static void addParamMap(DimMappingFilter dimMappingFilter, Map<String, Integer> paramKeyIndex,
                                    String srcDim, DynamicObjectCollection srcMapEntry) {
        CellFilterInfo info = new CellFilterInfo();
        info.setSrcDim(srcDim);
        // Reads the first entry unguarded; an empty collection throws here.
        int scope = srcMapEntry.get(0).getInt("scope");
        String firstMember = srcMapEntry.get(0).getString("srcmembnumber");
        // Returns before touching paramKeyIndex or the filter, so no key index is used and nothing
        // is added.
        if (ALL.equals(firstMember)) { // 不需要过滤
            return;
        }
        info.setType(scope);
        paramKeyIndex.putIfAbsent(srcDim, 0);
        int index = paramKeyIndex.get(srcDim);

        // Scopes 2 and 6 read the second entry as the upper bound and use two key indexes:
        // starting at 0 they take keys 0 and 1, and the next condition starts at 2.
        switch (scope) {
            case 1: { // 相等 =
                info.setMember(firstMember);
                info.setSymbol("=");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" = ?");
                info.addSqlParam(firstMember);
                ++index;
                break;
            }
            case 2: { // 上下界区间 []  大于等于 >= 和小于等于 <=
                info.setMemberPair(Pair.onePair(firstMember, srcMapEntry.get(1).getString("srcmembnumber")));
                info.setSymbolPair(Pair.onePair(">=", "<="));
                info.setParamKeyPair(Pair.onePair(PRE_PARAM + srcDim + index, PRE_PARAM + srcDim + (index + 1)));
                info.setSql(" between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                index += 2;
                break;
            }
            case 3: { // 前后缀 略
                // Only the displayed member loses its "%" characters; the SQL parameter keeps them
                // for LIKE. For example, "%01" gives member "01", ENDS_WITH and like '%01'.
                info.setMember(firstMember.replace("%", ""));
                info.setSymbol((firstMember.indexOf("%") == 0) ? "ENDS_WITH" : "STARTS_WITH");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" like ?");
                info.addSqlParam(firstMember);
                ++index;
                break;
            }
            case 4: { // 在某段里面 略
                // Every entry becomes one SQL parameter but only one key index is used; entries A
                // and B give member "'A','B'" and SQL " in(?,?)".
                StringBuilder sb = new StringBuilder();
                StringBuilder sqlSb = new StringBuilder(" in(");
                for (DynamicObject object : srcMapEntry) {
                    sb.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSb.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                info.setMember(sb.substring(0, sb.length() - 1));
                info.setSymbol("in");
                info.setParamKey(PRE_PARAM + srcDim + index);
                // Replaces the trailing comma with the closing parenthesis, so " in(?,?," becomes
                // " in(?,?)".
                sqlSb.setCharAt(sqlSb.length() - 1, ')');
                info.setSql(sqlSb.toString());
                ++index;
                break;
            }
            case 5: { // 不等于
                info.setMember(firstMember);
                info.setSymbol("<>");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" <> ?");
                info.addSqlParam(firstMember);
                ++index;
                break;
            }
            case 6: { // 其他区间  (> < )
                info.setMemberPair(Pair.onePair(firstMember, srcMapEntry.get(1).getString("srcmembnumber")));
                info.setSymbolPair(Pair.onePair("<", ">"));
                info.setParamKeyPair(Pair.onePair(PRE_PARAM + srcDim + index, PRE_PARAM + srcDim + (index + 1)));
                // Uses " not between", so only values below the first member or above the second
                // are matched, both bounds excluded.
                info.setSql(" not between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                index += 2;
                break;
            }
            case 7: { // 不含前后缀
                info.setMember(firstMember.replace("%", ""));
                // Mirrors scope 3 with negated symbols: a leading "%" gives NOT_ENDS_WITH, and any
                // other position gives NOT_STARTS_WITH.
                info.setSymbol((firstMember.indexOf("%") == 0) ? "NOT_ENDS_WITH" : "NOT_STARTS_WITH");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" not like ?");
                info.addSqlParam(firstMember);
                ++index;
                break;
            }
            case 8: { // 不在某段里面
                StringBuilder sb = new StringBuilder();
                StringBuilder sqlSb = new StringBuilder(" not in(");
                // Built like scope 4 but negated: one "?" and one SQL parameter per entry, with a
                // single key index.
                for (DynamicObject object : srcMapEntry) {
                    sb.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSb.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                info.setMember(sb.substring(0, sb.length() - 1));
                info.setSymbol("not in");
                info.setParamKey(PRE_PARAM + srcDim + index);
                sqlSb.setCharAt(sqlSb.length() - 1, ')');
                info.setSql(sqlSb.toString());
                ++index;
                break;
            }
            // An unknown scope still adds the info with only its source dimension and type set,
            // and no key index is used.
            default:
                break;
        }
        paramKeyIndex.put(srcDim, index);
        dimMappingFilter.addCellInfo(info);
    }


}
