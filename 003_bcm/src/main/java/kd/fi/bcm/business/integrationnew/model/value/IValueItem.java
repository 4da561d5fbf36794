/*
 * Contract for one integrated data value: the member number recorded for each mapped source
 * dimension, the value itself, free-form named properties and an optional trace origin.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;

public interface IValueItem {
    void addMappedMemb(MappedDimItem dimMapped, String membNum);

    String getMembByMappedDimItem(MappedDimItem dimMapped);

    Map<MappedDimItem, String> getMembItems();

    <T> void setValue(T value);

    <T> T getValue();

    <T> void setProperty(String key, T value);

    <T> T getProperty(String key);

    void setDataTraceFrom(DataTraceFrom dataTraceFrom);

    DataTraceFrom getDataTraceFrom();
}
