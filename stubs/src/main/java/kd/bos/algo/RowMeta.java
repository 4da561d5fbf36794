// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public int getFieldIndex(String name, boolean mustExist) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (mustExist) {
            throw new AlgoException("Field " + name + " not found");
        }
        return -1;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return getField(name, true);
    }

    public Field getField(String name, boolean mustExist) {
        int i = getFieldIndex(name, mustExist);
        return i < 0 ? null : fields[i];
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }
}
