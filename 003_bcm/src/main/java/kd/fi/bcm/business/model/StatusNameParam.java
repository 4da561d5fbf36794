/*
 * Read-only holder of an id map, a number map and a return key; the constructor keeps the caller's
 * map references, so later changes to those maps are visible through the getters.
 */
package kd.fi.bcm.business.model;

import java.util.Map;

public class StatusNameParam {
    public StatusNameParam(Map<String, Long> dimIdMap, Map<String, String> dimNumberMap, String returnKey) {
        this.dimIdMap = dimIdMap;
        this.dimNumberMap = dimNumberMap;
        this.returnKey = returnKey;
    }

    private Map<String, Long> dimIdMap;

    private Map<String, String> dimNumberMap;

    private String returnKey;

    public Map<String, Long> getDimIdMap() {
        return dimIdMap;
    }

    public Map<String, String> getDimNumberMap() {
        return dimNumberMap;
    }

    public String getReturnKey() {
        return returnKey;
    }
}
