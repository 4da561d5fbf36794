/*
 * Immutable description of a mapped dimension. It keeps Object identity for equals and hashCode,
 * so maps and tables keyed by it match only the same instance.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;

public class MappedDimItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private Object id;
    private String number;
    private String mappedKey;
    private String entityNumb;//数据模型id

    public MappedDimItem(Object id, String number, String mappedKey, String entityNumb) {
        this.id = id;
        this.number = number;
        this.mappedKey = mappedKey;
        this.entityNumb = entityNumb;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getMappedKey() {
        return mappedKey;
    }

    public String getEntityNumb() {
        return entityNumb;
    }
}
