/*
 * Plain data holder for one name entry of an organization in a model: a date range, a full and a
 * simple name, a sequence, and the entry, organization and model ids, all set and read through
 * paired accessors.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

public class OrgNameChangeRecord {
    /**
     * Both dates are kept and handed back as the same Date objects, so changing one after setting
     * it changes this record.
     */
    private Date effdate;
    private Date expdate;
    private String name;
    private String simpleName;
    /**
     * Every number field here is a wrapper type, so any value never set reads null rather than 0.
     */
    private Integer seq;
    private Long entryId;
    private Long orgId;
    private Long modelId;

    public Date getEffdate() {
        return effdate;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public Date getExpdate() {
        return expdate;
    }

    public void setExpdate(Date expdate) {
        this.expdate = expdate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
