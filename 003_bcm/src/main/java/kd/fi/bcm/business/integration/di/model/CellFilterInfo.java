/*
 * Holds one filter condition as plain state: a source dimension, a type code, a member with its
 * symbol and parameter key (each also kept as a string pair), and an SQL fragment with its bound
 * values. Every field is set and read directly except the SQL values, which are built up one by
 * one through addSqlParam.
 */
package kd.fi.bcm.business.integration.di.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

public class CellFilterInfo {
    private String srcDim;

    private int type;
    private String member;
    private String symbol;
    private String paramKey;
    private Pair<String, String> memberPair;
    private Pair<String, String> symbolPair;
    private Pair<String, String> paramKeyPair;

    private String sql;

    /**
     * Stays null until the first addSqlParam call, so getSqlParam returns null rather than an
     * empty list when nothing was added. The values keep the order in which they were added.
     */
    private List<Object> sqlParam;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getSrcDim() {
        return srcDim;
    }

    public void setSrcDim(String srcDim) {
        this.srcDim = srcDim;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public List<Object> getSqlParam() {
        return sqlParam;
    }

    public void addSqlParam(Object param) {
        // The list is created only when it is first needed, with room for 10 values.
        if(this.sqlParam == null){
            this.sqlParam = new ArrayList<>(10);
        }
        this.sqlParam.add(param);
    }

    public String getParamKey() {
        return paramKey;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public Pair<String, String> getMemberPair() {
        return memberPair;
    }

    public void setMemberPair(Pair<String, String> memberPair) {
        this.memberPair = memberPair;
    }

    public Pair<String, String> getSymbolPair() {
        return symbolPair;
    }

    public void setSymbolPair(Pair<String, String> symbolPair) {
        this.symbolPair = symbolPair;
    }

    public Pair<String, String> getParamKeyPair() {
        return paramKeyPair;
    }

    public void setParamKeyPair(Pair<String, String> paramKeyPair) {
        this.paramKeyPair = paramKeyPair;
    }
}
