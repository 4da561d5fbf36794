/*
 * Plain data holder for a header and its lines. The header keeps dimension members as a
 * String-to-String map, along with a code, name, description, template code, save type, balance
 * control, query key and ctxProc, and holds its lines as a list of RptAdujstOffsetEntry. It has no
 * logic beyond the accessors.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;
import java.util.Map;

public class RptAdujstOffset {
    /**
     * The setter stores the given map and the getter returns it, with no copy, so edits through
     * either side show in both.
     */
    private Map<String, String> dimMembers;
    private String code;
    /**
     * saveType and balanceCtrl are plain int codes with no range check, and both read 0 until set.
     */
    private int saveType;
    private String queryKey;
    private String name;
    private String ctxProc;
    private int balanceCtrl;
    private String description;
    private String templateCode;
    /**
     * The header holds its lines only by reference. The list is null until setEntrys is called, so
     * callers must check before iterating it.
     */
    private List<RptAdujstOffsetEntry> entrys;

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getSaveType() {
        return saveType;
    }

    public void setSaveType(int saveType) {
        this.saveType = saveType;
    }

    public String getQueryKey() {
        return queryKey;
    }

    public void setQueryKey(String queryKey) {
        this.queryKey = queryKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCtxProc() {
        return ctxProc;
    }

    public void setCtxProc(String ctxProc) {
        this.ctxProc = ctxProc;
    }

    public int getBalanceCtrl() {
        return balanceCtrl;
    }

    public void setBalanceCtrl(int balanceCtrl) {
        this.balanceCtrl = balanceCtrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public List<RptAdujstOffsetEntry> getEntrys() {
        return entrys;
    }

    public void setEntrys(List<RptAdujstOffsetEntry> entrys) {
        this.entrys = entrys;
    }
}
