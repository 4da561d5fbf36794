/*
 * Holds a member of an extended dimension: identity, tree placement, storage and data type codes,
 * an enum item link, a group type, a sequence, a modification time and a merge-participation flag.
 * It has no base class and does not share fields with `AbstractDimMember`, so values must be
 * copied field by field. Primitives default to 0 or false.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

public class ExtendMember {
    private long id;
    private String number;
    private String longNumber;
    private String name;
    private int level;
    /**
     * The accessors are `getIsLeaf`/`setIsLeaf`, so the bean property is "isLeaf".
     */
    private boolean isLeaf;
    private long parentId;
    private long dimensionId;
    private int storageType;
    /**
     * `dataType` is an `int` here but a `String` in `AbstractDimMember`.
     */
    private int dataType;
    private long enumItemId;
    /**
     * `grouptype` is a bare `int` code whose values are not defined here.
     */
    private int grouptype;
    /**
     * `dseq` is an `int` here, while `AbstractDimMember` uses a `long`.
     */
    private int dseq;
    private Date modifyTime;
    /**
     * The accessors are `getIsparticipmerge`/`setIsparticipmerge`, and bean introspection names
     * the property "isparticipmerge".
     */
    private boolean isparticipmerge;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    public int getGrouptype() {
        return grouptype;
    }

    public void setGrouptype(int grouptype) {
        this.grouptype = grouptype;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public boolean getIsparticipmerge() {
        return isparticipmerge;
    }

    public void setIsparticipmerge(boolean isparticipmerge) {
        this.isparticipmerge = isparticipmerge;
    }
}
