/*
 * Resolves dimension numbers and extended-column numbers of one model to their mapped storage
 * field names. Each instance is bound to a model id and an extended group number. The first call
 * to each getter runs one query and caches a number-to-fieldmapped map, which later calls on the
 * same instance reuse. Results keep the caller's input order.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

import org.apache.commons.lang3.StringUtils;

public class ExtFieldMappedService {
    private Long modelId;
    private String extGroup;
    private Map<String, String> dimsLoadMap;
    private Map<String, String> colsLoadMap;

    public ExtFieldMappedService(Long modelId, String extGroup) {
        this.modelId = modelId;
        this.extGroup = extGroup;
    }

    /**
     * Maps each column number, in input order, to its fieldmapped within the group, with unknown
     * numbers mapping to null. An empty array returns at once without a query.
     */
    public Map<String, String> getColsFieldMapped(String[] cols) {
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        if (cols.length == 0) {
            return fieldMapped;
        }
        QFilter modelfilter = new QFilter("model","=", modelId);
        DynamicObject parentObject = getParentObject();
        // Columns are limited to children of the group record, which is found by model and group
        // number; this lookup runs on every call, even once the cache exists.
        QFilter mappedfilter = new QFilter("parent","=", parentObject.getLong("id"));
        if(colsLoadMap == null){
            // Collectors.toMap throws if two rows share a number or if a fieldmapped value is
            // null.
            colsLoadMap = QueryServiceHelper.query("bcm_structofextend", "number, fieldmapped",
                            new QFilter[]{modelfilter, mappedfilter}).
                            stream().collect(Collectors.toMap(dynamicObject
                                    -> dynamicObject.getString("number"),
                            dynamicObject -> dynamicObject.getString("fieldmapped")));
        }
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            fieldMapped.put(col, colsLoadMap.get(col));
        }
        return fieldMapped;
    }

    /**
     * Returns this model's group record with its id, grouptype and isparticipmerge.
     */
    public DynamicObject getParentObject(){
        QFilter qfilter = new QFilter("model","=",modelId).and("number", "=",extGroup);
        DynamicObject parentObject = QueryServiceHelper.queryOne("bcm_structofextend", "id, grouptype, isparticipmerge", new QFilter[]{qfilter});
        return parentObject;
    }

    public Map<String, String> getDimsFieldMapped(String[] dims) {
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        if (dims.length == 0) {
            return fieldMapped;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        if(dimsLoadMap == null){
            // Caches every dimension of the model on the first call, whatever numbers were asked
            // for.
            dimsLoadMap = QueryServiceHelper.query("bcm_dimension", "number, fieldmapped", new QFilter[]{filter})
                    .stream().collect(Collectors.toMap(dynamicObject
                                    -> dynamicObject.getString("number"),
                            dynamicObject -> dynamicObject.getString("fieldmapped")));
        }
        for (int i = 0; i < dims.length; i++) {
            String dim = dims[i];
            String mapped = dimsLoadMap.get(dim);
            // A dimension with an empty mapping falls back to the sign of the system dimension
            // enum with the same number.
            if (StringUtils.isEmpty(mapped)) {
                mapped = SysDimensionEnum.getEnumByNumber(dim).getSign();
            }
            fieldMapped.put(dim, mapped);
        }
        return fieldMapped;
    }


}
