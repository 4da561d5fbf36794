/*
 * Declares a functional contract that takes six values and returns nothing.
 */
package kd.fi.bcm.business.invest.function;

public interface HexaConsumer<P, C, S, H, CK, D> {
     void accept(P p, C c, S s, H h, CK ck, D d);
}
