/*
 * Holds the settings of one sequence numbering area in a sheet: the data area, the marked sequence
 * area, the start and end counter values, a prefix and suffix, a direction and an optional source
 * SequenceInfo it refers to. The constructor and setSeqArea pass the sequence area through
 * RangeModel, so it is stored in RangeModel's own form. adjustRange shifts the area when the sheet
 * layout changes and keeps the previous area in oriSeqArea. The recount flag is tied to the
 * source: with no source, isRecount reports true.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.IAdjustRange;

public class SequenceInfo implements Serializable, IAdjustRange {

    private static final long serialVersionUID = 1L;

    // 方向
    public static final int DIRECT_H = 1;
    /**
     * isDirectHoriz compares only with DIRECT_H, so any direction other than 1 is treated as
     * vertical.
     */
    public static final int DIRECT_V = 2;

    // 计算数据区域
    private String dataArea;
    // 序时簿标记区域
    private String seqArea;

    /**
     * Holds the sequence area as it was before the last adjustRange call that changed it; it is
     * not set when the area is unchanged or when adjustRange takes the "#" path.
     */
    private String oriSeqArea;

    // 是否需要重数
    private boolean isRecount;
    // 初始值
    private int initvalue;
    /**
     * Not set by the constructor, so it starts at 0 until setEndValue is called.
     */
    private int endValue;

    // 应用的原始序时簿区域
    private SequenceInfo fromarea;

    // 前缀
    private String prefix;
    // 后缀
    private String suffix;

    //方向
    private int direct;

    /**
     * The recount flag is stored as given, even with a null fromarea; isRecount applies the
     * null-source rule when it is read.
     */
    public SequenceInfo(String dataArea, String seqArea, boolean isRecount, int initvalue, SequenceInfo fromarea, String prefix, String suffix, int direct) {
        this.dataArea = dataArea;
        if (StringUtils.isNotEmpty(seqArea)) {
            RangeModel r = new RangeModel(seqArea);
            seqArea = r.getAreaRangeStr();
        }
        this.seqArea = seqArea;
        this.isRecount = isRecount;
        this.initvalue = initvalue;
        this.fromarea = fromarea;
        this.prefix = prefix;
        this.suffix = suffix;
        this.direct = direct;
    }

    /**
     * @return the dataArea
     */
    public String getDataArea() {
        return dataArea;
    }

    /**
     * @param dataArea the dataArea to set
     */
    public void setDataArea(String dataArea) {
        this.dataArea = dataArea;
    }

    /**
     * @return the seqArea
     */
    public String getSeqArea() {
        return seqArea;
    }

    /**
     * @param seqArea the seqArea to set
     */
    public void setSeqArea(String seqArea) {
        // Empty or null input is stored unchanged; other input goes through RangeModel, as in the
        // constructor.
        if (StringUtils.isNotEmpty(seqArea)) {
            RangeModel r = new RangeModel(seqArea);
            seqArea = r.getAreaRangeStr();
        }
        this.seqArea = seqArea;
    }

    /**
     * @return the isRecount
     */
    public boolean isRecount() {
        // This getter also writes the field: a null source forces the stored flag to true, so a
        // later non-null setFromarea does not restore a false value.
        if (getFromarea() == null) {
            isRecount = true;
        }
        return isRecount;
    }

    /**
     * @param isRecount the isRecount to set
     */
    public void setRecount(boolean isRecount) {
        this.isRecount = isRecount;
    }

    public int getInitvalue() {
        return initvalue;
    }

    public void setInitvalue(int initvalue) {
        this.initvalue = initvalue;
    }

    /**
     * @return the fromarea
     */
    public SequenceInfo getFromarea() {
        return fromarea;
    }

    /**
     * @param fromarea the fromarea to set
     */
    public void setFromarea(SequenceInfo fromarea) {

        //没有引用的序时簿时需要重数
        if (fromarea == null) {
            // A non-null source leaves the current recount flag as it is.
            this.isRecount = true;
        }
        this.fromarea = fromarea;
    }

    /**
     * @return the prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * @param prefix the prefix to set
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * @return the suffix
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * @param suffix the suffix to set
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    /**
     * Only DIRECT_H counts as horizontal; the default 0 and DIRECT_V both give false.
     */
    public boolean isDirectHoriz() {
        return DIRECT_H == direct;
    }

    public String getOriSeqArea() {
        return oriSeqArea;
    }

    public void setOriSeqArea(String oriSeqArea) {
        this.oriSeqArea = oriSeqArea;
    }

    @Override
    public void adjustRange(AdjustRangeEvent event) {

        // The old area must parse as a range, because its end point is read before any adjustment.
        String oldSeqArea = getSeqArea();
        //这里找到原始的开始节点
        RangeModel oldSeqRM = new RangeModel(oldSeqArea);
        String endPs = oldSeqRM.getEndPoint().toString();
        // Each end is adjusted through the IAdjustRange hook with the original end point as
        // context; the boolean marks whether the end point itself is being moved.
        String startPos = this.doAdjustRange(event, oldSeqRM.getStartPoint().toString(), false, endPs);
        // A "#" result from either end stops the adjustment here, leaving seqArea as "B1:A1" and
        // oriSeqArea untouched.
        if (dealSpecialRange(startPos)) {
            return;
        }

        String endPos = this.doAdjustRange(event, endPs, true, endPs);
        if (dealSpecialRange(endPos)) {
            return;
        }

        // When the new range is not inverted on either axis, it is cut to a single line.
        // Horizontal keeps only the end y (y_start becomes y_end); vertical keeps only the end x.
        // An inverted range is stored unchanged.
        RangeModel rangeModel = new RangeModel(startPos + ":" + endPos);
        //横向的时候，开始位置取结束位置
        if (rangeModel.getX_start() <= rangeModel.getX_end() && rangeModel.getY_start() <= rangeModel.getY_end()) {
            boolean isDrect = direct == DIRECT_H;
            if (isDrect) {
                rangeModel.setY_start(rangeModel.getY_end());
            } else {
                rangeModel.setX_start(rangeModel.getX_end());
            }
        }

        // Written directly, without the normalizing done in setSeqArea, because it already comes
        // from RangeModel.
        this.seqArea = rangeModel.getAreaRangeStr();
        if (!oldSeqArea.equals(seqArea)) {
            setOriSeqArea(oldSeqArea);
        }
    }

    private boolean dealSpecialRange(String pos) {
        // "#" is the marker for an end that cannot be placed; the area then becomes "B1:A1", a
        // range whose start lies past its end.
        if ("#".equals(pos)) {
            this.seqArea = "B1:A1";
            return true;
        }
        return false;
    }

    public int getEndValue() {
        return endValue;
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
    }

    /**
     * True when the two counter values differ. For example, initvalue 1 with endValue never set
     * (0) gives true, and 5 and 5 give false.
     */
    public boolean isExitEffectValue() {
        return initvalue != endValue;
    }

}
