/*
 * Serializable, mutable record of where a traced value came from: m, d and f as strings, an
 * operator symbol, and a list of source items. All fields are null until set.
 */
package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.util.List;

/**
 * 数据追溯来源：取数结果 m、来源明细 d、来源类型 f、运算符及各取数项
 */
public class DataTraceFrom implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m;

    private String d;

    private String f;

    /**
     * Held as text; this class does not check it against any known operator.
     */
    private String symbol;

    /**
     * Null until setDf is called; the list is held by reference, so changes made through the
     * getter alter this record.
     */
    private List<DataTraceFromItem> df;

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public List<DataTraceFromItem> getDf() {
        return df;
    }

    public void setDf(List<DataTraceFromItem> df) {
        this.df = df;
    }
}
