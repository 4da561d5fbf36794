/*
 * Maps each custom property number of one dimension to the member-tree field that stores its
 * value. The map is filled once in the constructor from bcm_definedproperty rows filtered by
 * dimension id. Callers go through getDimPropList, which passes GlobalCacheServiceHelper the key
 * DimPropList:<dimensionId> and a supplier that builds a new list.
 */
package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * description: 维度自定义属性与字段的关系
 **/
public class DimPropList implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Property number to field name (propertyn); if two rows share a number, the row read later
     * replaces the earlier one.
     */
    private Map<String, String> fieldMap = new HashMap<>(4);
    // 维度id
    private long dimensionId;

    public DimPropList(long dimensionId) {
        this.dimensionId = dimensionId;
        this.loadData();
    }

    // 加载数据
    private void loadData() {
        BusinessDataServiceHelper.loadFromCache("bcm_definedproperty", "number,propertyn", new QFilter("dimension.id", "=", dimensionId).toArray()).values().forEach(e -> fieldMap.put(e.getString("number"), e.getString("propertyn")));
    }


    // 获取属性
    public Set<String> getPropList() {
        // Returns the map's live key view, so removing a key through it also removes its mapping.
        return fieldMap.keySet();
    }


    // 获取属性映射字段
    public String getFieldMapped(String propName) {
        return fieldMap.get(propName);
    }


    public static DimPropList getDimPropList(long dimensionId) {
        return GlobalCacheServiceHelper.getOrLoadNode("DimPropList:" + dimensionId, () -> new DimPropList(dimensionId));
    }

}
