/*
 * Mutable holder for one number, two long-number strings and three long ids. The only constructor
 * takes all six values at once, so there is no empty instance. Plain getters and setters read or
 * replace single fields, while setSourceOrgField replaces three of them in one call. No field is
 * validated, so nulls and zero ids are stored as given.
 */
package kd.fi.bcm.business.allinone.model;

public class TreeMapVO {

    private String number;
    private String sourceLongnumber;
    private String ownLongnumber;
    private long shareId;
    private long shareMemberId;
    private long sourceId;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSourceLongnumber() {
        return sourceLongnumber;
    }

    public void setSourceLongnumber(String sourceLongnumber) {
        this.sourceLongnumber = sourceLongnumber;
    }

    public String getOwnLongnumber() {
        return ownLongnumber;
    }

    public void setOwnLongnumber(String ownLongnumber) {
        this.ownLongnumber = ownLongnumber;
    }

    public long getShareId() {
        return shareId;
    }

    public void setShareId(long shareId) {
        this.shareId = shareId;
    }

    public long getShareMemberId() {
        return shareMemberId;
    }

    public void setShareMemberId(long shareMemberId) {
        this.shareMemberId = shareMemberId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public TreeMapVO(String number, String sourceLongnumber, String ownLongnumber, long shareId, long shareMemberId, long sourceId) {
        this.number = number;
        this.sourceLongnumber = sourceLongnumber;
        this.ownLongnumber = ownLongnumber;
        this.shareId = shareId;
        this.shareMemberId = shareMemberId;
        this.sourceId = sourceId;
    }

    /**
     * Replaces the number, the source long number and the source id together, and keeps the own
     * long number, share id and share member id set earlier by the constructor or setters.
     */
    public void setSourceOrgField(String number, String sourceLongnumber, long sourceId) {
        this.number = number;
        this.sourceLongnumber = sourceLongnumber;
        this.sourceId = sourceId;
    }
}
