// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;
    private final String dataType;

    public FieldInfo(String fieldName, String dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }
}
