/*
 * Plain data holder for a solution. It keeps its dimension-member rows and total rows as lists,
 * together with a model id, its own id, number, name, type and several int settings. The child
 * rows refer back through their own solutionId, but nothing here sets or checks that link, so
 * callers keep it consistent.
 */
package kd.fi.bcm.formplugin.excel.dto.adhoc;

import java.util.List;

public class AdHocSolution {
    /**
     * Both lists are kept as the references given and are null until set.
     */
    private List<AdHocSolutionDimMember> dimMembers;
    private List<AdHocSolutionTotal> totals;
    /**
     * modelId and id are primitive longs here, unlike the Long ids of the organization records, so
     * they read 0 rather than null.
     */
    private long modelId;
    private long id;
    private String number;
    private String name;
    private String type;
    /**
     * dseq, scope, memberName, metaTable, hiderow and hidecol are plain ints with no range check,
     * and each reads 0 until set.
     */
    private int dseq;
    private int scope;
    private String explanation;
    /**
     * memberName holds an int, not a string.
     */
    private int memberName;
    private int metaTable;
    private int hiderow;
    private int hidecol;

    public List<AdHocSolutionDimMember> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<AdHocSolutionDimMember> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public List<AdHocSolutionTotal> getTotals() {
        return totals;
    }

    public void setTotals(List<AdHocSolutionTotal> totals) {
        this.totals = totals;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public int getMemberName() {
        return memberName;
    }

    public void setMemberName(int memberName) {
        this.memberName = memberName;
    }

    public int getMetaTable() {
        return metaTable;
    }

    public void setMetaTable(int metaTable) {
        this.metaTable = metaTable;
    }

    public int getHiderow() {
        return hiderow;
    }

    public void setHiderow(int hiderow) {
        this.hiderow = hiderow;
    }

    public int getHidecol() {
        return hidecol;
    }

    public void setHidecol(int hidecol) {
        this.hidecol = hidecol;
    }
}
