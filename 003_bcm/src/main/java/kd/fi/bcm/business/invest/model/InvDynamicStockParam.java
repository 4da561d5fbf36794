/*
 * Carries the merge id, calculation type, share case id and a set of organization unit numbers as
 * a plain parameter holder; unset values stay null, or 0 for calType.
 */
package kd.fi.bcm.business.invest.model;

import java.util.Set;

public class InvDynamicStockParam {
    private Long mergeId;
    private int calType;
    private Long shareCaseId;

    private Set<String> orgUnitNumLists;

    public Long mergeId() {
        return mergeId;
    }
    public void setMergeId(Long mergeId) {
        this.mergeId = mergeId;
    }

    public int calType() {
        return calType;
    }
    public void setCalType(int calType) {
        this.calType = calType;
    }

    public Long shareCaseId() {
        return shareCaseId;
    }

    public void setShareCaseId(Long shareCaseId) {
        this.shareCaseId = shareCaseId;
    }

    /**
     * The set is stored as given, not copied.
     */
    public void setOrgUnitNumLists(Set<String> orgUnitNumLists) {
        this.orgUnitNumLists = orgUnitNumLists;
    }

    public Set<String> getOrgUnitNumLists() {
        return orgUnitNumLists;
    }
}
