// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.algo;

public class RowMetaFactory {
    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types == null || i >= types.length ? null : types[i]);
        }
        return new RowMeta(fields);
    }
}
