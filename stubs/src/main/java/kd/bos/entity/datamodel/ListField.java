// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ListField {
    private String listFieldKey;
    private String fieldName;
    private DynamicProperty fieldProp;
    private DynamicProperty srcFieldProp;

    public ListField() {
    }

    public ListField(String fieldName) {
        this.listFieldKey = fieldName;
        this.fieldName = fieldName;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public DynamicProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(DynamicProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public DynamicProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(DynamicProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }
}
