/*
 * A plain serializable holder for one entry of an investment template. InvTemplate keeps these in
 * its entry list, and each entry keeps its own rows, so serializing a template carries its entries
 * and rows together. Every field is a String except rowList. Nothing is validated or defaulted, so
 * a field never set stays null. The setters store the given references and the getters return them
 * unchanged.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.List;

/**
 * 投资底稿模板分录：导入导出时携带的分录设置及其行
 */
public class InvSheetEntry implements Serializable {

    /**
     * Fixed at 1 so that serialized entries still read back after field changes that Java
     * serialization treats as compatible.
     */
    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    private String journalType;

    private String linkCreateType;

    private String balanceType;

    private String relationTypeNumber;

    private String remark;

    private String billStatus;

    /**
     * Null until setRowList is called. The list is held, not copied, so later changes to it show
     * through getRowList.
     */
    private List<InvSheetRow> rowList;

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

    public String getJournalType() {
        return journalType;
    }

    public void setJournalType(String journalType) {
        this.journalType = journalType;
    }

    public String getLinkCreateType() {
        return linkCreateType;
    }

    public void setLinkCreateType(String linkCreateType) {
        this.linkCreateType = linkCreateType;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public String getRelationTypeNumber() {
        return relationTypeNumber;
    }

    public void setRelationTypeNumber(String relationTypeNumber) {
        this.relationTypeNumber = relationTypeNumber;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public List<InvSheetRow> getRowList() {
        return rowList;
    }

    public void setRowList(List<InvSheetRow> rowList) {
        this.rowList = rowList;
    }
}
