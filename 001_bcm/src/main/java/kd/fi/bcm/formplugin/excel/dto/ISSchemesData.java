/*
 * Carries an integration scheme's id, number and name for listing in the add-in.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * An integration scheme of the model.
 */
public class ISSchemesData {
    private long id;
    private String number;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
