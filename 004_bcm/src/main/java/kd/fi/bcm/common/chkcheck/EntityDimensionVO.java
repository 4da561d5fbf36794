/*
 * Value object for an organisation member. On top of the id and number from DimensionVO, it holds
 * the base member id and the ids of its own and translation currencies.
 */
package kd.fi.bcm.common.chkcheck;

public class EntityDimensionVO extends DimensionVO{
    /**
     * Id of the node's base tree node as filled in by MergeOrgChkCheckStatus. It stays 0 until it
     * is set.
     */
    private long baseMemberId;
    private long ecCurrencyId; // 本币币别
    private long pcCurrencyId; // 折算币别

    public EntityDimensionVO(long id, String number) {
        super(id, number);
    }

    public long getBaseMemberId() {
        return baseMemberId;
    }

    public void setBaseMemberId(long baseMemberId) {
        this.baseMemberId = baseMemberId;
    }

    public long getEcCurrencyId() {
        return ecCurrencyId;
    }

    public void setEcCurrencyId(long ecCurrencyId) {
        this.ecCurrencyId = ecCurrencyId;
    }

    public long getPcCurrencyId() {
        return pcCurrencyId;
    }

    public void setPcCurrencyId(long pcCurrencyId) {
        this.pcCurrencyId = pcCurrencyId;
    }
}
