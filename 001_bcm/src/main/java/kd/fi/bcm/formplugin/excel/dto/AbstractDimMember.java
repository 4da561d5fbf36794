/*
 * A base class of plain properties for a dimension member, used by the add-in DTOs. It has no
 * behaviour beyond getters and setters, and `DimMember` adds nothing to it. The numeric references
 * are primitives, so an unset field reads as 0 and an unset boolean as false, never null.
 * Reference-typed values are stored as given.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

public abstract class AbstractDimMember {
    private long id;
    private String number;
    private String name;
    /**
     * The accessors are `getIsLeaf`/`setIsLeaf`, so bean introspection sees a property named
     * "isLeaf", not "leaf".
     */
    private boolean isLeaf;
    private int level;
    /**
     * A primitive `long`, so a member whose parent was never set reports 0.
     */
    private long parentId;
    /**
     * The setter keeps the caller's `Date` object itself, so later changes to that object show
     * here.
     */
    private Date modifyTime;
    private long propertyId;
    private String longNumber;
    private int storageType;
    private long dseq;
    private long dimensionId;
    private long schemeId;
    /**
     * The currency is held by number as text, not by id.
     */
    private String currencyNumber;
    private long copyFrom;
    private long enumItemId;
    /**
     * Here `dataType` is text, while `ExtendMember` and `EnumValue` hold it as an `int`, so values
     * can't be copied across without conversion.
     */
    private String dataType;
    private String atSourceFrom;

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

    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(long propertyId) {
        this.propertyId = propertyId;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public long getDseq() {
        return dseq;
    }

    public void setDseq(long dseq) {
        this.dseq = dseq;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public long getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(long copyFrom) {
        this.copyFrom = copyFrom;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getAtSourceFrom() {
        return atSourceFrom;
    }

    public void setAtSourceFrom(String atSourceFrom) {
        this.atSourceFrom = atSourceFrom;
    }
}
