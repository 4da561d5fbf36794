/*
 * Declares a functional interface that takes five values and returns nothing.
 */
package kd.fi.bcm.business.invest.function;

@FunctionalInterface
public interface PentaConsumer<E, W, S, N, C> {
    void accept(E arg1, W arg2, S arg3, N arg4, C arg5);
}
