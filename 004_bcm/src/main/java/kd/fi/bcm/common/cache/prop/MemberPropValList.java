/*
 * Captures one member row's property values, storing for each non-null dpropertyid field the
 * number of the record it references. Lookups are by field name, so callers pass the mapped field,
 * not the property number.
 */
package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * description: 自定义属性值
 **/
public class MemberPropValList implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> fieldValMap = new HashMap<>();

    public MemberPropValList(DynamicObject dyna) {
        fillData(dyna);
    }


    private void fillData(DynamicObject dyna) {
        // A null row leaves the map empty, so every lookup returns null.
        if (null != dyna) {
            for (String prop : PropFieldIterator.getFieldMapList()) {
                if (dyna.get(prop) != null) {
                    fieldValMap.put(prop, dyna.getString(prop + ".number"));
                }
            }
        }
    }

    public String getPropVal(String dimProp) {
        return fieldValMap.get(dimProp);
    }

}
