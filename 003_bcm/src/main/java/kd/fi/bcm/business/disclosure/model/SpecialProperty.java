/*
 * Carries module-specific settings as a type string plus a free-form map, and optionally a list of
 * row maps in tableProperty; each stays null until set.
 */
package kd.fi.bcm.business.disclosure.model;

import java.util.List;
import java.util.Map;

public class SpecialProperty {

    private String type;

    private Map<String, Object> specialMap;

    private List<Map<String, Object>> tableProperty;

    public SpecialProperty() {
    }

    /**
     * Leaves tableProperty null; only setTableProperty fills it.
     */
    public SpecialProperty(String type, Map<String, Object> specialMap) {
        this.type = type;
        this.specialMap = specialMap;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getSpecialMap() {
        return specialMap;
    }

    public void setSpecialMap(Map<String, Object> specialMap) {
        this.specialMap = specialMap;
    }

    public List<Map<String, Object>> getTableProperty() {
        return tableProperty;
    }

    public void setTableProperty(List<Map<String, Object>> tableProperty) {
        this.tableProperty = tableProperty;
    }
}
