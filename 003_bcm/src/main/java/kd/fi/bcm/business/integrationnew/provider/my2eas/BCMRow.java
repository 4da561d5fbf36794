/*
 * Wraps a map from column name to value as one integration row, and get casts the looked-up value
 * to whatever type the caller assigns it to.
 */
package kd.fi.bcm.business.integrationnew.provider.my2eas;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

public class BCMRow implements IRow{
    private Map<String, Object> fieldValues;

    public BCMRow(){
        this.fieldValues = new HashMap<>();

    }

    /**
     * Keeps the given map itself rather than a copy, so later changes to that map show in the row.
     */
    public BCMRow(Map<String, Object> fieldValues){
        this.fieldValues = fieldValues;
    }

    public void setFieldValues(Map<String, Object> fieldValues){
        this.fieldValues = fieldValues;
    }

    @Override
    public <T> T get(String mappedKey) {
        return (T)fieldValues.get(mappedKey);
    }

    @Override
    public Set<String> getKeySet() {
        return null;
    }
}
