/*
 * Builds lookups of associated storage members for a model, plus the data-type filters used when
 * picking them. The table methods query the model's member-tree dimensions and use getAssoByDim to
 * build a table keyed by dimension number and member number. The model-number overloads resolve
 * the model id first. The org variant can narrow the result to the my-company dimension. While
 * parameter CM043 is off, the table methods return an empty table. getDataTypeByMem stands apart
 * and reads the enum items of a member's dimension.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

import org.apache.commons.lang3.StringUtils;

public class AssoStorageMemUtil {

    public static final String assoMembInModel = "assoMembInModel";

    /**
     * Member-tree entities used to pick dimensions; only dimensions whose membermodel is in this
     * list are scanned for associated storage members.
     */
    public static final List<String> ENTITY_NAMES = Arrays.asList("bcm_accountmembertree",
            "bcm_icmembertree", "bcm_userdefinedmembertree", "bcm_processmembertree",
            "bcm_audittrialmembertree", "bcm_mycompanymembertree", "bcm_rulemembertree");

    /**
     * Returns "datatype" (allowed data-type codes) and "edatatype" (ids of the dimension's enum
     * items with the matching type). For an enum-typed member, the type of its enum item is used.
     * Example: datatype "0" gives datatype ["0","1"] and the ids of items typed "1". A type that
     * matches no branch gives an empty map. "edatatype" is null when no item has that type.
     */
    public static Map<String, List<Object>> getDataTypeByMem(DynamicObject dynamicObject) {
        Map<String, List<Object>> map = new HashMap<>(16);
        String datatype = dynamicObject.getString("datatype");
        List<Object> defaultType = Arrays.asList("0", "1");
        String numerType = "2";
        String textType = "3";
        String dateType = "4";
        String rateType = "5";

        QFilter qf = new QFilter("dimension", "=", dynamicObject.getLong("dimension"));
        DynamicObjectCollection enumItems = QueryServiceHelper.query("bcm_enumitem", "id, datatype", qf.toArray());
        // Enum item id to its data type; when an id repeats, the first value is kept.
        Map<Long, String> euId2Dts = enumItems.stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("datatype"), (v1, v2) -> v1));
        Map<String, List<Object>> dt2Ids = new HashMap<>(16);
        // Groups the enum item ids by data type, in query order.
        enumItems.forEach(x -> {
            List<Object> ids = dt2Ids.computeIfAbsent(x.getString("datatype"), k -> new ArrayList<>(10));
            ids.add(x.getLong("id"));
        });

        // 枚举类型获取数据类型作为datatype
        if (DataTypeEnum.ENUMTP.index.equals(datatype)) {
            // Null when the member's enum item is not among this dimension's items, so no branch
            // below matches.
            datatype = euId2Dts.get(dynamicObject.getLong("enumitem"));
        }
        // Codes "0" and "1" are allowed together, but only ids of items typed "1" are returned.
        if (defaultType.contains(datatype)) {
            map.put("datatype", defaultType);
            map.put("edatatype", dt2Ids.get("1"));
        } else if (DataTypeEnum.UNCURRENCY.index.equals(datatype)) {
            map.put("datatype", Collections.singletonList(numerType));
            map.put("edatatype", dt2Ids.get(numerType));
        } else if (DataTypeEnum.TXT.index.equals(datatype)) {
            map.put("datatype", Collections.singletonList(textType));
            map.put("edatatype", dt2Ids.get(textType));
        } else if (DataTypeEnum.DATETP.index.equals(datatype)) {
            map.put("datatype", Collections.singletonList(dateType));
            map.put("edatatype", dt2Ids.get(dateType));
        } else if (DataTypeEnum.PROPORTION.index.equals(datatype)){
            map.put("datatype", Collections.singletonList(rateType));
            map.put("edatatype", dt2Ids.get(rateType));
        }
        return map;
    }

    // 该模型下所有关联存储成员的对应关系
    public static Table<String,String,String> getAllAssoMembers(String modelNum){
        long modelId = MemberReader.findModelIdByNum(modelNum);
        return getAllAssoMembers(modelId);
    }

    // CM043开启且组织属于例外组织时，只保留我方组织维度的对应关系
    public static Table<String,String,String> getAllAssoMembersExcludeOrg(String modelNum, String org1){
        long modelId = MemberReader.findModelIdByNum(modelNum);
        Table<String,String,String> assoMemMap = getAllAssoMembers(modelId);

        if (!StringUtils.isEmpty(org1)) {
            // CM043 and its exception organisations are read through ThreadCache, so a thread
            // computes them once. p1 is the switch and p2 is the set of organisation numbers.
            Pair<Object, Set<String>> isOpen2ExtOrgs =
                    ThreadCache.get("isOpen2ExtOrgs", () -> ConfigServiceHelper.getCfgWithExpOrg(modelId, "CM043"));
            if (ConfigServiceHelper.resolverConfigParam(isOpen2ExtOrgs.p1)){
                // The org is looked up as an entity member, and its stored number, cached per
                // thread under "on" plus the given value, is matched against the exception set.
                String orgRealNum = ThreadCache.get("on" + org1, () -> MemberReader.findMemberByNumber(modelNum,
                        DimTypesEnum.ENTITY.getNumber(), org1).getNumber());
                if (isOpen2ExtOrgs.p2.contains(orgRealNum)) {
                    // For an exception organisation, a new table with only the my-company
                    // dimension row is returned; all other dimensions' pairs are dropped.
                    Table<String,String,String> newAssoMemMap = HashBasedTable.create();
                    if (assoMemMap.row(DimTypesEnum.MYCOMPANY.getNumber()) != null) {
                        for (Map.Entry<String, String> entry : assoMemMap.row(DimTypesEnum.MYCOMPANY.getNumber()).entrySet()) {
                            newAssoMemMap.put(DimTypesEnum.MYCOMPANY.getNumber(), entry.getKey(), entry.getValue());
                        }
                    }
                    return newAssoMemMap;
                }
            }
        }
        return assoMemMap;
    }

    // 按维度收集维护了关联存储成员的对应关系
    public static Table<String,String,String> getAllAssoMembers(long modelId){
        // Rows are dimension numbers, columns are member numbers, values are associated storage
        // member numbers.
        Table<String,String,String> assoMemMap = HashBasedTable.create();
        // 未开启控制参数CM043时返回空
        if(!ConfigServiceHelper.getBoolParam(modelId, "CM043")){
            return assoMemMap;
        }

        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("membermodel", "in", ENTITY_NAMES);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,membermodel", qf.toArray());
        if (CollectionUtils.isEmpty(dims)) {
            return assoMemMap;
        }

        dims.forEach(dim -> {
            // 获取该维度下 关联存储成员
            Map<String, String> assoMaps = getAssoByDim(modelId, dim.getLong("id"), dim.getString("membermodel"));
            // Each pair from the dimension's map is stored under that dimension's number; a
            // repeated dimension number overwrites matching cells.
            assoMaps.forEach((k, v) -> assoMemMap.put(dim.getString("number"), k, v));
        });
        return assoMemMap;
    }

    public static Map<String, String> getAssoByDim(long modelId, long dimId, String entityName) {
        // The map is cached in the common cache per model and dimension id, so later calls skip
        // the query.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("getAssoByDim_" + modelId + "_" + dimId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("dimension", "=", dimId));
            // Keeps only members that have an associated storage member set (id other than 0).
            filter.and(new QFilter("assostoremem", "!=", 0L));
            DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "number,assostoremem.number", filter.toArray());
            Map<String, String> assoMaps = new HashMap<>(docs.size());
            // Member number to associated member number; a repeated member number keeps the last
            // row.
            docs.forEach(d -> assoMaps.put(d.getString("number"), d.getString("assostoremem.number")));
            return assoMaps;
        });
    }
}
