/*
 * Declares a functional interface that takes three values and returns nothing.
 */
package kd.fi.bcm.business.invest.function;

@FunctionalInterface
public interface TripleConsumer<L, M, R> {
    void accept(L arg1, M arg2, R arg3);
}
