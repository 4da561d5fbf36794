/*
 * Decides which integration schemes apply to a given target member, scenario, period, year or
 * entity. It does this by querying group mappings (bcm_isgroupmap), simple dimension mappings with
 * their default values (bcm_isdimmap) and scheme records (bcm_isscheme). It also clears OLAP data
 * over configured ranges when a scheme uses replace import, and it keeps per-scheme import and
 * comparison table routes in di_tableroute, dropping their tables on demand. Most filters take a
 * list of scheme ids and return the matching subset, but some write the result back into the
 * caller's collection. Apart from the logger and two constants, the class holds no state.
 */
package kd.fi.bcm.business.integration.di.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class DIIntegrationUtil {
    private static final Log log = LogFactory.getLog(DIIntegrationUtil.class);

    /**
     * Target member number of a group mapping whose matches are ignored; getSimpleMapAndDefaultTar
     * returns these rows in a separate map.
     */
    private static final String IGNORE = "IGNORE";
    /**
     * Wildcard target member number, added to every number list queried against group-map targets,
     * so mappings to any member also match.
     */
    private static final String ALL = "*";

    /**
     * 根据维度id,方案id,获取维度映射<简单映射>信息
     * <p>
     * 1.通过维度mapping获取简单映射
     * <p>
     * 2.通过组合mapping获取目标成员对应的方案,忽略(IGNORE)的单独返回
     * <p>
     * 3.通过维度mapping拿到分配给默认值的成员，从默认值明细中拿到对应方案
     *
     * @return Pair[目标成员-方案列表, 忽略成员-方案列表]
     */
    public static Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> getSimpleMapAndDefaultTar(Long dimId, Collection<Long> schemeIds, List<String> tarMembs) {
        QFBuilder qfb = new QFBuilder();
        qfb.add("scheme", "in", schemeIds);
        qfb.add("mappedtype", "=", DimMappTypeEnum.SIMPLE.getCode());
        qfb.add("isdimmaptargentry.tagdimension", "=", dimId);
        DynamicObject[] dimmap = BusinessDataServiceHelper.load("bcm_isdimmap", "id", qfb.toArray());
        // Collects the ids of the simple mappings that target dimId; the group-map query below is
        // restricted to these mapping ids.
        Set<Long> dimmapids = new HashSet<>(schemeIds.size());
        Arrays.stream(dimmap).forEach(d -> {
            dimmapids.add(d.getLong("id"));
        });
        qfb.clear();
        qfb.add("schemeid", "in", schemeIds);
        qfb.add("dimmapid", "in", dimmapids);
        qfb.add("isgrouptargmapentry.tardimension", "=", dimId);
        // Appends to the caller's list, so tarMembs must be modifiable and keeps both extra
        // numbers after the call; the same list is reused in the default-value query further down.
        tarMembs.add(IGNORE);
        tarMembs.add(ALL);
        qfb.add("isgrouptargmapentry.tarmembnumber", "in", tarMembs);

        DynamicObject[] groupMaps = BusinessDataServiceHelper.load("bcm_isgroupmap", getSelectField(), qfb.toArray());
        // Each loaded group map is routed by its target number: IGNORE rows build the second map
        // of the result, and every other row (including "*") builds the first.
        List<DynamicObject> ignoreDyns = Arrays.stream(groupMaps).filter(d -> IGNORE.equals(d.getString("isgrouptargmapentry.tarmembnumber"))).collect(Collectors.toList());
        List<DynamicObject> otherDyns = Arrays.stream(groupMaps).filter(d -> !IGNORE.equals(d.getString("isgrouptargmapentry.tarmembnumber"))).collect(Collectors.toList());
        Map<String, Set<Long>> result = new HashMap<>(tarMembs.size());
        // Builds a multimap from target member number to scheme ids; getOrDefault followed by put
        // creates the set on first sight and reuses it after that.
        otherDyns.forEach(l -> l.getDynamicObjectCollection("isgrouptargmapentry").forEach(e -> {
            Set<Long> schemes = result.getOrDefault(e.getString("tarmembnumber"), new HashSet<>(10));
            schemes.add(l.getDynamicObject("schemeid").getLong("id"));
            result.put(e.getString("tarmembnumber"), schemes);
        }));
        // 维度成员 - 方案列表
        Map<String, Set<Long>> resultIgnore = new HashMap<>(tarMembs.size());

        ignoreDyns.forEach(l -> l.getDynamicObjectCollection("isgrouptargmapentry").forEach(e -> {
            Set<Long> schemes = resultIgnore.getOrDefault(e.getString("tarmembnumber"), new HashSet<>());
            schemes.add(l.getDynamicObject("schemeid").getLong("id"));
            resultIgnore.put(e.getString("tarmembnumber"), schemes);
        }));

        // 3.维度成员分配默认值
        qfb.clear();
        qfb.add("scheme", "in", schemeIds);
        qfb.add("isdimmaptargentry.tagdimension", "=", dimId);
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "in", tarMembs);
        // Schemes are taken from simple mappings whose default-value target numbers are in
        // tarMembs, which now also holds IGNORE and "*".
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap", "id,scheme.id,targetmemnum", qfb.toArray());
        Map<String, Set<Long>> schemes4Defval = new HashMap<>(tarMembs.size());
        Arrays.stream(dimMaps).forEach(l -> {
            l.getDynamicObjectCollection("isdimmaptargentry").forEach(entry -> {
                entry.getDynamicObjectCollection("isdimmaptargdefval").forEach(item -> {
                    String tarMem = item.getString("targetmemnum");
                    Set<Long> schemes = schemes4Defval.getOrDefault(tarMem, new HashSet<>(10));
                    schemes.add(l.getLong("scheme.id"));
                    schemes4Defval.put(tarMem, schemes);
                });
            });
        });
        // Merges the default-value schemes into the main map by union, e.g. result {A:[1]} and
        // defaults {A:[2], B:[3]} give {A:[1,2], B:[3]}; default values never go into the ignore
        // map.
        if (schemes4Defval.size() > 0) {
            schemes4Defval.forEach((k, v) -> {
                Set<Long> orDefault = result.getOrDefault(k, new HashSet<>(10));
                orDefault.addAll(v);
                result.put(k, orDefault);
            });
        }
        return Pair.onePair(result, resultIgnore);
    }

    /**
     * Joins the eight group-map fields with commas, giving
     * "id,schemeid,dimmapid,isgrouptargmapentry.tarmember,...".
     */
    public static String getSelectField() {
        List<String> fields = new ArrayList<>(30);
        fields.add("id");
        fields.add("schemeid");
        fields.add("dimmapid");
        fields.add("isgrouptargmapentry.tarmember");
        fields.add("isgrouptargmapentry.id");
        fields.add("isgrouptargmapentry.tardimension");
        fields.add("isgrouptargmapentry.tarmembnumber");
        fields.add("isgroupsrcmapentry.priority");

        return String.join(",", fields);
    }

    /**
     * Runs the scenario filter first, then narrows by date, then replaces the contents of
     * schemeIds with the survivors; isOnlyEnable is unboxed, so it must not be null.
     */
    public static void filterSchemeByScenarioAndDate(long modelid, String scenarioNum, String periodNum, String yearNum, List<Long> schemeIds, Boolean isOnlyEnable) {
        Set<Long> scenarioSchemeIds = filterSchemeByScenePeriod(modelid, scenarioNum, schemeIds);
        filterSchemeByDate(modelid, periodNum, yearNum, scenarioSchemeIds, isOnlyEnable);
        schemeIds.clear();
        schemeIds.addAll(scenarioSchemeIds);
    }

    /**
     * Keeps a scheme when a group-map target number, or a period-dimension default value, is one
     * of the scenario's periods or "*".
     */
    public static Set<Long> filterSchemeByScenePeriod(long modelid, String scenarioNum, List<Long> schemeIds) {
        Set<Long> scenarioSchemeIds = new HashSet<>(16);
        Map<String, List<String>> sceneperiods = DimensionServiceHelper.getScenePeriodMap(modelid);
        // With no scenario-period data the caller's list is emptied and an empty set is returned,
        // so a following date filter sees no schemes.
        if (sceneperiods.size() == 0) {
            schemeIds.clear();
            return scenarioSchemeIds;
        }
        // A scenario with no entry gives an empty period list; "*" is added to a copy, so the
        // list held in the map is not changed.
        List<String> periods = new ArrayList<>(sceneperiods.getOrDefault(scenarioNum, new ArrayList<>()));
        periods.add(ALL);
        // 1.获取groupmap数据
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", "in", schemeIds);
        qfb.add("isgrouptargmapentry.tarmembnumber", "in", periods);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isgroupmap", "schemeid.id", qfb.toArray());
        for (DynamicObject dyn : dyns) {
            scenarioSchemeIds.add(dyn.getLong("schemeid.id"));
        }
        // 2.通过mapping查询
        Long dimId = MemberReader.getDimensionIdByNum(modelid, DimTypesEnum.PERIOD.getNumber());
        qfb.clear();
        qfb.add("scheme", "in", schemeIds);
        qfb.add("isdimmaptargentry.tagdimension", "=", dimId);
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "in", periods);
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap", "id,scheme.id,targetmemnum", qfb.toArray());
        for (DynamicObject dyn : dimMaps) {
            scenarioSchemeIds.add(dyn.getLong("scheme.id"));
        }
        return scenarioSchemeIds;
    }

    public static void filterSchemeByDate(long modelid, String periodNum, String yearNum, Set<Long> schemeIds, Boolean isOnlyEnable) {
        //获取维度数据范围
        QFBuilder qfbPeriod = new QFBuilder();
        qfbPeriod.add("model", "=", modelid);
        qfbPeriod.add("number", "=", periodNum);
        // The period member must exist, because periodDate is dereferenced right away.
        DynamicObject periodDate = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree", "effdate, expdate", qfbPeriod.toArray());
        String effdate = periodDate.getString("effdate");
        String expdate = periodDate.getString("expdate");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        // The first two characters of the year number are dropped and the rest is used as the
        // four-digit year, e.g. XX2024 yields 2024. The stored effdate and expdate must then
        // supply the "MM月dd日" part for the pattern above to parse.
        String yearSub = yearNum.substring(2);
        effdate = yearSub + "年" + effdate;
        expdate = yearSub + "年" + expdate;
        // Both dates start as the current time, so if parsing fails the error is only logged and
        // the overlap test below runs against now.
        Date effDate = new Date();
        Date expDate  = new Date();
        try {
            effDate = sdf.parse(effdate);
            expDate = sdf.parse(expdate);
        } catch (ParseException e) {
            log.error(e.getMessage());
        }

        List<Long> effectiveSchemeIds = Lists.newArrayList();
        QFBuilder qFBuilder = new QFBuilder();
        qFBuilder.add("id", "in", schemeIds);
        if(isOnlyEnable){
            qFBuilder.add("status", "=", "1");
        }
        // The sort puts the highest version first within each scheme number, which the dedup loop
        // relies on.
        DynamicObject[] dynamics = BusinessDataServiceHelper.load("bcm_isscheme", "id, number, effectivedate, expiringdate, versionnumber", qFBuilder.toArray(), "number asc, versionnumber desc");

        // 有效版本集合：同一编码只取第一个（即版本号最大的一个）
        Set<String> numberExist = Sets.newHashSet();
        for (DynamicObject dynamic : dynamics){
            // Keeps schemes whose validity overlaps the period: effective on or before the period
            // end, and either open-ended or expiring on or after its start. For example, with a
            // January period, a scheme effective 15 January with no expiry stays, while one
            // expiring 31 December of the prior year is dropped.
            if(!dynamic.getDate("effectivedate").after(expDate) && !(dynamic.getDate("expiringdate") != null && dynamic.getDate("expiringdate").before(effDate))){
                String number = dynamic.getString("number");

                // Only overlapping rows reach this check, so a newer version outside the period
                // does not block an older version that overlaps it.
                if(numberExist.add(number)){
                    effectiveSchemeIds.add(dynamic.getLong("id"));
                }
            }
        }
        schemeIds.clear();
        schemeIds.addAll(effectiveSchemeIds);
    }

    /**
     * 根据场景过滤接口调度方案
     */
    public static Set<Long> filterByScenario(String modelNum, List<Long> schemeIds, String scenarioNum) {
        // The scenario must be found; its dimension id is read without a null check.
        IDNumberTreeNode scenMember = MemberReader.findScenaMemberByNum(modelNum, scenarioNum);
        Set<Long> result = new HashSet<>();
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", "in", schemeIds);
        qfb.add("isgrouptargmapentry.tardimension", "=", scenMember.getDimId());
        // Matches group maps that target this exact scenario or the wildcard.
        qfb.add("isgrouptargmapentry.tarmembnumber", "in", new String[]{scenarioNum, ALL});
        DynamicObject[] singMaps = BusinessDataServiceHelper.load("bcm_isgroupmap", "schemeid.id", qfb.toArray());
        Arrays.stream(singMaps).forEach(item -> result.add(item.getLong("schemeid.id")));

        qfb.clear();
        qfb.add("scheme", "in", schemeIds);
        qfb.add("isdimmaptargentry.tagdimension", "=", scenMember.getDimId());
        // Default values must equal the scenario number exactly; the wildcard is not accepted
        // here, and the result is the union of both queries.
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "=", scenarioNum);
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap", "id,scheme.id", qfb.toArray());
        Arrays.stream(dimMaps).forEach(item -> result.add(item.getLong("scheme.id")));
        return result;
    }

    /**
     * 清数据：导入方式其他维度为特殊
     */
    public static String clearDataByImportMode(Pair<Long, String> model, Pair<Long, String> schemePair, List<Map<String, String>> specialDimMembers) {
        // Null means the scheme's import mode is not replace import; in that case nothing is
        // cleared and an empty string is returned.
        Long replaceImportMode = getReplaceImportMode(schemePair.p1);
        if (!Objects.isNull(replaceImportMode)) {
            Map<String, Set<String>> dimMembers = setMoreDimMembers(model, replaceImportMode);
            specialDimMembers.forEach(map -> {
                // Each combination maps a dimension to one member number and becomes a map of
                // single-member sets. The configured ranges are then laid over it, so a dimension
                // present in both takes the configured range.
                Map<String, Set<String>> members = new HashMap<>(16);
                map.forEach((k, v) -> {
                    Set<String> mems = new HashSet<>(2);
                    mems.add(v);
                    members.put(k, mems);
                });
                members.putAll(dimMembers);
                // A combination with any dimension whose member set is null or empty is not
                // cleared.
                boolean isHaveEmptyDim = checkHaveEmptyDim(members);

                if (!isHaveEmptyDim) {
                    IntegrationUtil.clearOlapData(model.p2, members);
                }
            });
            // The message lists every combination and the configured ranges as JSON, whether or
            // not each combination was cleared.
            return String.format(ResManager.loadKDString("清数范围中组合为：%1$s ;指定范围为：%2$s", "DIIntegrationUtil_0", "fi-bcm-business", new Object[0]), JSON.toJSONString(specialDimMembers), JSON.toJSONString(dimMembers));
        } else {
            return "";
        }
    }

    /**
     * 获取导入方式【替换导入】
     */
    public static Long getReplaceImportMode(Long schemeId) {
        // queryOne is dereferenced directly, so the scheme must exist.
        QFilter qf = new QFilter("id", "=", schemeId);
        Long importModeId = QueryServiceHelper.queryOne("bcm_isscheme", "importmodeid", qf.toArray()).getLong("importmodeid");
        QFilter qFilterId = new QFilter("id", "=", importModeId);
        QFilter qFilterMode = new QFilter("importmode", "=", ISImpModeEnum.REPLACEIMPORT.getCode());
        // Returns the scheme's import-mode id only when that mode row exists and has the
        // replace-import code.
        return QueryServiceHelper.exists("di_importmode", new QFilter[]{qFilterId, qFilterMode}) ? importModeId : null;
    }


    private static boolean checkHaveEmptyDim(Map<String, Set<String>> dimMembers) {
        for (Map.Entry<String, Set<String>> map : dimMembers.entrySet()) {
            if (map.getValue() == null || map.getValue().isEmpty()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Resolves each clear-range config row to the member numbers it covers and unions them per
     * dimension type; an import mode with no config rows gives an empty map.
     */
    private static Map<String, Set<String>> setMoreDimMembers(Pair<Long, String> model, Long importModeId) {
        Map<String, Set<String>> dimMembers = new HashMap<>(16);

        QFilter qf = new QFilter("importmode", "=", importModeId);
        // 获取清数范围
        DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_iscleardataconfig", "dimmemberid,dimtype,membernumber,scope", new QFilter[]{qf});
        if (configs != null && configs.length != 0) {
            // 按维度汇总清数范围内的成员编码
            Map<String, DynamicObject> dimTypeMap = new HashMap<>();
            DynamicObject dimObj = null;
            Set<String> tempSet = null;
            for (DynamicObject dynamicObject : configs) {
                String dimtype = dynamicObject.getString("dimtype");
                long membId = dynamicObject.getLong("dimmemberid");
                int scope = dynamicObject.getInt("scope");
                String membernumber = dynamicObject.getString("membernumber");
                dimObj = dimTypeMap.get(dimtype);
                if (dimObj == null) {
                    dimObj = IntegrationUtil.getDimPair(model.p1, dimtype);
                    dimTypeMap.put(dimtype, dimObj);
                }
                List<Long> membIds = new ArrayList();
                membIds.add(membId);
                if (dimObj == null) {
                    // A config row whose dimtype resolves to no dimension aborts the whole clear
                    // with an exception.
                    throw new KDBizException("dimObj is null,dimtype is " + dimtype);
                }

                Pair<Integer, Map<Object, DynamicObject>> member = getMember(dimObj, membIds);
                Set<String> numbers = new HashSet();
                // member.p1 is 1 when the id was found in the dimension's member form; otherwise
                // the range item is built with its flag set to true, as for property values.
                new MembRangeItem(dimObj.getString("memberform"), Long.valueOf(membId), membernumber, RangeEnum.getRangeByVal(scope), member.p1 != 1, (Long)model.p1).matchItems((c) -> {
                    numbers.add(c.number);
                });
                // Numbers from several config rows of the same dimension type accumulate in one
                // set.
                tempSet = dimMembers.computeIfAbsent(dimtype, (k) -> {
                    return new HashSet();
                });
                tempSet.addAll(numbers);
            }

            return dimMembers;
        } else {
            return dimMembers;
        }
    }

    /**
     * Looks the ids up in the dimension's member form and returns code 1 when any row is found.
     * Otherwise it looks in bcm_definedpropertyvalue for the same dimension and returns code 2,
     * even if that result is empty too.
     */
    public static Pair<Integer, Map<Object, DynamicObject>> getMember(DynamicObject dimObj, List<Long> membIds) {
        QFilter qf = new QFilter("id", "in", membIds);
        String memberform = dimObj.getString("memberform");
        Long dimId = dimObj.getLong("id");
        // User-defined member trees are shared across dimensions, so the dimension id is added as
        // a filter for them.
        boolean isUserDefine = "bcm_userdefinedmembertree".equalsIgnoreCase(memberform);
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(memberform, "number,name", isUserDefine ? new QFilter[]{qf, new QFilter("dimension", "=", dimId)} : qf.toArray());
        if (result.isEmpty()) {
            result = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "number,name,parentid", new QFilter[]{qf, new QFilter("dimension", "=", dimId)});
            return Pair.onePair(2, result);
        } else {
            return Pair.onePair(1, result);
        }
    }

    /**
     * 获取【导入表】【比较表】
     */
    public static Pair<Boolean, Pair<String, String>> getLevelTable(Long schemeId, String yearNumber, String periodNumber) {
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        QFilter yearNumberQf = new QFilter("year", "=", yearNumber);
        QFilter periodNumberQf = new QFilter("period", "=", periodNumber);

        DynamicObjectCollection query = QueryServiceHelper.query("di_tableroute", "imptable, comptable", new QFilter[]{schemeQf, yearNumberQf, periodNumberQf});
        // An existing route for the scheme, year and period is returned as stored, flagged true.
        if (query.size() > 0) {
            return Pair.onePair(true, Pair.onePair(query.get(0).getString("imptable"), query.get(0).getString("comptable")));
        } else {
            // With no route, new names are derived from the scheme's highest route order plus one,
            // flagged false. For example, scheme 100 with max order 3 gives t_di_100_4 and
            // t_di_100_4_cp; the number stays 1 if the query returns no row.
            DynamicObjectCollection maxorder = QueryServiceHelper.query("di_tableroute", "max(order) as maxorder", new QFilter[]{schemeQf});
            int max = 1;
            if (maxorder.size() > 0) {
                max = maxorder.get(0).getInt("maxorder") + 1;
            }

            return Pair.onePair(false,
                    Pair.onePair("t_di_" + schemeId + "_" + max,
                            "t_di_" + schemeId + "_" + max + "_cp"));
        }
    }


    /**
     * 根据方案清空表路由
     */
    public static void clearTableRoute(long schemeId) {
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        // Table names are read before the route rows are deleted, because they are no longer known
        // after the delete.
        DynamicObjectCollection query = QueryServiceHelper.query("di_tableroute", "imptable, comptable", new QFilter[]{schemeQf});
        if (query.size() > 0) {
            for (DynamicObject obj : query) {
                dropTable(obj.getString("imptable"));
                dropTable(obj.getString("comptable"));
            }
        }

        BusinessDataWriter.delete("di_tableroute", new QFilter[]{schemeQf});
    }

    /**
     * 接口方案是否之前已有数据,判断当前导入是否为第一次导入
     */
    public static Boolean existTableRouteData(Long schemeId) {
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        return QueryServiceHelper.exists("di_tableroute", schemeQf.toArray());
    }

    public static void dropTable(String tableName) {
        // Drops the table only when it exists on the BCM route, and logs each drop as a warning.
        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            DB.execute(BCMConstant.DBROUTE, "drop table " + tableName);
            log.warn("DIIntegrationUtil-drop table：" + tableName);
        }

    }

    /**
     * 其他维度名称和可接受成员值.
     *
     * @param importModelId 导入方式id
     * @param modelId  模型id
     */
    public static String getImportModeOtherDimsText(Long importModelId, long modelId) {
        // Builds text in the form "dimension|member;member" per dimension, joined by ";", e.g.
        // {Entity:[A,B], Account:[C]} gives "Entity|A;B;Account|C". Group order follows the
        // HashMap and is unspecified.
        Map<String, List<String>> dimsTextMap = new HashMap<>(16);
        try {
            QFilter qFilter = new QFilter("importmode", "=", importModelId);
            DynamicObjectCollection configs = QueryServiceHelper.query("di_cleardataconfig", "dimmemberid,dimtype,membernumber,scope", new QFilter[]{qFilter});
            for (DynamicObject dynamicObject : configs) {
                String dimtype = dynamicObject.getString("dimtype");
                DynamicObject dimObj = IntegrationUtil.getDimPair(modelId, dimtype);
                if (null == dimObj) {
                    // Config rows whose dimension type does not resolve are skipped.
                    continue;
                }
                String dimName = dimObj.getString("name");
                Long membId = dynamicObject.getLong("dimmemberid");
                Integer scope = dynamicObject.getInt("scope");
                // Scope VALUE_10 adds no suffix; any other scope appends its range name to the
                // member name.
                String scopeDescription = scope == RangeEnum.VALUE_10.getValue() ? "" : RangeEnum.getRangeByVal(scope).getName();
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, dimObj.getString("memberform"), membId);
                String memberScopeText = StringUtils.isEmpty(scopeDescription) ? "" : scopeDescription;

                if (dimsTextMap.containsKey(dimName)) {
                    dimsTextMap.get(dimName).add(member.getName() + memberScopeText);
                } else {
                    List<String> arr = new ArrayList<>(16);
                    arr.add(member.getName() + memberScopeText);
                    dimsTextMap.put(dimName, arr);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        return String.join(";", dimsTextMap.entrySet().stream().map(x -> x.getKey() + "|" + String.join(";", x.getValue())).collect(Collectors.toList()));
    }

    /**
     * 过滤指定组织
     */
    public static Set<Long> filterSchemeAssignOrg(Long modelId, List<Long> schmeIds, String entityNumber) {
        Set<Long> newIds = new HashSet<>();
        // An empty scheme list returns an empty set without a query.
        if (schmeIds.size() <= 0) {
            return newIds;
        }
        String selectProperties = "scheme,entity,property,propertyvalue,range";
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties, new QFilter("scheme", "in", schmeIds).toArray());
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
            if (schemeDyn != null) {
                Long mId = 0L;
                String mnumber = null;
                boolean isCustom = false;
                // With no entity, the assignment's property value is used and the range is treated
                // as custom; rows with neither are skipped.
                if (entity == null) {
                    isCustom = true;
                    DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                    if (ObjectUtils.isEmpty(propertyvalue)) {
                        continue;
                    }
                    mId = propertyvalue.getLong("id");
                    mnumber = propertyvalue.getString("number");
                } else {
                    mId = entity.getLong("id");
                    mnumber = entity.getString("number");
                }
                // A scheme is kept when the expanded entity range contains entityNumber; several
                // matches for one scheme add it once, since the result is a set.
                MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber, RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, modelId);
                rangItem.matchItems(c -> {
                    if (kd.bos.dataentity.utils.StringUtils.equals(entityNumber, c.number)) {
                        newIds.add(schemeDyn.getLong("id"));
                    }
                });
            }
        }
        return newIds;
    }

    /**
     * 获取默认值目标成员为指定编码的接口方案
     */
    public static Set<Long> filterSchemeByDimNumberDef(long modelid, String number, List<Long> schemeIds) {
        // Loads every mapping of the given schemes and filters in memory: only mappedtype 2 is
        // checked, and only exact default-value matches count, with no wildcard.
        Set<Long> newchemeIds = new HashSet<>(16);
        QFilter schemeQf = new QFilter("scheme", "in", schemeIds);
        DynamicObject[] dimMapping = BusinessDataServiceHelper.load("bcm_isdimmap", "id, number, tagdimension, tagdimtype, srcdimension, srcdimtype, mappedtype, targetmemnum, tagmemb,scheme.id", new QFilter[]{schemeQf});
        for (DynamicObject mapping : dimMapping) {
            if (mapping.getInt("mappedtype") == 2) {
                DynamicObjectCollection dimMappingItem = mapping.getDynamicObjectCollection("isdimmaptargentry");
                for (DynamicObject item : dimMappingItem) {
                    DynamicObjectCollection itemValue = item.getDynamicObjectCollection("isdimmaptargdefval");
                    for (DynamicObject itemObj : itemValue) {
                        if (number.equals(itemObj.getString("targetmemnum"))) {
                            newchemeIds.add(mapping.getLong("scheme.id"));
                        }
                    }
                }
            }
        }
        return newchemeIds;
    }

    public static Set<Long> filterSchemeByDimNumber(long modelid, Long dimensionId, String number, List<Long> schemeIds) {
        Set<Long> newchemeIds = new HashSet<>(16);
        List<String> numberList = new ArrayList<String>();
        numberList.add(number);
        // The wildcard is included, so group maps targeting any member of the dimension also keep
        // their scheme.
        numberList.add(ALL);
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", "in", schemeIds);
        qfb.add("isgrouptargmapentry.tardimension", "=", dimensionId);
        qfb.add("isgrouptargmapentry.tarmembnumber", "in", numberList);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isgroupmap", "schemeid.id", qfb.toArray());
        for (DynamicObject dyn : dyns) {
            newchemeIds.add(dyn.getLong("schemeid.id"));
        }
        return newchemeIds;
    }

    public static String getExtendsTable(String table, String year, String period) {
        // When a companion table named table + "$map" exists, the data is split across numbered
        // tables. The row whose fkey equals year + "#" + period gives the suffix, e.g. findex 2
        // yields table + "$2".
        if (DB.exitsTable(BCMConstant.DBROUTE, table + "$map")) {
            String sql = "select fkey,findex from " + table + "$map";
            try (DataSet dataSet = DB.queryDataSet(table, BCMConstant.DBROUTE, sql)) {
            while (dataSet.hasNext()) {
                Row dataRow = dataSet.next();
                if (dataRow.getString("fkey").equals(year + "#" + period)) {
                    // Returning inside try-with-resources still closes the DataSet.
                    return table + "$" + dataRow.getInteger("findex");
                }
            }
            }
            // A map table with no row for the year and period is an error rather than a fallback
            // to the base table.
            throw new KDBizException(ResManager.loadKDString("当前财年期间未找到对应数据表。", "DIIntegrationUtil_1", "fi-bcm-formplugin", new Object[0]));
        } else {
            return table;
        }
    }

    public static Boolean getSpecialMappingStatus(Long schemeId) {
        // A missing scheme yields FALSE instead of dereferencing an empty queryOne result.
        if (!QueryServiceHelper.exists("bcm_isscheme", schemeId)) {
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter("id", "=", schemeId);
        return QueryServiceHelper.queryOne("bcm_isscheme", "specialmappingable", filter.toArray()).getBoolean("specialmappingable");
    }
}
