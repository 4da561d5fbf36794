/*
 * Mutable bean describing the default value of one dimension. It carries the dimension's number,
 * name and id, the entity name, the member id, the default value as text, and who changed it last
 * and when. All fields are null until set.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.util.Date;

/**
 * 维度默认值
 */
public class DimDefaultValueVo {

    private String number;

    private String name;

    /**
     * Boxed Long, so null means not set, unlike a primitive that would read as 0.
     */
    private Long dimId;

    private String entityName;

    /**
     * Kept apart from dimId: one field identifies the dimension and the other identifies a member.
     */
    private Long memberId;

    /**
     * Held as a string whatever the member type, so callers convert it if they need another type.
     */
    private String defaultValue;

    private String modifiorName;

    /**
     * The Date is stored and returned by reference, so changing the returned object changes this
     * bean.
     */
    private Date modifyTime;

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

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getModifiorName() {
        return modifiorName;
    }

    public void setModifiorName(String modifiorName) {
        this.modifiorName = modifiorName;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
