/*
 * One member range picked in a multi-select F7: member id, name and number, a range code, a
 * property id and a text. toMap turns it into a map of strings.
 */
package kd.fi.bcm.business.dimension.basedata;

import java.util.HashMap;
import java.util.Map;

/**
 * One member range picked in a multi-select F7: the member, the range code and, for a custom
 * property member, the property id.
 */
public class MultiF7Result {

    private long id;
    private String name;
    private String number;
    /**
     * A plain int code; it is 0 until set.
     */
    private int scope;
    /**
     * Set for a custom property member; it is 0 otherwise, and toMap then writes "0".
     */
    private long pid;
    private String text;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Map<String, String> toMap() {
        // Capacity 8 holds the six keys without a resize.
        Map<String, String> map = new HashMap<>(8);
        // Numeric fields are written as decimal strings. Name, number and text go in as they are
        // and may be null.
        map.put("id", String.valueOf(id));
        map.put("name", name);
        map.put("number", number);
        map.put("scope", String.valueOf(scope));
        map.put("pid", String.valueOf(pid));
        map.put("text", text);
        return map;
    }
}
