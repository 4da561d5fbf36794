/*
 * Serializable source item of a data trace: a sequence number s, a formula d, a value v and an
 * operator, all null until set.
 */
package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;

/**
 * 数据追溯来源项：序号 s、取数公式 d、取数值 v 及运算符
 */
public class DataTraceFromItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Integer, so an unset sequence is null rather than 0.
     */
    private Integer s;

    private String d;

    /**
     * The value is kept as text, so callers parse it before doing any arithmetic.
     */
    private String v;

    private String oprt;

    public Integer getS() {
        return s;
    }

    public void setS(Integer s) {
        this.s = s;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getOprt() {
        return oprt;
    }

    public void setOprt(String oprt) {
        this.oprt = oprt;
    }
}
