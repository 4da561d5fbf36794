/*
 * An immutable triple used in transfer reports. toString renders entity "a.b", pk 7 and property
 * "x" as "a.b[7].x", and a missing part prints as "null".
 */
package kd.fi.bcm.formplugin.model.transfer.core;

/**
 * Points at one field of one record: the entity, the property and the record's primary key.
 */
public class RecordLocator {
    private final EntityName entityName;
    private final String propName;
    private final Object pk;

    public RecordLocator(EntityName entityName, String propName, Object pk) {
        this.entityName = entityName;
        this.propName = propName;
        this.pk = pk;
    }

    public EntityName getEntityName() {
        return entityName;
    }

    public String getPropName() {
        return propName;
    }

    public Object getPk() {
        return pk;
    }

    @Override
    public String toString() {
        return entityName + "[" + pk + "]." + propName;
    }
}
