/*
 * Holds one template reference as a serializable value object. The template id, an optional
 * previous template id and a number are fixed by whichever constructor is used, and fields it does
 * not take stay null. The two DynamicObjectType fields have no constructor argument and can only
 * be filled through their setters afterwards.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 关联多个模板属性
 *
 *
 */
public class MultiTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Set only through setType, so it is null until a caller assigns it; toString prints it as-is.
     */
    private DynamicObjectType type;
    private DynamicObjectType basetype;
    private Long tempId;
    private Long lastTempId;
    private String number;

    public DynamicObjectType getType() {
        return type;
    }

    public DynamicObjectType getBasetype() {
        return basetype;
    }

    public void setBasetype(DynamicObjectType basetype) {
        this.basetype = basetype;
    }

    public void setType(DynamicObjectType type) {
        this.type = type;
    }

    public Long getTempId() {
        return tempId;
    }

    public Long getLastTempId() {
        return lastTempId;
    }

    public String getNumber() {
        return number;
    }

    public MultiTemplateModel(Long tempId, Long lastTempId, String number) {
        this.tempId = tempId;
        this.lastTempId = lastTempId;
        this.number = number;
    }

    /**
     * Leaves lastTempId null, so callers reading getLastTempId must allow for a missing previous
     * template.
     */
    public MultiTemplateModel(Long tempId, String number) {
        this.tempId = tempId;
        this.number = number;
    }

    /**
     * Only the id is set; number and lastTempId stay null.
     */
    public MultiTemplateModel(Long tempId) {
        this.tempId = tempId;
    }

    @Override
    public String toString() {
        return "MultiTemplateModel{" +
                "type=" + type +
                ", basetype=" + basetype +
                ", tempId=" + tempId +
                ", lastTempId=" + lastTempId +
                ", number='" + number + '\'' +
                '}';
    }
}
