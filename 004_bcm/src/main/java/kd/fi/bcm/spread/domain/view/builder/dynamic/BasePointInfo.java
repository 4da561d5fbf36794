/*
 * Describes the base point of a dynamic template: a range string "start:end" with a direction, the
 * inner dimension lines, fixed members per position, sequence codes used per float key, and
 * display settings. Each display getter that takes a PositionInfo uses this object's own value
 * only when floatConfigSetting is PART. Otherwise it defers to the PositionInfo, and
 * floatConfigSetting defaults to TOTAL. adjustRange moves the range through the IAdjustRange hook.
 * reCollectUsedSeq rebuilds usedSeq by scanning sheet 0 inside the range, with keys built by
 * getFloatKey from the floated, non-sequence lines.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.IAdjustRange;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.SpecialCellObjectUtil;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 动态模板的基准点.
 */
public class BasePointInfo implements Serializable, IAdjustRange {

    private static final long serialVersionUID = 1L;

    // 方向
    public static final int DIRECT_H = 1;
    /**
     * isDirectHoriz checks only DIRECT_H, so any other direction value behaves as vertical.
     */
    public static final int DIRECT_V = 2;

    // 动态模板的暂用范围
    private String dynaRange;

    /**
     * Set from the constructor argument and changed only by setOriginalDynaRange; adjustRange and
     * setDynaRange leave it as it was.
     */
    private String originaldynaRange;

    // 延伸方向
    private int direct = DIRECT_V;

    // 选中的维度基准点.
    private List<BasePointInnerLineInfo> lines = new ArrayList<>(3);

    // 各位置上的固定成员 : 渲染动态模板中维度基准点处样式
    private Map<Integer, List<IDimMember>> fixMemberPosition = new HashMap<>(16);

    // 使用的序时簿编码
    private Map<String, List<String>> usedSeq = new HashMap<>(16);

    //维度关系提拔设置
    private List<Map<String, Object>> topSettingOrder = new ArrayList<>(16);

    //各位置的原始公式
    private Map<Integer, String> originFormulaByCellPosition;

    /**
     * Creates an empty map on first use, so callers can add formulas without a null check.
     */
    public Map<Integer, String> getOriginFormulaByCellPosition() {
        if (originFormulaByCellPosition == null)
            originFormulaByCellPosition = new HashMap<>(16);
        return originFormulaByCellPosition;
    }

    public void setOriginFormulaByCellPosition(Map<Integer, String> originFormulaByCellPosition) {
        this.originFormulaByCellPosition = originFormulaByCellPosition;
    }

    /**
     * Replaces a null list with an empty one, so callers always get a list to read or fill.
     */
    public List<Map<String, Object>> getTopSettingOrder() {
        if (topSettingOrder == null) {
            topSettingOrder = new ArrayList<>(10);
        }
        return topSettingOrder;
    }

    public void setTopSettingOrder(List<Map<String, Object>> topSettingOrder) {
        this.topSettingOrder = topSettingOrder;
    }

    /**
     * Installs a new empty list instead of clearing the old one, so a list a caller got earlier
     * keeps its entries.
     */
    public void removeTopSettingOrder() {
        this.topSettingOrder = new ArrayList<>(16);
    }

    /**
     * The range is expected as "start:end"; adjustRange and reCollectUsedSeq split it on ':' and
     * read both parts.
     */
    public BasePointInfo(String dynaRange, int direct) {
        this.dynaRange = dynaRange;
        this.originaldynaRange = dynaRange;
        this.direct = direct;
    }

    public String getOriginalDynaRange() {
        return originaldynaRange;
    }

    public void setOriginalDynaRange(String originaldynaRange) {
        this.originaldynaRange = originaldynaRange;
    }

    public void setDynaRange(String dynaRange) {
        this.dynaRange = dynaRange;
    }

    public String getDynaRange() {
        return this.dynaRange;
    }

    public int getDirect() {
        return this.direct;
    }

    public void clearBasePointInnerLineInfo() {
        this.lines.clear();
    }

    public void clearFixMemberPosition() {
        this.fixMemberPosition.clear();
    }

    private PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern;
    public PositionInfo.MyCompanyAutoConvent myCompanyAutoConvent;

    /**
     * Defaults to NAME when unset.
     */
    public PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
        if (floatMemDisplayPattern == null) {
            floatMemDisplayPattern = PositionInfo.FloatMemDisplayPattern.NAME;
        }
        return floatMemDisplayPattern;
    }

    /**
     * In the PART case this returns the raw field, without the NAME default that the no-argument
     * getter applies.
     */
    public PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern(PositionInfo p) {
        if (getFloatConfigSetting().getIndex() == PositionInfo.FloatConfigSetting.PART.getIndex()) {
            return floatMemDisplayPattern;
        }
        return p.getFloatMemDisplayPattern();
    }

    public void setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public PositionInfo.MyCompanyAutoConvent getMyCompanyAutoConvent() {
        if (this.myCompanyAutoConvent == null) {
            myCompanyAutoConvent = PositionInfo.MyCompanyAutoConvent.NO;
        }
        return myCompanyAutoConvent;
    }

    public void setMyCompanyAutoConvent(PositionInfo.MyCompanyAutoConvent myCompanyAutoConvent) {
        this.myCompanyAutoConvent = myCompanyAutoConvent;
    }

    /**
     * Unlike the display-pattern variant, the PART case goes through the getter, so it yields NO
     * rather than null when unset.
     */
    public PositionInfo.MyCompanyAutoConvent getMyCompanyAutoConvent(PositionInfo p) {
        if (getFloatConfigSetting().getIndex() == PositionInfo.FloatConfigSetting.PART.getIndex()) {
            return getMyCompanyAutoConvent();
        }
        return p.getMyCompanyAutoConvent();
    }

    //------------------------------------------------------------------------------------------------FloatConfigSetting是否部分生效TrueFalseByFloatConfigSetting START

    public Boolean getShowFolatText() {
        if (isShowFolatText == null) isShowFolatText = Boolean.TRUE;
        return isShowFolatText;
    }

    /**
     * Report mode takes precedence: when float members are shown (resolved through
     * getShowFloatMember(p)) and isReport is true, text is always shown. Otherwise the PART/TOTAL
     * rule picks the source.
     */
    public Boolean getShowFloatText(PositionInfo p, boolean isReport) {
        if (getShowFloatMember(p) && isReport) {
            return Boolean.TRUE;
        }
        if (getFloatConfigSetting().getIndex() == PositionInfo.FloatConfigSetting.PART.getIndex()) {
            return isShowFolatText;
        }
        return p.getShowFolatText();
    }

    public void setShowFolatText(Boolean showFolatText) {
        isShowFolatText = showFolatText;
    }

    /**
     * Uses the same order as getShowFloatText: showing float members in report mode forces TRUE
     * before the PART/TOTAL choice.
     */
    public Boolean getShowFloatNullOrZero(PositionInfo p, boolean isReport) {
        if (getShowFloatMember(p) && isReport) {
            return Boolean.TRUE;
        }
        if (getFloatConfigSetting().getIndex() == PositionInfo.FloatConfigSetting.PART.getIndex()) {
            return isShowFolatNullOrZero;
        }
        return p.getShowFolatNullOrZero();
    }

    public Boolean getShowFolatNullOrZero() {
        if (isShowFolatNullOrZero == null) isShowFolatNullOrZero = Boolean.FALSE;
        return isShowFolatNullOrZero;
    }

    public void setShowFolatNullOrZero(Boolean showFolatNullOrZero) {
        isShowFolatNullOrZero = showFolatNullOrZero;
    }

    public Boolean getShowFloatMember() {
        if (isShowFloatMember == null) isShowFloatMember = Boolean.FALSE;
        return isShowFloatMember;
    }

    public Boolean getShowFloatMember(PositionInfo p) {
        if (getFloatConfigSetting().getIndex() == PositionInfo.FloatConfigSetting.PART.getIndex()) {
            return isShowFloatMember;
        }
        return p.getShowFloatMember();
    }

    public void setShowFloatMember(Boolean showFloatMember) {
        isShowFloatMember = showFloatMember;
    }

    /**
     * Initialized to TRUE, FALSE and FALSE; the no-argument getters restore these defaults when a
     * field is null.
     */
    private Boolean isShowFolatText = Boolean.TRUE;
    private Boolean isShowFolatNullOrZero = Boolean.FALSE;
    private Boolean isShowFloatMember = Boolean.FALSE;

    private PositionInfo.FloatConfigSetting floatConfigSetting;


    /**
     * Unset means TOTAL, so by default every PositionInfo-based getter defers to the PositionInfo.
     */
    public PositionInfo.FloatConfigSetting getFloatConfigSetting() {
        if (this.floatConfigSetting == null) {
            this.floatConfigSetting = PositionInfo.FloatConfigSetting.TOTAL;
        }
        return this.floatConfigSetting;
    }

    /**
     * The field is non-null by the time it is returned, because the PART check above has already
     * run the defaulting getter.
     */
    public PositionInfo.FloatConfigSetting getFloatConfigSetting(PositionInfo p) {
        if (getFloatConfigSetting().getIndex() == PositionInfo.FloatConfigSetting.PART.getIndex()) {
            return this.floatConfigSetting;
        }
        return p.getFloatConfigSetting();
    }

    public void setFloatConfigSetting(PositionInfo.FloatConfigSetting floatConfigSetting) {
        this.floatConfigSetting = floatConfigSetting;
    }
    //------------------------------------------------------------------------------------------------FloatConfigSetting是否部分生效TrueFalseByFloatConfigSetting END

    public void addBasePointInnerLineInfo(BasePointInnerLineInfo line) {
        lines.add(line);
    }

    public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return lines;
    }

    public boolean isDirectHoriz() {
        return DIRECT_H == this.direct;
    }

    public Map<Integer, List<IDimMember>> getFixMemberPosition() {
        return fixMemberPosition;
    }

    public void addFixMemberPosition(Integer position, List<IDimMember> members) {
        this.fixMemberPosition.put(position, members);
    }

    public void setFixMemberPosition(Map<Integer, List<IDimMember>> fixMemberPosition) {
        this.fixMemberPosition = fixMemberPosition;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    /**
     * Only dynaRange takes part in hashing, matching equals.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder hb = new HashCodeBuilder();
        hb.append(this.dynaRange);
        return hb.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof BasePointInfo)) {
            return false;
        }

        BasePointInfo oth = (BasePointInfo) obj;

        // Two base points over the same range string are equal whatever their lines, direction or
        // settings.
        return this.dynaRange.equals(oth.dynaRange);
    }

    @Override
    public void adjustRange(AdjustRangeEvent event) {
        // Both ends are adjusted using the original end point as context, the start with false and
        // the end with true.
        String[] splitArr = this.dynaRange.split(":");
        String startPos = doAdjustRange(event, splitArr[0], false, splitArr[1]);
        // A "#" from either end sets the range to "B1:A1" and stops the adjustment.
        if (dealSpecialRange(startPos))
            return;

        String endPos = doAdjustRange(event, splitArr[1], true, splitArr[1]);
        if (dealSpecialRange(endPos))
            return;

        // Unlike SequenceInfo, the result is neither cut to one line nor normalized, and
        // originaldynaRange is not updated.
        this.dynaRange = startPos + ":" + endPos;
    }

    private boolean dealSpecialRange(String pos) {
        if ("#".equals(pos)) {
            this.dynaRange = "B1:A1";
            return true;
        }
        return false;
    }

    private Object readResolve() {
        if (this.fixMemberPosition == null) {
            this.fixMemberPosition = new HashMap<>(16);
        }
        return this;
    }

    /**
     * @return the usedSeq
     */
    public Map<String, List<String>> getUsedSeq() {
        if (usedSeq == null) {
            usedSeq = new HashMap<>(16);
        }
        return usedSeq;
    }

    /**
     * Appends to the list under the key, creating it on first use; the same code may appear more
     * than once for a key.
     */
    public void setUsedSeq(String key, String seq) {
        if (usedSeq == null) {
            usedSeq = new HashMap<>(16);
        }
        if (usedSeq.get(key) == null) {
            List<String> set = new ArrayList<>(10);
            set.add(seq);
            usedSeq.put(key, set);
        } else {
            usedSeq.get(key).add(seq);
        }

    }

    /**
     * 重新收集已使用的序时簿编码.
     *
     * @param spread the spread manager
     */
    public void reCollectUsedSeq(SpreadManager spread) {
        // Any earlier content is dropped. For a horizontal base point the scan below is skipped,
        // so the map stays empty.
        this.usedSeq = new HashMap<>(16);
        String sp = this.dynaRange.split(":")[0];
        String ep = this.dynaRange.split(":")[1];

        Sheet sheet = spread.getBook().getSheet(0);
        int startx = ExcelUtils.pos2X(sp);
        int starty = ExcelUtils.pos2Y(sp);
        int endx = ExcelUtils.pos2X(ep);
        int endy = ExcelUtils.pos2Y(ep);

        // 纵向动态模板
        if (!this.isDirectHoriz()) {
            for (int y = starty; y <= endy; y++) {
                // A row takes part only if the cell at the range's first x holds a "seqobject"
                // user object; that member's number is the sequence code recorded.
                Cell cell = sheet.getCell(y, startx);
                if (cell.getUserObject("seqobject") != null) {
                    IDimMember newseqmem = (IDimMember) cell.getUserObject("seqobject");
                    List<IDimMember> mems = new ArrayList<>(10);
                    // Members from every cell of the row across the range's x span are collected.
                    // The hidden members of the row's first cell are added on each pass, and the
                    // repeats do not change the key because getFloatKey keeps one member per
                    // dimension.
                    for (int x = startx; x <= endx; x++) {
                        Cell mcell = sheet.getCell(y, x);
                        if (mcell.getMemberFromUserObject() != null) {
                            mems.addAll(mcell.getMemberFromUserObject());
                        }

                        if (SpecialCellObjectUtil.getHideMembers(cell) != null) {
                            mems.addAll(SpecialCellObjectUtil.getHideMembers(cell));
                        }
                    }
                    // Rows whose floated members match share one key, so their sequence codes pile
                    // up in one list in row order.
                    String key = getFloatKey(this, mems);
                    List<String> seqs = new ArrayList<>(10);

                    if (usedSeq.get(key) != null) {
                        seqs = usedSeq.get(key);
                    }
                    seqs.add(newseqmem.getNumber());
                    usedSeq.put(key, seqs);
                }

            }
        }

    }

    /**
     * Builds a key from the members of the floated, non-sequence dimensions, in line order. With
     * floated dimensions [D1, D2] and members D2=b, D1=a, the result is "[a, b]". A dimension with
     * no member prints as null, and a later member of the same dimension replaces an earlier one.
     */
    public static String getFloatKey(BasePointInfo bs, List<IDimMember> mems) {
        List<String> dim = new ArrayList<>(10);
        for (BasePointInnerLineInfo inner : bs.getBasePointInnerLineInfo()) {
            if (!inner.isSeq() && inner.isFloated()) {
                dim.add(inner.getDimension().getNumber());
            }
        }
        String[] memslist = new String[dim.size()];
        mems.forEach(m -> {
            String dimnum = m.getDimension().getNumber();
            if (dim.contains(dimnum)) {
                memslist[dim.indexOf(dimnum)] = m.getNumber();
            }
        });
        return Arrays.toString(memslist);
    }

    /**
     * 描述: p设置的浮动坐标区域
     *
     * @param p
     * @return
     */

    public RangeModel getDataArea(PositionInfo p) {
        // The data area combines the two ranges: horizontal takes the x span from this base point
        // and the y span from p; vertical does the reverse. For example, vertical with the base
        // point at x 2..6, y 3..10 and p at x 4..5 gives x 4..5, y 3..10.
        RangeModel bpRange = SpreadAreaUtil.getRangModel(this.getDynaRange());
        RangeModel pRange = SpreadAreaUtil.getRangModel(p.getAreaRange());

        if (this.isDirectHoriz()) {
            String startPoint = ExcelUtils.xy2Pos(bpRange.getX_start(), pRange.getY_start());
            String endPoint = ExcelUtils.xy2Pos(bpRange.getX_end(), pRange.getY_end());

            return SpreadAreaUtil.getRangModel(startPoint + ":" + endPoint);
        } else {
            String startPoint = ExcelUtils.xy2Pos(pRange.getX_start(), bpRange.getY_start());
            String endPoint = ExcelUtils.xy2Pos(pRange.getX_end(), bpRange.getY_end());

            return SpreadAreaUtil.getRangModel(startPoint + ":" + endPoint);
        }
    }

    /**
     * 获取隐藏行信息。
     *
     * @return
     */
    public List<BasePointInnerLineInfo> getHideInfo() {
        // Returns a new list of the lines flagged hidden, in their original order; an empty list
        // means none.
        List<BasePointInnerLineInfo> bls = new ArrayList<>(10);
        for (BasePointInnerLineInfo bl : lines) {
            if (bl.isIshide()) {
                bls.add(bl);
            }
        }

        return bls;
    }

}
