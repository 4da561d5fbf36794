/*
 * Pair of two strings, a value and a name, with nothing but accessors.
 */
package kd.fi.bcm.formplugin.excel.dto.adjust;

/**
 * An adjustment business type of the model.
 */
public class AdjustBussinessTypeModel {
    /**
     * Both fields are null until set.
     */
    private String value;
    private String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
