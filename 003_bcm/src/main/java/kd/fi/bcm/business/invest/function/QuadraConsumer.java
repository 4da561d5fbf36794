/*
 * Declares a functional interface that takes four values and returns nothing.
 */
package kd.fi.bcm.business.invest.function;

@FunctionalInterface
public interface QuadraConsumer<E, W, S, N> {
    void accept(E arg1, W arg2, S arg3, N arg4);
}
