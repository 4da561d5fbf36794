/*
 * One condition on a dataset column: how it links to the others, the dimension, the operator, the
 * member and a value. The ids are boxed, so they stay null until set.
 */
package kd.fi.bcm.business.disclosure.model;

/**
 * One filter condition on a dataset column: dimension, operator, member and value.
 */
public class DatasetFilterItem {

    /**
     * The text that joins this condition to the others; it is stored as given.
     */
    private String link;

    private Long dimensionId;

    private String dimensionNumber;

    private String condition;

    private Long memberId;

    private String memberNumber;

    private String value;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
