/*
 * Carries one investment template through import and export as a single serializable object. It
 * holds the scalar settings, the spreadsheet layout and data as strings, the field layout as
 * string pairs, the template's entries (each with its rows) and the relation type numbers. Java
 * serialization writes every non-transient field, so the lists, set and pairs put in it must
 * themselves be serializable or writing the template fails. Nothing is checked or copied: setters
 * store references and getters hand them back.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * 投资底稿模板：导入导出时携带的模板、布局、分录及持股类型
 */
public class InvTemplate implements Serializable {

    /**
     * Kept at 1 so templates serialized before a compatible field change still deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    private String versionNumber;

    private String versiondescriction;

    /**
     * A primitive, so it reads 0 when never set, while the String fields read null.
     */
    private int count;

    private String extmodelNumber;

    private String spreadType;

    private String spreadJson;

    private String data;

    private String processNumber;

    private String showType;

    /**
     * Order is kept as given, since a List preserves insertion order; each element holds two
     * strings.
     */
    private List<Pair<String, String>> fieldLayout;

    private List<InvSheetEntry> invSheetEntryList;

    /**
     * A Set, so a relation type number added more than once is kept once.
     */
    private Set<String> invrelationTypeNumbers;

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

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public void setVersiondescriction(String versiondescriction) {
        this.versiondescriction = versiondescriction;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getExtmodelNumber() {
        return extmodelNumber;
    }

    public void setExtmodelNumber(String extmodelNumber) {
        this.extmodelNumber = extmodelNumber;
    }

    public String getSpreadType() {
        return spreadType;
    }

    public void setSpreadType(String spreadType) {
        this.spreadType = spreadType;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    public void setProcessNumber(String processNumber) {
        this.processNumber = processNumber;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public List<Pair<String, String>> getFieldLayout() {
        return fieldLayout;
    }

    public void setFieldLayout(List<Pair<String, String>> fieldLayout) {
        this.fieldLayout = fieldLayout;
    }

    /**
     * Returns the stored list itself, so edits made through it change this template.
     */
    public List<InvSheetEntry> getInvSheetEntryList() {
        return invSheetEntryList;
    }

    public void setInvSheetEntryList(List<InvSheetEntry> invSheetEntryList) {
        this.invSheetEntryList = invSheetEntryList;
    }

    public Set<String> getInvrelationTypeNumbers() {
        return invrelationTypeNumbers;
    }

    public void setInvrelationTypeNumbers(Set<String> invrelationTypeNumbers) {
        this.invrelationTypeNumbers = invrelationTypeNumbers;
    }
}
