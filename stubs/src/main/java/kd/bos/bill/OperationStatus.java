// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.bill;

public enum OperationStatus { ADDNEW(0), EDIT(1), VIEW(2);
    private final int value;
    OperationStatus(int v) { value = v; }
    public int getValue() { return value; }
    public static OperationStatus forValue(int v) { for (OperationStatus s : values()) if (s.value == v) return s; return null; }
}
