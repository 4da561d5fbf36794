/*
 * Holds one value of type T that setRecord can replace while the holder reference stays fixed.
 */
package kd.fi.bcm.common;

/**
 * 泛型记录值对象
 *
 */
public class Recorder<T> {

    private T record;

    public Recorder(T r) {
        this.record = r;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }

}
