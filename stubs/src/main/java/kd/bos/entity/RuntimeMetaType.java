// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity;

public enum RuntimeMetaType { Entity(0), Form(1);
    private final int value;
    RuntimeMetaType(int v) { value = v; }
    public int getValue() { return value; }
}
