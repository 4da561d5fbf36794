// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.format.FormatObject;

public abstract class AbstractColumnDesc {
    private String key;
    private String fieldKey;
    private IDataEntityProperty srcFieldProp;
    private FormatObject userFormatObject;

    public AbstractColumnDesc() {
    }

    public AbstractColumnDesc(String key, IDataEntityProperty srcFieldProp) {
        this.key = key;
        this.fieldKey = key;
        this.srcFieldProp = srcFieldProp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public FormatObject getUserFormatObject() {
        return userFormatObject;
    }

    public void setUserFormatObject(FormatObject userFormatObject) {
        this.userFormatObject = userFormatObject;
    }
}
