/*
 * Checks whether investment change cases about to be enabled have entry rows that clash with rows
 * of cases already enabled, or with each other. enableCheck loads the entry rows of both groups of
 * cases. buildData turns each row into a triple of compute type, source dimension map and target
 * dimension map, merges in each case's own dimension scopes, and fills member long numbers with
 * one query per dimension. doCheck then compares each row of a case being enabled with every row
 * accepted so far. Two rows clash when their compute types are equal and both their source maps
 * and their target maps overlap. The first clash, or a case to enable that has no entry rows, ends
 * the check with a single message; otherwise the returned joiner is empty.
 */
package kd.fi.bcm.business.invest.changecase;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Has no instance fields; all working state lives in maps built inside enableCheck and passed down
 * to the private helpers.
 */
public class InvChangeCaseEntryService {

    /**
     * Entry entity loaded by enableCheck; each loaded object is one entry row of a case, carrying
     * its case reference, compute type, sort and the issinglemapentry sub-rows.
     */
    public static final String ENTITY_NAME = "bcm_invchangecaseentry";

    /**
     * Resource group passed to ResManager.loadKDString together with each message key used below.
     */
    private static final String SYSTEM_TYPE = "fi-bcm-business";

    /**
     * 投资变动方案
     */
    public static final String INV_CHANGE_CASE = "invchangecase";
    /**
     * 分录序号
     */
    public static final String SORT = "sort";
    /**
     * 转换类型
     */
    public static final String COMPUTE_TYPE = "computetype";
    /**
     * 行数据
     */
    public static final String IS_SINGLE_MAP_ENTRY = "issinglemapentry";
    /**
     * 是否来源
     */
    public static final String IS_SRC = "issrc";
    /**
     * 查询条件，方案ID
     */
    public static final String CASE_ID = INV_CHANGE_CASE + ".id";
    /**
     * 查询条件，成员ID
     */
    public static final String MEM_ID = "membid";
    /**
     * 查询条件，维度ID
     */
    public static final String DIM_ID = "dimid";

    /**
     * 查询属性集合字符串
     */
    public static final String SELECT_PROPERTIES = INV_CHANGE_CASE + "," + COMPUTE_TYPE + ","
            + SORT + "," + IS_SINGLE_MAP_ENTRY + "," + IS_SINGLE_MAP_ENTRY + "." + MEM_ID + ","
            + IS_SINGLE_MAP_ENTRY + "." + DIM_ID + "," + IS_SINGLE_MAP_ENTRY + ".dimnumber" + ","
            + IS_SINGLE_MAP_ENTRY + ".memnumber" + "," + IS_SINGLE_MAP_ENTRY + "." + IS_SRC;

    /**
     * checkCaseIds are the cases to enable and ableCaseIds the enabled cases of the same group.
     * case2Scope maps case id to dimension id to scopes, and dimId2Dy holds the dimensions whose
     * members get long numbers. The result is empty when no problem is found, else one line
     * describing the first one.
     */
    public StringJoiner enableCheck(Set<Long> checkCaseIds, Set<Long> ableCaseIds, Map<Long, Map<Long, List<DimScope>>> case2Scope, Map<Long, DynamicObject> dimId2Dy) {
        Set<Long> allCaseIds = new HashSet<>(checkCaseIds.size() + ableCaseIds.size());
        allCaseIds.addAll(checkCaseIds);
        allCaseIds.addAll(ableCaseIds);
        QFBuilder qfBuilder = new QFBuilder(INV_CHANGE_CASE, "in", allCaseIds);
        // Rows come back sorted by SORT, so each case's list in case2Dim and in the built triples
        // follows entry order, which the 1-based row numbers in the messages rely on.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_PROPERTIES, qfBuilder.toArray(), SORT);
        // 处理所有数据：存储所有维度，取出所有字段行。
        Map<Long, DynamicObject> id2Dim = new HashMap<>(dynamicObjects.length);
        // Case id to its entry row ids in load order; the row of the first id is read for the
        // case's id, number and name.
        Map<Long, List<Long>> case2Dim = new HashMap<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            id2Dim.put(id, dynamicObject);
            List<Long> dimIds = case2Dim.computeIfAbsent(dynamicObject.getLong(CASE_ID), ids -> new ArrayList<>());
            dimIds.add(id);
        }
        Map<Long, List<Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>>>> dataModel = buildData(dynamicObjects, case2Scope, dimId2Dy);
        // A case to enable with no entry rows never becomes a key of dataModel, so the check stops
        // with a configuration message before any comparison.
        if (!dataModel.keySet().containsAll(checkCaseIds)) {
            return new StringJoiner("\n\r").add(
                    ResManager.loadKDString("将启用的方案源和目标维度配置异常，请重新选择维度信息！", "InvChangeCaseEntryService_2", SYSTEM_TYPE)
            );
        }
        // Starts with the enabled cases only; the capacity cannot go negative because dataModel
        // holds every check case here. doCheck appends each accepted row of a checked case to this
        // map, so later rows and later cases are compared against earlier ones too.
        Map<Long, List<Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>>>> ableData =
                new HashMap<>(dataModel.size() - checkCaseIds.size());
        dataModel.entrySet().stream().filter(entry -> !checkCaseIds.contains(entry.getKey()))
                .forEach((entry) -> {
                    List<Triple<String, Map<Long, List<DimScope>>,
                            Map<Long, List<DimScope>>>> previous = ableData.put(entry.getKey(), entry.getValue());
                });
        StringJoiner msg = new StringJoiner("\n\r");
        for (Long caseId : checkCaseIds) {
            List<Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>>> dims = dataModel.get(caseId);
            List<Long> dimIds = case2Dim.get(caseId);
            if (dimIds == null) {
                continue;
            }
            DynamicObject dimDy = id2Dim.get(dimIds.get(0));
            // Rows are checked in entry order and the first clash returns at once, so a call
            // yields at most one clash message.
            for (Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>> dim : dims) {
                String result = doCheck(id2Dim, case2Dim, ableData, dimDy, dim);
                if (Objects.nonNull(result)) {
                    msg.add(result);
                    return msg;
                }
            }
        }
        return msg;
    }

    /**
     * Returns the live triple list of the entry's case, creating and storing an empty one when the
     * case is not yet a key, so callers can append to it.
     */
    private List<Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>>> getDims(
            Map<Long, List<Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>>>> collector, DynamicObject caseEntryDy) {
        long caseId = caseEntryDy.getLong(CASE_ID);
        return collector.computeIfAbsent(caseId, i -> new ArrayList<>(16));
    }

    /**
     * 构造数据
     */
    private Map<Long, List<Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>>>> buildData
    (DynamicObject[] caseEntryDys, Map<Long, Map<Long, List<DimScope>>> case2Scope, Map<Long, DynamicObject> dimId2Dy) {
        // Case id to one triple per entry row in load order: left is the compute type, middle the
        // source map and right the target map, each from dimension id to its scopes.
        Map<Long, List<Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>>>> data = new HashMap<>(caseEntryDys.length);
        // Dimension id by member id to every scope object using that member, so each dimension's
        // long numbers can be fetched in one query and written into all those objects.
        Table<Long, Long, Set<DimScope>> calTable = HashBasedTable.create();
        Set<Long> dimIds = dimId2Dy.keySet();
        for (DynamicObject caseEntry : caseEntryDys) {
            List<Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>>> dims = getDims(data, caseEntry);
            String computeType = caseEntry.getString(COMPUTE_TYPE);
            DynamicObjectCollection dimEntry = caseEntry.getDynamicObjectCollection(IS_SINGLE_MAP_ENTRY);
            // Sub-rows flagged issrc form the source side; the remaining sub-rows form the target
            // side below.
            List<DynamicObject> srcEntry = dimEntry.stream().filter(e -> e.getBoolean(IS_SRC)).collect(Collectors.toList());
            Map<Long, List<DimScope>> srcMap = new HashMap<>(srcEntry.size());
            dimAndMem(srcEntry, (dimId, dimScope) -> {
                scope2Table(calTable, dimIds, dimId, dimScope);
                // Each dimension keeps a single-element list, so a later sub-row for the same
                // dimension replaces an earlier one.
                srcMap.put(dimId, Lists.newArrayList(dimScope));
            });
            List<DynamicObject> trgEntry = dimEntry.stream().filter(e -> !e.getBoolean(IS_SRC)).collect(Collectors.toList());
            Map<Long, List<DimScope>> tarMap = new HashMap<>(trgEntry.size());
            dimAndMem(trgEntry, (dimId, dimScope) -> {
                scope2Table(calTable, dimIds, dimId, dimScope);
                tarMap.put(dimId, Lists.newArrayList(dimScope));
            });
            // The case's own dimension scopes override both sides for their dimensions, with the
            // same list object put into the source and target maps; a case without scope rows adds
            // nothing.
            Map<Long, List<DimScope>> scopeDim = case2Scope.getOrDefault(caseEntry.getLong(CASE_ID), Collections.emptyMap());
            scopeDim.forEach((dimId, scopes) -> {
                srcMap.put(dimId, scopes);
                tarMap.put(dimId, scopes);
                scopes.forEach(dimScope -> scope2Table(calTable, dimIds, dimId, dimScope));
            });
            Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>> triple = Triple.of(computeType, srcMap, tarMap);
            dims.add(triple);
        }
        // Only dimensions present in dimId2Dy reach the table, so dimDy below is found for every
        // row key.
        Set<Long> dimRows = calTable.rowKeySet();
        for (Long dimRow : dimRows) {
            Map<Long, Set<DimScope>> rows = calTable.row(dimRow);
            Set<Long> memIds = rows.keySet();
            DynamicObject dimDy = dimId2Dy.get(dimRow);
            // The dimension's membermodel names the member entity that is queried for long
            // numbers.
            String entryNumber = dimDy.getString("membermodel");
            DynamicObjectCollection memDys = QueryServiceHelper.query(entryNumber, "id,longnumber", new QFilter("id", "in", memIds).toArray());
            for (DynamicObject memDy : memDys) {
                long id = memDy.getLong("id");
                String longNumber = memDy.getString("longnumber");
                // The query filters on this row's own member ids, so every returned id has a scope
                // set here.
                Set<DimScope> dimScopes = rows.get(id);
                dimScopes.forEach(dimScope -> dimScope.setLongNumber(longNumber));
            }
        }
        return data;
    }

    /**
     * Registers a scope under its dimension and member, skipping dimensions not in dimIds; the put
     * is what stores a newly created set in the table.
     */
    private void scope2Table(Table<Long, Long, Set<DimScope>> calTable,
                             Set<Long> dimIds, Long dimId, DimScope dimScope) {
        if (!dimIds.contains(dimId)) {
            return;
        }
        Set<DimScope> dimScopes = calTable.get(dimId, dimScope.getMemId());
        if (Objects.isNull(dimScopes)) {
            dimScopes = new HashSet<>(16);
        }
        dimScopes.add(dimScope);
        calTable.put(dimId, dimScope.getMemId(), dimScopes);
    }

    /**
     * Each sub-row becomes a VALUE_10 scope for its member, passed with its dimension id to
     * action. Rows with a zero dimension or member id are skipped, e.g. dimid 8 with membid 0 adds
     * nothing.
     */
    private void dimAndMem(List<DynamicObject> entries, BiConsumer<Long, DimScope> action) {
        for (DynamicObject object : entries) {
            long dimId = object.getLong(DIM_ID);
            long memId = object.getLong(MEM_ID);
            if (dimId == 0 || memId == 0) {
                continue;
            }
            action.accept(dimId, new DimScope(memId, RangeEnum.VALUE_10));
        }
    }

    /**
     * 启用校验
     */
    private String doCheck(Map<Long, DynamicObject> id2Dim,
                           Map<Long, List<Long>> case2Dim,
                           Map<Long, List<Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>>>> data,
                           DynamicObject checkDy,
                           Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>> checkingRow) {
        // Returns a message for the first stored row that clashes with checkingRow, or null after
        // appending checkingRow to its case's list. A stored row clashes when its compute type
        // equals checkingRow's and isContain holds for both the source maps and the target maps.
        String computeType = checkingRow.getLeft();
        Map<Long, List<DimScope>> srcMap = checkingRow.getMiddle();
        Map<Long, List<DimScope>> tarMap = checkingRow.getRight();
        // Fetched before the loop so the checking case's list exists in data; it holds that case's
        // rows already accepted, and its size plus one is the checking row's 1-based number.
        List<Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>>> dims = getDims(data, checkDy);
        for (Map.Entry<Long, List<Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>>>> listEntry : data.entrySet()) {
            Long caseId = listEntry.getKey();
            List<Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>>> tripleList = listEntry.getValue();
            for (int i = 0; i < tripleList.size(); i++) {
                Triple<String, Map<Long, List<DimScope>>, Map<Long, List<DimScope>>> checkedRow = tripleList.get(i);
                String left = checkedRow.getLeft();
                Map<Long, List<DimScope>> middle = checkedRow.getMiddle();
                Map<Long, List<DimScope>> right = checkedRow.getRight();
                if (computeType.equals(left) && isContain(srcMap, middle) && isContain(tarMap, right)) {
                    List<Long> ids = case2Dim.get(caseId);
                    DynamicObject dynamicObject = id2Dim.get(ids.get(0));
                    String caseNumber = dynamicObject.getString(INV_CHANGE_CASE + ".number");
                    String caseName = dynamicObject.getString(INV_CHANGE_CASE + ".name");
                    // i is the stored row's index within its case list, made 1-based for the
                    // message.
                    int row = i + 1;
                    String caseNumberCheck = checkDy.getString(INV_CHANGE_CASE + ".number");
                    String caseNameCheck = checkDy.getString(INV_CHANGE_CASE + ".name");
                    int rowCheck = dims.size() + 1;
                    // Equal case numbers mean both rows belong to the same case; otherwise the
                    // stored row belongs to another case in data, enabled or checked earlier in
                    // this call.
                    if (caseNumber.equals(caseNumberCheck)) {
                        return String.format(ResManager.loadKDString("方案【%1$s-%2$s】第%3$s条配置与第%4$s条配置存在相同的源指向相同的目标，不能启用，请检查。",
                                "InvChangeCaseEntryService_0", SYSTEM_TYPE), caseNameCheck, caseNumberCheck, rowCheck, row);
                    } else {
                        return String.format(ResManager.loadKDString("方案【%1$s-%2$s】第%3$s条配置与已启用的方案【%4$s-%5$s】第%6$s条配置存在相同的源指向相同的目标，不能启用，请检查。",
                                "InvChangeCaseEntryService_1", SYSTEM_TYPE), caseNameCheck, caseNumberCheck, rowCheck, caseName, caseNumber, row);
                    }
                }
            }
        }
        // Recorded only after passing every comparison, so later rows of this case are compared
        // with it.
        dims.add(checkingRow);
        return null;
    }

    /**
     * 较小映射中的每个维度，其成员是否都与较大映射中同一维度的成员有交集（包含子孙节点）
     */
    private boolean isContain(Map<Long, List<DimScope>> checkMap, Map<Long, List<DimScope>> comparedMap) {
        // The map with fewer dimensions is walked, or comparedMap when the sizes are equal. Each
        // walked dimension must intersect the same dimension in the other map; a dimension absent
        // there gets an empty list, which intersects nothing. An empty walked map gives true.
        // Example: {D1:[m5]} against {D1:[m5,m7], D2:[m9]} is true, against {D2:[m9]} false.
        Map<Long, List<DimScope>> shortMap = checkMap.size() < comparedMap.size() ? checkMap : comparedMap;
        Map<Long, List<DimScope>> longMap = checkMap.size() < comparedMap.size() ? comparedMap : checkMap;
        for (Map.Entry<Long, List<DimScope>> entry : shortMap.entrySet()) {
            Long dimId = entry.getKey();
            List<DimScope> shortDimScope = entry.getValue();
            List<DimScope> longDimScope = longMap.getOrDefault(dimId, new ArrayList<>());
            if (!isIntersection(shortDimScope, longDimScope)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断两个维度集合中是否有交集（包括子孙节点）
     */
    private boolean isIntersection(List<DimScope> shortDimScope, List<DimScope> longDimScope) {
        // Two lists intersect when they share a member id, or when a scope on one side whose range
        // is not VALUE_10 has a long number equal to, or a '!'-separated prefix of, a long number
        // on the other side. Example: such a scope with long number A!B on one side matches member
        // A!B!C on the other.
        Set<Long> shortMemIds = new HashSet<>(shortDimScope.size());
        Set<String> short110Numbers = new HashSet<>(16);
        // 收集成员ID以及范围不为VALUE_10的成员根节点编码
        collectMemIdsAndRootNumbers(shortDimScope, shortMemIds, short110Numbers);
        Set<Long> longMemIds = new HashSet<>(longDimScope.size());
        Set<String> long110Numbers = new HashSet<>(16);
        // 收集成员ID以及范围不为VALUE_10的成员根节点编码
        collectMemIdsAndRootNumbers(longDimScope, longMemIds, long110Numbers);
        // 先比较成员之间的交集
        Sets.SetView<Long> intersection = Sets.intersection(shortMemIds, longMemIds);
        // 成员之间具有交集
        if (!intersection.isEmpty()) {
            return true;
        }
        // The descendant test runs in both directions, because either list may hold the ranged
        // root.
        return isHaveSon(longDimScope, short110Numbers) || isHaveSon(shortDimScope, long110Numbers);
    }

    /**
     * True when any scope's long number equals one of rootNumbers or starts with it followed by
     * '!'; an empty rootNumbers set gives false.
     */
    private boolean isHaveSon(List<DimScope> dimScopeList, Set<String> rootNumbers) {
        for (String number : rootNumbers) {
            for (DimScope dimScope : dimScopeList) {
                // The same long number, or one starting with it and the "!" separator, stands for
                // "is the root or a descendant". It needs setLongNumber to have been called
                // earlier; a scope whose dimension was not in dimId2Dy never gets one.
                if (dimScope.getLongNumber().equals(number) || dimScope.getLongNumber().startsWith(number + "!")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void collectMemIdsAndRootNumbers(List<DimScope> dimScopes, Set<Long> memIds,
                                             Set<String> rootNumbers) {
        // Every member id is collected whatever its range, while only scopes whose range is not
        // VALUE_10 add their long number as a root.
        for (DimScope dimScope : dimScopes) {
            long memId = dimScope.getMemId();
            if (dimScope.getScope() != RangeEnum.VALUE_10) {
                rootNumbers.add(dimScope.getLongNumber());
            }
            memIds.add(memId);
        }
    }
}
