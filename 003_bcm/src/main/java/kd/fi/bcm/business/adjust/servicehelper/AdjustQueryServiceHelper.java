/*
 * Queries adjustment entry data ("bcm_rptadjustdata") for one scenario, year and period, filtered
 * on the default-currency flag and optionally by organisation. A shared builder returns a DataSet.
 * The three public readers close it with try-with-resources and reduce it to a set of adjustment
 * ids, a set of owning-organisation numbers, or a map from owning-organisation id to adjustment
 * ids. The owning organisation comes from a case expression over the related-process pool.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustQueryServiceHelper {

    /**
     * 查询调整单所归属组织字段：
     * 合并类过程取调整单组织编码，否则取分录组织编码
     */
    private final static String queryBelongOrgFieldStr = new StringJoiner(" ")
            .add("case when process.number in (" + String.join(",", OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(p -> "'"+p+"'").collect(Collectors.toSet())) + ")")
            .add("then CONVERT(VARCHAR(50),adjust.entity.number) else CONVERT(VARCHAR(50),entity.number) end as queryBelongOrg").toString();

    /**
     * Several entries of one adjustment yield one id, because the ids are collected into a set.
     */
    public static Set<Long> queryAdjustIds(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList){
        try (DataSet ds = queryAdjustEntryFastDataSet(model, scene, year, period, belongOrgSet, null, otherList)) {
            int adjustIndex = ds.getRowMeta().getFieldIndex("adjust");
            Set<Long> resultSet = new HashSet<>(16);
            ds.forEachRemaining(p -> resultSet.add(p.getLong(adjustIndex)));
            return resultSet;
        }
    }

    /**
     * 查询调整单所归属组织
     */
    public static Set<String> queryAdjustExistOrgSet(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList){
        // The extra selected field is the number-valued case expression, so each group key is an
        // organisation number.
        try (DataSet ds = queryAdjustEntryFastDataSet(model, scene, year, period, belongOrgSet, Collections.singleton(queryBelongOrgFieldStr), otherList)) {
            int queryBelongOrgIndex = ds.getRowMeta().getFieldIndex("queryBelongOrg");
            // Each group holds one distinct queryBelongOrg, and the first row of each group
            // supplies its value.
            return Arrays.stream(ds.splitByGroup(new String[]{"queryBelongOrg"})).map(p -> p.next().getString(queryBelongOrgIndex)).collect(Collectors.toSet());
        }
    }

    public static Map<Long, Set<Object>>  queryAdjustIdsGroupByBelongOrg(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList){
        // This variant selects the organisation ids instead of the numbers, so the map key can be
        // read as a long. The pool is read again on every call.
        String queryBelongOrgFieldStr = new StringJoiner(" ")
                .add("case when process.number in (" + String.join(",", OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(p -> "'"+p+"'").collect(Collectors.toSet())) + ")")
                .add("then adjust.entity else entity end as queryBelongOrg").toString();
        try (DataSet ds = queryAdjustEntryFastDataSet(model, scene, year, period, belongOrgSet, Collections.singleton(queryBelongOrgFieldStr), otherList)) {
            int adjustIndex = ds.getRowMeta().getFieldIndex("adjust");
            int queryBelongOrgIndex = ds.getRowMeta().getFieldIndex("queryBelongOrg");
            Map<Long, Set<Object>> resultMap = new HashMap<>();
            // Grouping on the pair gives one row per adjustment and organisation. Adjustment 1
            // with entries owned by orgs 10 and 20 gives {10:{1}, 20:{1}}.
            for (DataSet g1 : ds.splitByGroup(new String[]{"adjust", "queryBelongOrg"})) {
                Row temRow = g1.next();
                resultMap.computeIfAbsent(temRow.getLong(queryBelongOrgIndex), a -> Sets.newHashSet()).add(temRow.get(adjustIndex));
            }
            return resultMap;
        }
    }


    /**
     * 查询性能较高的 DataSet
     */
    public static DataSet queryAdjustEntryFastDataSet(long model, long scene, long year, long period, Set<Long> belongOrgSet, Set<String> selectFields, List<QFilter> otherList) {
        // The caller owns the returned DataSet and must close it.
        QFBuilder qf = new QFBuilder();
        qf.add("scenario", "=", scene);
        qf.add("year", "=", year);
        qf.add("period", "=", period);
        // A null organisation set adds no organisation filter.
        if (belongOrgSet != null) {
            Set<String> olapOrgSet = new HashSet<>(belongOrgSet.size());
            // Each organisation contributes its own number plus the parent-son number of each
            // direct child. These values are matched against the olaporg field.
            for (Long orgId : belongOrgSet) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(model, orgId);
                olapOrgSet.add(orgNode.getNumber());
                orgNode.getChildren().forEach(childNode -> olapOrgSet.add(childNode.getParent_SonNumber()));
            }
            qf.add("olaporg", "in", olapOrgSet);
        }
        qf.add("isdefaultcurrency", "=", "1");
        // A null or empty extra filter list is ignored.
        if(otherList != null && otherList.size() > 0) {
            qf.add(otherList);
        }
        // The id and adjust columns are always selected. Selected fields are held in a set, so
        // duplicates collapse and the column order is not fixed. Columns are found by name through
        // getFieldIndex.
        Set<String> fields = new HashSet<>(3);
        fields.add("id");
        fields.add("adjust");
        if(selectFields != null){
            fields.addAll(selectFields);
        }
        return QueryServiceHelper.queryDataSet("queryAdjustFastDataSet",
                "bcm_rptadjustdata",
                String.join(",", fields),
                qf.toArray(), null, -1);
    }

}
