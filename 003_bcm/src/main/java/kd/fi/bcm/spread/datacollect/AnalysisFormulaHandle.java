/*
 * Callback that takes three values of caller-chosen types and returns nothing.
 */
package kd.fi.bcm.spread.datacollect;

@FunctionalInterface
public interface AnalysisFormulaHandle<T, R, V> {

    void handle(T t, R r, V v);
}
