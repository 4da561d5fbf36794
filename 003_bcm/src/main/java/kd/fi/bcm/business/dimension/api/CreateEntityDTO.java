/*
 * Serializable bean holding the attributes of one entity record: number, names, parent number,
 * storage type, aggoprt, org flags, control org, currency, description, effect date and change
 * type. It has only getters and setters and no validation, so unset strings stay null and unset
 * flags stay false.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.Date;

public class CreateEntityDTO implements Serializable {
    /**
     * An explicit serialVersionUID stops a mere recompilation from changing the serial identity of
     * the class.
     */
    private static final long serialVersionUID = 8258255246887683060L;

    private String number;
    private String name;
    private String simpleName;
    /**
     * The parent is referenced by its number string, not by a numeric id.
     */
    private String parentNum;
    private String storageType;
    private String aggoprt;
    /**
     * Primitive flags default to false and can never be null, so a flag the caller never sets
     * reads as false.
     */
    private boolean independentOrg;
    /**
     * Control org and currency are plain strings, and no format or existence check is made on
     * them.
     */
    private String ctrlOrg;
    private String currency;
    private boolean innerOrg;
    private boolean outerOrg;
    private boolean clearOrg;
    private String description;
    /**
     * The effect date is held by reference. Neither setEffectDate nor getEffectDate copies it, so
     * changes to the caller's Date object show through.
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

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public boolean isIndependentOrg() {
        return independentOrg;
    }

    public void setIndependentOrg(boolean independentOrg) {
        this.independentOrg = independentOrg;
    }

    public String getCtrlOrg() {
        return ctrlOrg;
    }

    public void setCtrlOrg(String ctrlOrg) {
        this.ctrlOrg = ctrlOrg;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isInnerOrg() {
        return innerOrg;
    }

    public void setInnerOrg(boolean innerOrg) {
        this.innerOrg = innerOrg;
    }

    public boolean isOuterOrg() {
        return outerOrg;
    }

    public void setOuterOrg(boolean outerOrg) {
        this.outerOrg = outerOrg;
    }

    public boolean isClearOrg() {
        return clearOrg;
    }

    public void setClearOrg(boolean clearOrg) {
        this.clearOrg = clearOrg;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    /**
     * Any string, including null, is accepted unchanged.
     */
    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }
}
