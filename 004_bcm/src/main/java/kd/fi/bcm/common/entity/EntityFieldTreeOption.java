/*
 * Holds the settings that drive EntityFieldNodeHandle: the entity type to walk, whether entry
 * entities are expanded, an optional property class used as a field filter, the parent node for
 * the root entity node, and whether the id property is kept without a display name. Instances come
 * from create().
 */
package kd.fi.bcm.common.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.tree.TreeNode;

public class EntityFieldTreeOption {

    private IDataEntityType entityType;

    private boolean readEntryEntity;

    /**
     * Null lets properties of every type through.
     */
    private Class<?> fieldType;

    private TreeNode parentNode;


    private boolean includeID = false;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOptionImpl();
    }

    public boolean isReadEntryEntity() {
        return this.readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public Class<?> getFieldType() {
        return this.fieldType;
    }

    public void setFieldType(Class<?> fieldType) {
        this.fieldType = fieldType;
    }

    public TreeNode getParentNode() {
        return this.parentNode;
    }

    public void setParentNode(TreeNode parentNode) {
        this.parentNode = parentNode;
    }

    public IDataEntityType getEntityType() {
        return this.entityType;
    }

    public void setEntityType(IDataEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isIncludeID() {
        return this.includeID;
    }

    public void setIncludeID(boolean includeID) {
        this.includeID = includeID;
    }
}
