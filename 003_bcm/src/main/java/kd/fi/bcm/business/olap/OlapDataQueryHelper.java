/*
 * Serves an API query for OLAP money amounts. queryData checks the request: Year, Period and
 * Scenario must be fixed, and every display or filter dimension must exist in the model. It
 * expands filter values by range into sets of member numbers, requires a non-empty Entity set,
 * checks Entity permission for non-admins, and may add parent_child entity combinations for some
 * Process members. queryOlap then filters a SQLBuilder query with these sets and returns rows of
 * display members followed by the money value. Bad input returns ApiResultDTO.fail, while an
 * oversized result throws.
 */
package kd.fi.bcm.business.olap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.api.ApiResultDTO;
import kd.fi.bcm.business.dimension.api.QueryOlapDataDTO;
import kd.fi.bcm.business.dimension.api.QueryOlapScope;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;

public class OlapDataQueryHelper {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(OlapDataQueryHelper.class);

    public static ApiResultDTO queryData(String modelNum, QueryOlapDataDTO dto) {
        Map<String, String> fixDims = dto.getFixDim();
        if (fixDims == null || fixDims.isEmpty()) {
            return ApiResultDTO.fail("fixDim is required.");
        }
        String year = fixDims.get("Year");
        String period = fixDims.get("Period");
        String scenario = fixDims.get("Scenario");
        if (StringUtils.isEmpty(year) || StringUtils.isEmpty(period) || StringUtils.isEmpty(scenario)) {
            return ApiResultDTO.fail("Year|Period|Scenario is required.");
        }

        // The model's dimension-number map is loaded once and used to validate every dimension
        // named in showDims and in the filters.
        long modelId = MemberReader.findModelIdByNum(modelNum);
        Map<String, String> allDimMap = MemberReader.getDimNumberMapNameById(modelId);
        Set<String> showDims = dto.getShowDims();
        if (showDims != null) {
            // Blank entries are removed from the caller's showDims set in place.
            showDims.removeIf(k -> StringUtils.trimToNull(k) == null);
            for (String showDim : showDims) {
                if (!allDimMap.containsKey(showDim)) {
                    return ApiResultDTO.fail(String.format("showDim:%s is not exists.", showDim));
                }
            }
        }

        Map<String, Set<String>> membersMap = new HashMap<>(16);

        List<QueryOlapScope> filters = dto.getFilters();
        // Each filter adds member numbers to membersMap under its dimension; several filters on
        // one dimension are merged as a union.
        for (QueryOlapScope dim : filters) {
            if (!allDimMap.containsKey(dim.getDim())) {
                return ApiResultDTO.fail(String.format("dim:%s is not exists.", dim.getDim()));
            }
            if (CollectionUtils.isEmpty(dim.getVal())) {
                return ApiResultDTO.fail(String.format("dim:%s val is required.", dim.getDim()));
            }
            // An empty scope or the RangeEnum.VALUE_10 scope uses the given values as they are,
            // without checking that they exist. Any other scope must parse as an integer, and each
            // of its values must exist and is expanded through getMemberIdsByRange4Number.
            if (StringUtils.isEmpty(dim.getScope()) || dim.getScope().equals(String.valueOf(RangeEnum.VALUE_10.getValue()))) {
                membersMap.computeIfAbsent(dim.getDim(), m -> new HashSet<>(16)).addAll(dim.getVal());
                continue;
            }
            String  entityName = MemberReader.getEntityNumberByDim(modelNum, dim.getDim());
            for (String val : dim.getVal()) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim.getDim(), val);
                if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                    return ApiResultDTO.fail(String.format("dim:%s val:%s is not exists.", dim.getDim(), val));
                }
                Set<String> numbers = QueryMemberDetailsHelper.getMemberIdsByRange4Number(entityName, node.getId(), node.getNumber(),
                        Integer.parseInt(dim.getScope()), String.valueOf(modelId));
                membersMap.computeIfAbsent(dim.getDim(), m -> new HashSet<>(numbers.size())).addAll(numbers);
            }
        }

        // Entity is mandatory: unless some filter produces at least one Entity member, the request
        // fails.
        if (!membersMap.containsKey("Entity") || membersMap.get("Entity").isEmpty()) {
            return ApiResultDTO.fail("not found the effective entity.");
        }

        //check permission
        if (!MemberPermHelper.isModelAdmin(modelId)) {
            // For non-admin callers each Entity number is mapped to its id, and the ids without
            // permission in bcm_entitymembertree are collected and mapped back to numbers.
            long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
            Set<String> numbers = membersMap.get("Entity");
            Map<Long, String> numberIdMap = new HashMap<>(numbers.size());
            numbers.forEach(n -> {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, "Entity", n);
                numberIdMap.put(node.getId(), node.getNumber());
            });
            Set<Long> noPermIds = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(dimId, "bcm_entitymembertree", numberIdMap.keySet());
            Set<String> noPermNumbers = noPermIds.stream().map(n -> numberIdMap.get(n)).collect(Collectors.toSet());
            // By default any unpermitted entity fails the request; with the system property
            // fi.bcm.queryolapdata.ignorePermCheck=true those entities are instead quietly removed
            // from the Entity set inside membersMap.
            boolean ignorePermCheck = Boolean.parseBoolean(System.getProperty("fi.bcm.queryolapdata.ignorePermCheck", "false"));
            if (!ignorePermCheck && !noPermIds.isEmpty()) {
                return ApiResultDTO.fail(String.format("Entity:%s don't have read or write permission.", String.join(",", noPermNumbers)));
            }
            if (!noPermNumbers.isEmpty()) {
                numbers.removeAll(noPermNumbers);
            }
        }

        //include Process parent
        Set<String> process = membersMap.get("Process");
        // Parent_child entity combinations are added only when a requested Process member is in
        // OrgRelaProcessMembPool.
        boolean includeParentChild = process != null && CollectionUtils.containsAny(OrgRelaProcessMembPool.getRelaProcessMembPool(), process);
        if (includeParentChild) {
            Set<String> entity = membersMap.get("Entity");
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("number", "in", entity));
            // Only rows of this model with status 'C' are read, and the root member 'Entity' is
            // excluded.
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("number", "!=", "Entity"));
            QueryServiceHelper.query("bcm_entitymembertree", "parent.number, number", filter.toArray()).forEach(e -> {
                // Example: entity E02 under parent E01 adds 'E01_E02' next to 'E02', so the Entity
                // filter covers both forms.
                entity.add(e.getString("parent.number") + "_" + e.getString("number"));
            });
        }

        // When no display dimensions are requested, all dimensions of the model are shown.
        showDims = (showDims != null && !showDims.isEmpty()) ? showDims : allDimMap.keySet();
        Map<String, Object> data = queryOlap(modelNum, showDims, membersMap, dto);
        return ApiResultDTO.success(data);
    }

    /**
     * Returns 'dimension' (showDims) and 'datas', which holds one list per result row: a cell for
     * each display dimension in showDims iteration order, followed by the money value.
     */
    public static Map<String, Object> queryOlap(String modelNum, Set<String> showDims, Map<String, Set<String>> members, QueryOlapDataDTO dto) {
        log.startWatch();
        Map<String, Object> result = new HashMap<>(16);
        MultiKeyMap<String, String> nameMap = new MultiKeyMap();
        // Names of filter members are prefetched into a cache keyed by (dimension, number); a cell
        // reads 'number|name', or just the number when the name is empty.
        if (dto.isIncludeName()) {
            members.forEach((k,v) -> {
                v.forEach(num -> {
                    String name = MemberReader.findMemberByNumber(modelNum, k, num).getName();
                    name = StringUtils.isNotEmpty(name) ? num + "|" + name : num;
                    nameMap.put(k, num, name);
                });
            });
        }

        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addSelectField(showDims.toArray(new String[] {}));
        // The row cap comes from the system property fi.bcm.queryolapdata.top, default 200000;
        // exceeding it fails the whole query instead of truncating the result.
        int top = Integer.parseInt(System.getProperty("fi.bcm.queryolapdata.top", "200000"));
        sql.setIncludeNull(dto.isIncludeNull());
        sql.setExcludeDynaData(dto.isExcludeDynaData());
        // fixdim
        dto.getFixDim().forEach((k,v) -> {
            sql.addFilter(k, v);
        });
        // filter dim
        members.forEach((k,v) -> {
            // Each expanded member set, including the permission-filtered and parent_child Entity
            // set, becomes a multi-member filter.
            sql.addFilter(k, v.toArray(new String[] {}));
        });
        MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql);
        List<List<Object>> rowList = new ArrayList<>(1024);

        while (resultSet.next()) {
            List<Object> row = new ArrayList<>(16);
            showDims.forEach(dim -> {
                String number = resultSet.getString(dim);
                if (dto.isIncludeName()) {
                    // Result members that are not among the filters, such as those of unfiltered
                    // display dimensions, are named the first time they appear and then cached.
                    if (!nameMap.containsKey(dim, number)) {
                        String name = MemberReader.findMemberByNumber(modelNum, dim, number).getName();
                        name = StringUtils.isNotEmpty(name) ? number + "|" + name : number;
                        nameMap.put(dim, number, name);
                    }
                    row.add(nameMap.get(dim, resultSet.getString(dim)));
                }
                else {
                    row.add(number);
                }
            });
            row.add(resultSet.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            rowList.add(row);
            // The check runs after adding, so the exception fires on row top + 1, for example the
            // 200001st row with the default.
            if (rowList.size() > top) {
                throw new RuntimeException("olap data is too large,limit:" + top);
            }
        }

        result.put("dimension", showDims);
        result.put("datas", rowList);
        log.infoEnd("query olap data end,result size is:" + rowList.size());
        return result;
    }

}
