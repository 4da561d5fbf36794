/*
 * Builds, per model and mapping scheme, an in-memory picture of the dimension-mapping rules used
 * by data integration, and caches it. The public getAllMapping sends the cache-miss case to the
 * private overload, which loads the scheme's rules ordered by mapping type and priority and fills
 * eight collections, all shared through one returned map. Default-value rules fill per-dimension
 * member lists, while combined rules (types 4, 5, 6) become DIMappedRow objects holding
 * DIMappedRowSrc and DIMappedRowTar entries. Unless the global config flag says otherwise, a
 * per-scope lookup index from source member to group row id is built alongside them.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DIMappedBuilder {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(DIMappedBuilder.class);

    /**
     * Read once in the constructor; when true, getCombineMapping skips both addIndexMap and
     * addIndexMapWhenEmpty, so the mappingIndex buckets stay empty maps.
     */
    private boolean isNotUseIndexCode = false;

    public DIMappedBuilder() {
        // 判断数据集成是否需要使用索引码优化
        // true为不走索引优化,false为走索引优化
        isNotUseIndexCode = ConfigServiceHelper.getGlobalBoolParam("IntegrationUserIndexcode");
    }

    /**
     * 获取模型、映射方案的规则映射信息（带缓存）
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getAllMapping(Pair<Long, String> model, Pair<Long, String> scheme) {
        // The cache key uses the model and scheme numbers (p2), while loading uses the scheme id
        // (p1); every caller with the same two numbers gets the same cached map instance, so its
        // contents should not be mutated.
        return GlobalCacheServiceHelper.getOrLoadNodeFixKey(model.p2 + "|" + scheme.p2 + "|combine", () -> getAllMapping(scheme.p1));
    }

    /**
     * 获取映射方案的规则映射信息
     *
     * @param schemeId 映射方案ID
     */
    private Map<String, Object> getAllMapping(Long schemeId) {
        // Result holder whose string keys ("defMapping", "allMapping", "mappingIndex" and so on)
        // point at the live collections below, which are filled after they are put in.
        Map<String, Object> mappingMap = new HashMap<>();
        // mappingIndex 维度-索引-行记录ID
        // 目标维度-指定索引-srcmembnumber-mapPID
        Map<String, Map<Integer, Map<Long, Object>>> mappingIndex = new HashMap<>();
        // dimIndex 维度-mapID-维度
        // 目标维度-mapID-matchDim
        Map<String, Map<Long, String>> dimIndex = new HashMap<>();
        // 层级规则
        Map<String, List<String>> defMap = new HashMap<>(16);
        // Key: CombMapping / SpecialCombMapping / 目标维度编码
        // Value: List<DIMappedRow>
        Map<String, List<DIMappedRow>> allMapping = new HashMap<>(16);
        // Source dimension numbers collected from the part after "-" in each rule number, split on
        // commas.
        Set<String> allSrcDim = new HashSet<>(16);
        // Target dimension numbers collected from the part before "-" in each rule number, split
        // on commas.
        Set<String> allTarDim = new HashSet<>(16);
        // 组合规则的目标维度
        Set<String> tarDimFromComb = new HashSet<>(16);
        // Maps the target part of a rule number to its source part, only for rules whose datatype
        // field is non-empty.
        Map<String, String> singleDimMapExtend = new HashMap<>(16);

        mappingMap.put("defMapping", defMap);
        mappingMap.put("allMapping", allMapping);
        mappingMap.put("mappingIndex", mappingIndex);
        mappingMap.put("dimIndex", dimIndex);
        mappingMap.put("allSrcDim", allSrcDim);
        mappingMap.put("allTarDim", allTarDim);
        mappingMap.put("tarDimFromComb", tarDimFromComb);
        mappingMap.put("singleDimMapExtend", singleDimMapExtend);
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        // Sorting by mappedtype then priority fixes the order in which group rows are appended to
        // the shared DIMappedRow lists.
        DynamicObject[] dimMapping = BusinessDataServiceHelper.load("bcm_isdimmap", "id, number, tagdimension, tagdimtype, srcdimension, srcdimtype, mappedtype, targetmemnum, tagmemb,datatype", new QFilter[]{schemeQf}, "mappedtype,priority");
        int mappedType = 0;
        for (DynamicObject dyna : dimMapping) {
            mappedType = dyna.getInt("mappedtype");
            // Type 2 rules only contribute default target members and never create DIMappedRow
            // entries.
            if (mappedType == 2) {
                getTarDefMapping(defMap, dyna);
            } else if (mappedType == 4 || mappedType == 5 || mappedType == 6) {
                // Types 4 and 6 share the fixed buckets "CombMapping" and "SpecialCombMapping";
                // type 5 gets a bucket per target dimension.
                getCombineMapping(dyna, schemeId, mappedType, allMapping, mappingIndex);
            }
            // Runs for every mapping type, not just the combined ones.
            if (StringUtils.isNotEmpty(dyna.getString("datatype"))) {
                addSingleDimMapExtend(singleDimMapExtend, dyna.getString("number"));
            }
            String number = dyna.getString("number");
            // For a rule number "A,B-X,Y", allTarDim gains A and B, allSrcDim gains X and Y, and
            // dimIndex records id to "X".
            addAllTarDim(allTarDim, number);
            addAllSrcDim(allSrcDim, number);
            addDimIndex(dimIndex, number, dyna.getLong("id"), mappedType);
            // Only type 4 rules feed tarDimFromComb, so type 5 and 6 targets appear only in
            // allTarDim.
            if (mappedType == 4) {
                addAllTarDim(tarDimFromComb, number);
            }
        }

        return mappingMap;
    }

    // 添加平台映射处理优化对象dimIndex
    private void addDimIndex(Map<String, Map<Long, String>> dimIndex, String number, long id, int mappedType) {
        // Rule numbers without "-" are ignored here; for "A,B-X,Y" the stored value is the first
        // source dimension "X".
        String[] split = number.split("-");
        if (split.length < 2) {
            return;
        }
        String dimKey = "CombMapping";
        // Any type other than 5 is filed under "CombMapping"; type 5 is filed under the whole
        // target part, so "A,B-X" is keyed by "A,B".
        if (mappedType == 5) {
            dimKey = split[0];
        }
        Map<Long, String> map = dimIndex.computeIfAbsent(dimKey, e -> new HashMap<>());
        map.put(id, split[1].split(",")[0]);
    }

    private void addSingleDimMapExtend(Map<String, String> singleDimMapExtend, String number) {
        // A number like "A-X,Y" maps "A" to "X,Y"; a later rule with the same target part
        // overwrites the earlier value.
        String[] dimMappingArr = number.split("-");
        if (dimMappingArr.length > 1) {
            singleDimMapExtend.put(dimMappingArr[0], dimMappingArr[1]);
        }
    }

    private void addAllSrcDim(Set<String> allSrcDim, String number) {
        String[] dimMappingArr = number.split("-");
        if (dimMappingArr.length > 1) {
            // Only index 1 is used, so for "A-X-Z" the "Z" part is dropped.
            String[] dimNumberArr = dimMappingArr[1].split(",");
            for (String str : dimNumberArr) {
                allSrcDim.add(str);
            }
        }
    }

    private void addAllTarDim(Set<String> allTarDim, String number) {
        String[] dimMappingArr = number.split("-");
        if (dimMappingArr.length > 0) {
            String[] dimNumberArr = dimMappingArr[0].split(",");
            for (String str : dimNumberArr) {
                allTarDim.add(str);
            }

        }
    }

    /**
     * 加载维度映射规则中的组合规则
     */
    private void getCombineMapping(DynamicObject dyna, Long schemeId, int mappedType, Map<String, List<DIMappedRow>> allMapping, Map<String, Map<Integer, Map<Long, Object>>> mappingIndex) {
        // Per-rule cache of target dimension id to number, filled lazily by getTarKey to avoid
        // repeated MemberReader lookups.
        Map<Long, String> tarInfoMap = new HashMap<>(16);
        //过滤出全部来源维度配置信息
        Map<Long, String> srcInfoMap = getSrcInfoMap(schemeId);
        Long dimmapid = dyna.getLong("id");
        QFilter schemeQf = new QFilter("dimmapid", "=", dimmapid);
        // Ordering by level, order and the source entry sequence decides both the order of
        // DIMappedRow entries and the order members are added to between lists.
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isgroupmap", "id,srctype,order,weight,computeoprt,tardimension,tarmembnumber,scope,srcdimension,srcmembnumber", new QFilter[]{schemeQf}, "level,order,isgroupsrcmapentry.seq");
        //规则映射来源行
        DynamicObjectCollection isgroupsrcmapentry = null;
        //规则映射目标分录行
        DynamicObjectCollection isgrouptargmapentry = null;
        // For type 5 with no target entry this returns null, and the rule is skipped.
        Pair<List<DIMappedRow>, Map<Integer, Map<Long, Object>>> mappedInfo = getMappedRow(dyna, allMapping, mappingIndex, mappedType);
        // When the rule has no target entries, nothing from this rule is added to allMapping or
        // mappingIndex.
        if (mappedInfo == null) {
            return;
        }
        List<DIMappedRow> mappedRow = mappedInfo.p1;
        Map<Integer, Map<Long, Object>> indexMap = mappedInfo.p2;
        //索引维度：规则编码中第一个来源维度
        String indexKey = getIndexKey(dyna);
        Long groupMapId = 0L;
        DIMappedRow mr = null;
        List<DIMappedRowSrc> srcMappedRow = null;
        List<DIMappedRowTar> tarMappedRow = null;
        DIMappedRowSrc mrs = null;
        DIMappedRowTar mrt = null;
        // Scratch maps reused for each group row and cleared at the start of each iteration so
        // merging and between/in grouping never cross rows.
        Map<String, DIMappedRowSrc> srcDimNumberMap = new HashMap<>();
        Map<String, Map<String, Object>> betweenMarkMap = new HashMap<>();
        Map<String, Map<String, Object>> inMarkMap = new HashMap<>();
        Set<String> checkIndexKeySet = new HashSet<>();
        String srcDimNumber = null;
        String srcmembnumber = null;

        for (DynamicObject obj : load) {
            srcDimNumberMap.clear();
            betweenMarkMap.clear();
            inMarkMap.clear();
            checkIndexKeySet.clear();
            groupMapId = obj.getLong("id");

            // 组合规则
            mr = new DIMappedRow();
            mr.setId(groupMapId);
            mr.setOrder(obj.getInt("order"));
            // A compute operator of "-1" marks the row as negated; any other value, including
            // empty, leaves it positive.
            mr.setNegate("-1".equals(obj.getString("computeoprt")));
            // An empty weight defaults to 1, so "" gives 1.0 and "0.5" gives 0.5; a non-numeric
            // string makes Double.valueOf throw.
            mr.setWeight(Double.valueOf(StringUtils.isEmpty(obj.getString("weight")) ? "1" : obj.getString("weight")));
            // 组合映射数据存储
            mappedRow.add(mr);

            srcMappedRow = new ArrayList<>();
            tarMappedRow = new ArrayList<>();
            mr.setSrcMappedRow(srcMappedRow);
            mr.setTarMappedRow(tarMappedRow);

            // -------构建来源维度下的成员
            isgroupsrcmapentry = obj.getDynamicObjectCollection("isgroupsrcmapentry");
            for (DynamicObject srcObj : isgroupsrcmapentry) {
                //来源维度编码
                srcDimNumber = srcInfoMap.get(srcObj.getLong("srcdimension"));
                // Records which source dimensions this row uses so the wildcard fallback can tell
                // whether the index dimension is present.
                checkIndexKeySet.add(srcDimNumber);
                int scope = srcObj.getInt("scope");
                // Several entries with the same source dimension merge into one DIMappedRowSrc;
                // its scope comes from the first such entry and later scopes are ignored for it.
                if (!srcDimNumberMap.containsKey(srcDimNumber)) {
                    mrs = new DIMappedRowSrc();
                    srcMappedRow.add(mrs);
                    mrs.setScope(MapScopeEnum.getEnumByindex(scope));
                    mrs.setKey(srcDimNumber);
                    srcDimNumberMap.put(srcDimNumber, mrs);
                }

                srcmembnumber = srcObj.getString("srcmembnumber");
                srcDimNumberMap.get(srcDimNumber).addValue(srcmembnumber);
                // Members are also kept in a set for the two include-style scopes so callers can
                // test membership without scanning the list.
                if (MapScopeEnum.INCLUDE == MapScopeEnum.getEnumByindex(scope) || MapScopeEnum.NOT_INCLUDE == MapScopeEnum.getEnumByindex(scope)) {
                    srcDimNumberMap.get(srcDimNumber).addInValue(srcmembnumber);

                }

                // 添加索引数据
                // 只有使用索引码优化时才处理索引缓存
                if (!isNotUseIndexCode) {
                    addIndexMap(indexKey, srcDimNumber, indexMap, scope, srcmembnumber, groupMapId, dimmapid, betweenMarkMap, inMarkMap);
                }
            }
            // 有可能Key没有数
            if (!isNotUseIndexCode) {
                // A row lacking the index dimension would never be found through member lookups,
                // so it is filed under the wildcard instead.
                addIndexMapWhenEmpty(checkIndexKeySet.contains(indexKey), indexMap, dimmapid, groupMapId);
            }
            // --------------------------目标
            isgrouptargmapentry = obj.getDynamicObjectCollection("isgrouptargmapentry");
            for (DynamicObject tarObj : isgrouptargmapentry) {
                mrt = new DIMappedRowTar();
                // Target entries are not merged by dimension; two entries for the same dimension
                // produce two DIMappedRowTar objects.
                mrt.setKey(getTarKey(tarInfoMap, tarObj.getLong("tardimension")));
                mrt.setValue(tarObj.getString("tarmembnumber"));
                // 目标映射规则数据结构存储DIMappedRowTar
                tarMappedRow.add(mrt);
            }
        }
    }

    /**
     * Files the row under member key "*" in the scope-1 map for this rule, e.g. rule 10 row 7
     * without the index dimension gives indexMap[1][10]["*"] containing 7.
     */
    private void addIndexMapWhenEmpty(boolean contains, Map<Integer, Map<Long, Object>> indexMap, Long dimmapid, Long groupMapId) {
        if (!contains) {
            Map<Long, Object> keyMap = indexMap.computeIfAbsent(1, e -> new HashMap<>());
            @SuppressWarnings("unchecked")
            Map<String, Set<Long>> dimmapMap = (Map<String, Set<Long>>) keyMap.computeIfAbsent(dimmapid, e -> new HashMap<>());
            Set<Long> valueSet = dimmapMap.computeIfAbsent("*", e -> new HashSet<>());
            valueSet.add(groupMapId);
        }
    }

    /**
     * Builds indexMap as scope to rule id to either a member-to-row-ids map (scope 1 and 4, both
     * stored under key 1) or a list of {key, value} maps (other scopes).
     */
    private void addIndexMap(String indexKey, String srcDimNumber, Map<Integer, Map<Long, Object>> indexMap, int scope, String srcmembnumber, Long groupMapId, Long dimmapid, Map<String, Map<String, Object>> betweenMarkMap, Map<String, Map<String, Object>> inMarkMap) {
        if (indexKey.equals(srcDimNumber)) {
            // Scopes 1 and 4 share map 1, so a member lookup there returns all row ids for that
            // exact member, e.g. indexMap[1][10]["M1"] = {7, 9}.
            if (scope == 1 || scope == 4) {
                Map<Long, Object> keyMap = indexMap.computeIfAbsent(1, e -> new HashMap<>());
                @SuppressWarnings("unchecked")
                Map<String, Set<Long>> dimmapMap = (Map<String, Set<Long>>) keyMap.computeIfAbsent(dimmapid, e -> new HashMap<>());
                Set<Long> valueSet = dimmapMap.computeIfAbsent(srcmembnumber, e -> new HashSet<>());
                valueSet.add(groupMapId);
            } else if (scope == 5) {
                Map<Long, Object> keyMap = indexMap.computeIfAbsent(5, e -> new HashMap<>());
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> dimmapList = (List<Map<String, Object>>) keyMap.computeIfAbsent(dimmapid, e -> new ArrayList<>());
                Map<String, Object> dimmap = new HashMap<>();
                dimmap.put("key", srcmembnumber);
                dimmap.put("value", groupMapId);
                dimmapList.add(dimmap);
            } else if (scope == 3 || scope == 7) {
                Map<Long, Object> keyMap = indexMap.computeIfAbsent(scope, e -> new HashMap<>());
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> dimmapList = (List<Map<String, Object>>) keyMap.computeIfAbsent(dimmapid, e -> new ArrayList<>());
                Map<String, Object> dimmap = new HashMap<>();
                dimmap.put("key", srcmembnumber);
                dimmap.put("value", groupMapId);
                dimmapList.add(dimmap);
            } else if (scope == 2 || scope == 6) {
                Map<Long, Object> keyMap = indexMap.computeIfAbsent(scope, e -> new HashMap<>());
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> dimmapList = (List<Map<String, Object>>) keyMap.computeIfAbsent(dimmapid, e -> new ArrayList<>());
                // The mark map is keyed by dimension only, so in one row scope 2 and scope 6
                // entries for the index dimension would append to the same list.
                Map<String, Object> dimmap = betweenMarkMap.get(srcDimNumber);
                if (dimmap == null) {
                    dimmap = new HashMap<>();
                    List<String> betweenList = new ArrayList<>(2);
                    betweenList.add(srcmembnumber);
                    dimmap.put("key", betweenList);
                    dimmap.put("value", groupMapId);
                    betweenMarkMap.put(srcDimNumber, dimmap);
                    dimmapList.add(dimmap);
                } else {
                    @SuppressWarnings("unchecked")
                    List<String> betweenList = (List<String>) dimmap.get("key");
                    betweenList.add(srcmembnumber);
                }
            } else if (scope == 8) {
                Map<Long, Object> keyMap = indexMap.computeIfAbsent(8, e -> new HashMap<>());
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> dimmapList = (List<Map<String, Object>>) keyMap.computeIfAbsent(dimmapid, e -> new ArrayList<>());
                Map<String, Object> dimmap = inMarkMap.get(srcDimNumber);
                if (dimmap == null) {
                    dimmap = new HashMap<>();
                    Set<String> inSet = new HashSet<>();
                    inSet.add(srcmembnumber);
                    dimmap.put("key", inSet);
                    dimmap.put("value", groupMapId);
                    inMarkMap.put(srcDimNumber, dimmap);
                    dimmapList.add(dimmap);
                } else {
                    @SuppressWarnings("unchecked")
                    Set<String> inSet = (Set<String>) dimmap.get("key");
                    inSet.add(srcmembnumber);
                }
            }
        }
    }

    // 获取索引键
    private String getIndexKey(DynamicObject dyna) {
        // For "A-X,Y" the index key is "X"; without "-" the result is null.
        String number = dyna.getString("number");
        String[] split = number.split("-");
        if (split.length < 2) {
            return null;
        }
        return number.split("-")[1].split(",")[0];
    }


    /**
     * Looks up each target dimension id once per rule and reuses the stored number afterwards.
     */
    private String getTarKey(Map<Long, String> tarInfoMap, Long id) {
        String number;
        if (!tarInfoMap.containsKey(id)) {
            number = MemberReader.getDimensionNumById(id);
            tarInfoMap.put(id, number);
        }
        return tarInfoMap.get(id);
    }

    /**
     * Returns the shared bucket list and index map for the rule's type so each group row is
     * appended in place.
     */
    private Pair<List<DIMappedRow>, Map<Integer, Map<Long, Object>>> getMappedRow(DynamicObject dyna, Map<String, List<DIMappedRow>> allMapping, Map<String, Map<Integer, Map<Long, Object>>> mappingIndex, int mappedType) {
        if (mappedType == 4) {
            return Pair.onePair(allMapping.computeIfAbsent("CombMapping", e -> new ArrayList<>()),
                    mappingIndex.computeIfAbsent("CombMapping", e -> new HashMap<>()));
        } else if (mappedType == 5) {
            return getMappedRowByTarNumber(dyna, allMapping, mappingIndex);

        } else if (mappedType == 6) {
            return Pair.onePair(allMapping.computeIfAbsent("SpecialCombMapping", e -> new ArrayList<>()),
                    mappingIndex.computeIfAbsent("SpecialCombMapping", e -> new HashMap<>()));

        }
        // Other types get throwaway collections that are not attached to the result.
        return Pair.onePair(new ArrayList<>(), new HashMap<>());
    }

    /**
     * 取到规则分录的第一个目标维度作为组合规则的分组键
     */
    private Pair<List<DIMappedRow>, Map<Integer, Map<Long, Object>>> getMappedRowByTarNumber(DynamicObject dyna, Map<String, List<DIMappedRow>> allMapping, Map<String, Map<Integer, Map<Long, Object>>> mappingIndex) {
        DynamicObjectCollection objs = dyna.getDynamicObjectCollection("isdimmaptargentry");
        if (objs != null && objs.size() > 0) {
            // Only the first target entry decides the bucket, so rules whose first target
            // dimension matches share one list and index.
            String key = objs.get(0).getDynamicObject("tagdimension").getString("number");
            return Pair.onePair(allMapping.computeIfAbsent(key, e -> new ArrayList<>()),
                    mappingIndex.computeIfAbsent(key, e -> new HashMap<>()));
        } else {
            return null;
        }
    }

    private Map<Long, String> getSrcInfoMap(Long schemeId) {
        //来源维度数据映射信息
        Map<Long, String> srcInfoMap = new HashMap<>();
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        // Read with QueryServiceHelper as plain rows, giving an id-to-number lookup for all source
        // dimensions of the scheme.
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_isbaseentlist", "id,number", new QFilter[]{schemeQf});
        for (DynamicObject obj : query) {
            srcInfoMap.put(obj.getLong("id"), obj.getString("number"));
        }
        return srcInfoMap;
    }

    private void getTarDefMapping(Map<String, List<String>> defMap, DynamicObject dimMapping) {
        DynamicObjectCollection dimMappingItem = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        for (DynamicObject item : dimMappingItem) {
            // Default members of several type-2 rules for the same target dimension are appended
            // to one list in load order, duplicates kept.
            List<String> defList = defMap.computeIfAbsent(item.getString("tagdimension.number"), e -> new ArrayList<>());
            DynamicObjectCollection itemValue = item.getDynamicObjectCollection("isdimmaptargdefval");
            for (DynamicObject itemObj : itemValue) {
                defList.add(itemObj.getString("targetmemnum"));
            }
        }
    }
}
