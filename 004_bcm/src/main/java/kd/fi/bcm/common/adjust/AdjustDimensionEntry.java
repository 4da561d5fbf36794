/*
 * Holds one page-layout dimension of an adjustment head: its dimension id, its display sequence,
 * and either a fixed member id or the spread flag.
 */
package kd.fi.bcm.common.adjust;

public class AdjustDimensionEntry {

    private Long memeberId;

    private Long dimId;

    private Integer seq;

    private boolean isSpread = false;

    public AdjustDimensionEntry(Long dimId, Long memeberId, Integer seq) {
        this.dimId = dimId;
        this.memeberId = memeberId;
        this.seq = seq;
        isSpread = false;
    }

    /**
     * Spread dimensions have no fixed member, so the member id is set to 0.
     */
    public AdjustDimensionEntry(Long dimId,Integer seq) {
        this.memeberId = 0L;
        this.dimId = dimId;
        this.seq = seq;
        isSpread = true;
    }

    /**
     * 成员ID
     */
    public long getMemeberId() {
        // Unboxes the stored Long, so a null member id throws NullPointerException.
        return memeberId;
    }

    public void setMemeberId(Long memeberId) {
        this.memeberId = memeberId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public int getSeq() {
        // Unboxes the stored Integer, so a null seq throws NullPointerException.
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public boolean isSpread() {
        return isSpread;
    }

    public void setSpread(boolean spread) {
        isSpread = spread;
    }

}
