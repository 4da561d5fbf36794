/*
 * Plain data holder for one check-template detail row, with a getter and setter for each field;
 * toString prints the sign, ids, scope and seq but leaves out number and the isCust flag.
 */
package kd.fi.bcm.business.check.entrydetail;

/**
 * 正式核对模板明细数据
 */
public class CheckTmplEntryDetail {
    private Long id;
    private String number;
    private Long entryId;
    private Integer scope;
    private Long memberTreeId;
    private Long dimensionId;
    private Integer seq;
    /**
     * The key that CheckTmplDetailModel uses for the outer level of its grouping.
     */
    private String sign;
    /**
     * A primitive boolean, so it reads false until setCust is called, unlike the other fields,
     * which start as null.
     */
    private boolean isCust;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public Long getMemberTreeId() {
        return memberTreeId;
    }

    public void setMemberTreeId(Long memberTreeId) {
        this.memberTreeId = memberTreeId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isCust() {
        return isCust;
    }

    public void setCust(boolean isCust) {
        this.isCust = isCust;
    }

    @Override
    public String toString() {
        return String.format("sign=%s, id=%s, entryId=%s, scope=%s, memberTreeId=%s, dimensionId=%s, seq=%s",sign, id, entryId, scope, memberTreeId, dimensionId, seq);
    }
}
