/*
 * Plain data holder that pairs an effective and expiry date with a change type, a sequence, an
 * effect type and a direction, plus the ids of the entry, organization and model. It has no logic,
 * and every field is read and written through its own getter and setter.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

public class OrgBizChangeRecord {
    /**
     * The Date is stored and returned as the same mutable object, not a copy, so a caller that
     * changes it changes this record too.
     */
    private Date effdate;
    private Date expdate;
    private String changeType;
    private Integer seq;
    /**
     * effType is a primitive int, so it reads 0 until set. seq, changeDirect and the three ids are
     * wrapper types and read null instead.
     */
    private int effType;
    private Integer changeDirect;
    /**
     * The ids are Long, so an unsaved or unlinked record can carry null here. Callers that unbox
     * these ids must check for null first.
     */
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

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public int getEffType() {
        return effType;
    }

    public void setEffType(int effType) {
        this.effType = effType;
    }

    public Integer getChangeDirect() {
        return changeDirect;
    }

    public void setChangeDirect(Integer changeDirect) {
        this.changeDirect = changeDirect;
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
