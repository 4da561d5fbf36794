/*
 * Three node storage kinds keyed by the string codes "1", "2" and "3", looked up through a static
 * map built once.
 */
package kd.fi.bcm.business.upgrade;

import java.util.HashMap;
import java.util.Map;

public enum DimNodeType {
    STORE("1"),
    SHARE_E("2"),
    SHARE_V("3");
    
    String value;
    
    private static Map<String,DimNodeType> map = new HashMap<>(16);
    static{
        for(DimNodeType value:values()) {
            map.put(value.getValue(), value);
        }
    }
    
    DimNodeType(String value){
        this.value=value;
    }
    
    public String getValue() {
        return value;
    }
    /**
     * Returns null for any other code, including null.
     */
    public static DimNodeType getType(String s) {
        return map.get(s);
    }
    
}
