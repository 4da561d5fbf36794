/*
 * Mutable generic pair: either element can be replaced after construction. No equals or hashCode
 * is defined, so pairs compare by identity.
 */
package kd.fi.bcm.business.integration.mapping;

/**
 * 二元组：前值 f、后值 b。
 */
public class Tuple<F, B> {

    private F f;

    private B b;

    public Tuple(F f, B b) {
        this.f = f;
        this.b = b;
    }

    public F getF() {
        return f;
    }

    public void setF(F f) {
        this.f = f;
    }

    public B getB() {
        return b;
    }

    public void setB(B b) {
        this.b = b;
    }
}
