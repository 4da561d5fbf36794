/*
 * Carries a change to an entity found by its number: a new name, a new simple name, and a business
 * change type that takes effect from a date.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.Date;

/**
 * Changes to an existing entity: its name, simple name and a business change from a date.
 */
public class UpdateEntityDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The number is what identifies the entity; the other fields hold the new values.
     */
    private String number;
    private String name;
    private String simpleName;
    /**
     * The date from which changeType applies. Like every field here, it is null until set.
     */
    private Date effectDate;
    private String changeType;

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

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }
}
