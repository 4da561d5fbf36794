/*
 * Describes one source dimension inside a group row: the dimension number, its scope and the
 * members listed for it. The builder merges every entry of the same dimension in a row into one
 * object, so value holds all of them in entry order with duplicates kept.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.enums.integration.MapScopeEnum;

/**
 * 维度映射 来源维度的结构
 **/
public class DIMappedRowSrc implements Serializable {
    // 映射维度
    private String key;
    // 映射符号
    private MapScopeEnum scope;
    // 维度成员
    private List<String> value = new ArrayList<>(16);
    /**
     * Filled only for the INCLUDE and NOT_INCLUDE scopes and otherwise left empty; it holds the
     * same members as value without duplicates.
     */
    private Set<String> inValue = new HashSet<>(16);

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public MapScopeEnum getScope() {
        return scope;
    }

    public void setScope(MapScopeEnum scope) {
        this.scope = scope;
    }

    public List<String> getValue() {
        return value;
    }

    public void addValue(String value) {
        this.value.add(value);
    }

    public Set<String> getInValue() {
        return inValue;
    }

    public void addInValue(String value) {
        this.inValue.add(value);
    }
}
