/*
 * Serializable key-value pair for one target-side entry of a dimension mapping row. Both strings
 * are null until set.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.io.Serializable;

/**
 * 维度映射 目标维度的结构
 */
public class DIMappedRowTar implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
