/*
 * Mutable, unsynchronized implementation of IValueItem backed by two hash maps, one from mapped
 * dimension to member number and one for named properties.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;

public class ValueItem implements IValueItem {
    private Map<MappedDimItem, String> srcDimMap = new HashMap<>(1);
    private Object value;
    private Map<String, Object> properties = new HashMap<>();
    private DataTraceFrom dataTraceFrom = null;

    public ValueItem() {
    }

    /**
     * Copies only the dimension members and properties into this item's own maps; the value and
     * the trace origin start null, so callers must set them again.
     */
    public ValueItem(ValueItem item) {
        srcDimMap.putAll(item.srcDimMap);
        properties.putAll(item.properties);
    }

    @Override
    public void addMappedMemb(MappedDimItem dimMapped, String membNum) {
        srcDimMap.put(dimMapped, membNum);
    }

    @Override
    public String getMembByMappedDimItem(MappedDimItem dimMapped) {
        return srcDimMap.get(dimMapped);
    }

    @Override
    public <T> void setValue(T v) {
        this.value = v;
    }

    /**
     * Unchecked cast: a caller asking for the wrong type gets a ClassCastException at its own
     * assignment, not here.
     */
    @Override
    public <T> T getValue() {
        return (T) value;
    }

    @Override
    public <T> void setProperty(String key, T t) {
        properties.put(key, t);
    }

    @Override
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    @Override
    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;

    }

    @Override
    public DataTraceFrom getDataTraceFrom() {
        return this.dataTraceFrom;
    }


    /**
     * @return the srcDimMap
     */
    @Override
    public Map<MappedDimItem, String> getMembItems() {
        // Returns the live map, so changes made through it alter this item.
        return srcDimMap;
    }

    /**
     * @return the properties
     */
    public Map<String, Object> getProperties() {
        return properties;
    }
}
