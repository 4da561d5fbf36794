/*
 * Describes one report area by its start cell and a "start:end" range string, and remembers the
 * values it held before the last change. It also carries the settings of a dynamic (floating)
 * header. Size queries, position queries and neighbour tests re-parse the range string with
 * ExcelUtils on each call, while getOrInitIndexRange caches a numeric form that adjustRange and
 * dealSpecialRange clear. adjustRange moves both corners and the start cell, collapsing the area
 * to B1:A1 when a step yields "#", and then forwards the event to the base points and the sequence
 * info.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.IAdjustRange;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * 报表的显示区域和坐标信息。
 */
public class PositionInfo implements Serializable, IAdjustRange {
    private static final long serialVersionUID = 1L;
    /**
     * Shared sentinel whose start and range are the literal text NULL. equals matches another
     * instance only if it holds the same two strings. Its range has no ':', so the size and
     * position queries cannot parse it.
     */
    public static final transient PositionInfo EMPTY = new PositionInfo("NULL", "NULL");
    /**
     * Top-left cell of the area; adjustRange proceeds only while this equals the first cell of
     * areaRange.
     */
    private String startPosition;
    /**
     * Area as "start:end" cells. Every size, position and neighbour query splits it on ':' and
     * reads elements 0 and 1, so it must contain a colon.
     */
    private String areaRange;
    /**
     * Hold the values from before the most recent setStartPosition or setAreaRange call, not
     * necessarily the very first ones; the constructor seeds both with the initial values.
     */
    private String originalStartPosition;
    private String originalAreaRange;
    private boolean isSplit = false;
    /**
     * A non-empty list marks the position as floating (see isFloatPosition); readResolve recreates
     * the list if deserialization leaves it null.
     */
    private List<BasePointInfo> basePoints = new ArrayList<>(3);
    /**
     * Loop regions appended by addCircularInfo; the getter hands out this live list.
     */
    private List<CircularInfo> circularInfos = new ArrayList<>();
    private ExtendInfo extendInfo;
    private SequenceInfo sequenceInfo;
    private IDimension varDimension;
    // 动表头浮动汇总方式：汇总支持、非汇总支持
    private FloatSummaryWay floatSummaryWay;
    // 保存实际组织所在成员列
    private int orgMemColIndex;
    // 动表头浮动范围选择：仅叶子、直属
    private FloatOrgRange floatOrgRange;
    // 动表头浮动成员显示样式
    private FloatMemDisplayPattern floatMemDisplayPattern;

    // 横纵都多循环相对于纬度会有一个偏移量
    private List<Integer> offsetIndex;

    /**
     * A null flag, whether set through the setter or left by deserialization, reads as TRUE and
     * TRUE is then stored, so callers never see null.
     */
    public Boolean getShowFolatText() {
        if (isShowFolatText == null) {
            isShowFolatText = Boolean.TRUE;
        }
        return isShowFolatText;
    }

    public void setShowFolatText(Boolean showFolatText) {
        isShowFolatText = showFolatText;
    }

    /**
     * Same lazy default as above, but null reads as FALSE.
     */
    public Boolean getShowFolatNullOrZero() {
        if (isShowFolatNullOrZero == null){
            isShowFolatNullOrZero = Boolean.FALSE;
        }
        return isShowFolatNullOrZero;
    }

    public void setShowFolatNullOrZero(Boolean showFolatNullOrZero) {
        isShowFolatNullOrZero = showFolatNullOrZero;
    }

    private Boolean isShowFolatText = Boolean.TRUE;

    private Boolean isShowFolatNullOrZero = Boolean.FALSE;

    /**
     * Null reads as FALSE and is stored, like the other display flags.
     */
    public Boolean getShowFloatMember() {
        if (isShowFloatMember == null){
            isShowFloatMember = Boolean.FALSE;
        }
        return isShowFloatMember;
    }

    public void setShowFloatMember(Boolean showFloatMember) {
        isShowFloatMember = showFloatMember;
    }

    private Boolean isShowFloatMember = Boolean.FALSE;

    private FloatConfigSetting floatConfigSetting;
    private MyCompanyAutoConvent myCompanyAutoConvent;

    /**
     * Null falls back to TOTAL, which is stored on the first read.
     */
    public FloatConfigSetting getFloatConfigSetting() {
        if (floatConfigSetting == null){
            floatConfigSetting = FloatConfigSetting.TOTAL;
        }
        return floatConfigSetting;
    }

    public void setFloatConfigSetting(FloatConfigSetting floatConfigSetting) {
        this.floatConfigSetting = floatConfigSetting;
    }

    /**
     * Null falls back to NO, the constant with code 0, and is stored.
     */
    public MyCompanyAutoConvent getMyCompanyAutoConvent() {
        if (myCompanyAutoConvent == null){
            myCompanyAutoConvent = MyCompanyAutoConvent.NO;
        }
        return myCompanyAutoConvent;
    }

    public void setMyCompanyAutoConvent(MyCompanyAutoConvent myCompanyAutoConvent) {
        this.myCompanyAutoConvent = myCompanyAutoConvent;
    }

    public PositionInfo(String startPosition, String areaRange) {
        super();
        this.startPosition = startPosition;
        this.areaRange = areaRange;
        this.originalAreaRange = areaRange;
        this.originalStartPosition = startPosition;
    }

    // 获取行数
    public int getRowSize() {
        // The row count includes both ends. For B2:D5 the rows are 2 and 5, giving 5 - 2 + 1 = 4,
        // and the index base of pos2Y cancels out.
        int startRowIndex = ExcelUtils.pos2Y(getAreaRange().split(":")[0]);
        int endRowIndex = ExcelUtils.pos2Y(getAreaRange().split(":")[1]);
        return endRowIndex - startRowIndex + 1;
    }

    // 获取列数
    public int getColSize() {
        // Same inclusive count on columns: B2:D5 spans B through D, giving 3.
        int startColIndex = ExcelUtils.pos2X(getAreaRange().split(":")[0]);
        int endColIndex = ExcelUtils.pos2X(getAreaRange().split(":")[1]);
        return endColIndex - startColIndex + 1;
    }

    // 获取起始行
    public int getFirstRow() {
        return ExcelUtils.pos2Y(getAreaRange().split(":")[0]);
    }

    // 获取起始列
    public int getFirstCol() {
        return ExcelUtils.pos2X(getAreaRange().split(":")[0]);
    }

    // 动表头浮动汇总方式：汇总支持、非汇总支持
    public FloatSummaryWay getFloatSummaryWay() {
        return floatSummaryWay;
    }

    /**
     * Floating exactly when at least one base point is held; an empty list means a fixed area.
     */
    public boolean isFloatPosition() {
        return !basePoints.isEmpty();
    }

    public void setFloatSummaryWay(FloatSummaryWay floatSummaryWay) {
        this.floatSummaryWay = floatSummaryWay;
    }

    public int getOrgMemColIndex() {
        return orgMemColIndex;
    }

    public void setOrgMemColIndex(int orgMemColIndex) {
        this.orgMemColIndex = orgMemColIndex;
    }

    public FloatOrgRange getFloatOrgRange() {
        return floatOrgRange;
    }

    public void setFloatOrgRange(FloatOrgRange floatOrgRange) {
        this.floatOrgRange = floatOrgRange;
    }

    public FloatMemDisplayPattern getFloatMemDisplayPattern() {
        if(floatMemDisplayPattern == null){
            floatMemDisplayPattern = FloatMemDisplayPattern.NAME;
        }
        return floatMemDisplayPattern;
    }

    public void setFloatMemDisplayPattern(FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(String startPosition) {
        // A non-empty replaced value becomes the original start, so the original tracks one step
        // back. Built with B2 and then set to C3, the original is B2; set to D4 next, the original
        // becomes C3.
        String oldStartPos = this.startPosition;
        if (StringUtils.isNotEmpty(oldStartPos)) {
            setOriginalStartPosition(oldStartPos);
        }

        this.startPosition = startPosition;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        // Saves the old range as the original range and resets the original start to that range's
        // start point via RangeModel, so both originals describe the same earlier area. An empty
        // old range leaves both originals untouched.
        String oldAreaRange = this.areaRange;
        if (StringUtils.isNotEmpty(oldAreaRange)) {
            setOriginalAreaRange(oldAreaRange);
            RangeModel rangeModel = new RangeModel(oldAreaRange);
            setOriginalStartPosition(rangeModel.getStartPoint().toString());
        }
        this.areaRange = areaRange;
    }

    public boolean isSplit() {
        return isSplit;
    }

    public void setSplit(boolean isSplit) {
        this.isSplit = isSplit;
    }

    /**
     * 获取原起始点（选址处理前）
     *
     * @return
     */
    public String getOriginalStartPosition() {
        // Falls back to the current start when nothing was recorded and stores that value, so it
        // stays put until the next setter call.
        if (originalStartPosition == null) {
            originalStartPosition = startPosition;
        }

        return originalStartPosition;
    }

    /**
     * 设置原起始点（选址处理前）
     *
     * @param originalStartPosition
     */
    public void setOriginalStartPosition(String originalStartPosition) {
        this.originalStartPosition = originalStartPosition;
    }

    /**
     * 获取原区域（选址处理前）
     *
     * @return
     */
    public String getOriginalAreaRange() {
        // Same lazy fallback, here to the current range.
        if (originalAreaRange == null) {
            originalAreaRange = areaRange;
        }

        return originalAreaRange;
    }

    /**
     * 设置原区域（选址处理前）
     *
     * @param originalAreaRange
     */
    public void setOriginalAreaRange(String originalAreaRange) {
        this.originalAreaRange = originalAreaRange;
    }

    public ExtendInfo getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfos(ExtendInfo extendInfo) {
        this.extendInfo = extendInfo;
    }

    public SequenceInfo getSequenceInfo() {
        return sequenceInfo;
    }

    public void setSequenceInfo(SequenceInfo sequenceInfo) {
        this.sequenceInfo = sequenceInfo;
    }

    /**
     * True when oth begins beyond this area's end on x (index 0 of pos2XY) and the two y spans
     * overlap. Example: this at x 0..1, y 0..2 and oth at x 2..3, y 1..4 give 2 > 1 and max(0,1)=1
     * <= min(2,4)=2, so true. With oth at y 3..4 it is false, since max(0,3)=3 > min(2,4)=2.
     */
    public boolean isRightAtCurrPosition(PositionInfo oth) {
        int[] currStartPos = ExcelUtils.pos2XY(getAreaRange().split(":")[0]);
        int[] currEndPos = ExcelUtils.pos2XY(getAreaRange().split(":")[1]);
        int[] othStartPos = ExcelUtils.pos2XY(oth.getAreaRange().split(":")[0]);
        int[] othEndPos = ExcelUtils.pos2XY(oth.getAreaRange().split(":")[1]);
        return othStartPos[0] > currEndPos[0]
                && Math.max(currStartPos[1], othStartPos[1]) <= Math.min(currEndPos[1], othEndPos[1]);
    }

    /**
     * Mirror of isRightAtCurrPosition with the axes swapped: oth must begin past this area's end
     * on y (index 1) and overlap it on x.
     */
    public boolean isBottomAtCurrPosition(PositionInfo oth) {
        int[] currStartPos = ExcelUtils.pos2XY(getAreaRange().split(":")[0]);
        int[] currEndPos = ExcelUtils.pos2XY(getAreaRange().split(":")[1]);
        int[] othStartPos = ExcelUtils.pos2XY(oth.getAreaRange().split(":")[0]);
        int[] othEndPos = ExcelUtils.pos2XY(oth.getAreaRange().split(":")[1]);
        return othStartPos[1] > currEndPos[1]
                && Math.max(currStartPos[0], othStartPos[0]) <= Math.min(currEndPos[0], othEndPos[0]);
    }

    /**
     * True when this area starts past oth's end on either axis. Areas that overlap are bigger in
     * neither direction, which PositionComparator turns into 0. It can also be true both ways:
     * this at x 5..6, y 0..1 against oth at x 0..1, y 5..6 gives true each way, and the comparator
     * again returns 0.
     */
    public boolean isBiggerTo(PositionInfo oth) {
        int[] currStartPos = ExcelUtils.pos2XY(getAreaRange().split(":")[0]);
        int[] othEndPos = ExcelUtils.pos2XY(oth.getAreaRange().split(":")[1]);
        return currStartPos[0] > othEndPos[0] || currStartPos[1] > othEndPos[1];
    }

    /**
     * Compares the original range and start through their getters, so a side with no recorded
     * original is compared by its current values.
     */
    public boolean equalsByOriginal(PositionInfo other) {
        return new EqualsBuilder().append(getOriginalAreaRange(), other.getOriginalAreaRange())
                .append(getOriginalStartPosition(), other.getOriginalStartPosition()).isEquals();
    }

    public List<BasePointInfo> getBasePoints() {
        return basePoints;
    }

    /**
     * Replaces the list wholesale; isFloatPosition and the float-area methods read whatever list
     * is set here.
     */
    public void setBasePoints(List<BasePointInfo> list) {
        this.basePoints = list;
    }

    public List<CircularInfo> getCircularInfos() {
        return circularInfos;
    }

    /**
     * Appends to the live list; duplicates are kept.
     */
    public void addCircularInfo(CircularInfo circularInfo) {
        this.circularInfos.add(circularInfo);
    }

    public IDimension getVarDimension() {
        return varDimension;
    }

    public void setVarDimension(IDimension varDimension) {
        this.varDimension = varDimension;
    }

    public List<Integer> getOffsetIndex() {
        return offsetIndex;
    }

    public void setOffsetIndex(List<Integer> offsetIndex) {
        this.offsetIndex = offsetIndex;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only areaRange and startPosition and ignores the float settings, the base
        // points and every other field. Any argument that is not a PositionInfo, including null,
        // gives false.
        boolean isEquals = false;
        if (obj instanceof PositionInfo) {
            PositionInfo o = (PositionInfo) obj;
            isEquals = new EqualsBuilder()
                    .append(this.areaRange, o.getAreaRange())
                    .append(this.startPosition, o.getStartPosition())
                    .isEquals();

        }
        return isEquals;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    @Override
    public void adjustRange(AdjustRangeEvent event) {
        // Parses both corners into column and row indexes before anything changes, so the guard
        // below sees the range as it stood when the event arrived.
        String[] splitArr = areaRange.split(":");
        int startcol = ExcelUtils.pos2X(splitArr[0]);
        int startrow = ExcelUtils.pos2Y(splitArr[0]);
        int endcol = ExcelUtils.pos2X(splitArr[1]);
        int endrow = ExcelUtils.pos2Y(splitArr[1]);
        // 当前调整对象与当前position的数据出现不对称， 跳过，以防出现报表变成#。
        if (startrow > endrow || startcol > endcol || !getStartPosition().equals(splitArr[0])) {
            return;
        }

        // The start corner is moved with isEnd false and the end corner with true; both calls
        // receive the old end cell as the last argument. If any of the three steps returns "#",
        // the update stops after dealSpecialRange has collapsed the area.
        String startPos = doAdjustRange(event, splitArr[0], false, splitArr[1]);
        if (dealSpecialRange(startPos)) {
            return;
        }

        String endPos = doAdjustRange(event, splitArr[1], true, splitArr[1]);
        if (dealSpecialRange(endPos)) {
            return;
        }

        // The new range is written only after both corners succeed. startPosition is moved
        // afterwards, adjusted on its own from its old value.
        areaRange = startPos + ":" + endPos;
        startPosition = doAdjustRange(event, startPosition, false, splitArr[1]);

        if (dealSpecialRange(startPosition)) {
            return;
        }

        // Base points follow the same event only when the area itself came through.
        basePoints.forEach(bp -> bp.adjustRange(event));

        if (sequenceInfo != null) {
            this.sequenceInfo.adjustRange(event);
            // The sequence info receives the already-updated data area. It is dropped when its own
            // area came out inverted or when RangeModel.checkIsInArea holds against the new data
            // area.
            this.sequenceInfo.setDataArea(areaRange);
            RangeModel rangeModel = new RangeModel(this.sequenceInfo.getSeqArea());
            if (rangeModel.getX_start() > rangeModel.getX_end() || rangeModel.getY_start() > rangeModel.getY_end()
                    || rangeModel.checkIsInArea(new RangeModel(areaRange))) {
                this.sequenceInfo = null;
            }
        }
        // Clears the cached index form so getOrInitIndexRange rebuilds it from the new range.
        indexRange = null;
    }

    /**
     * Returns true when a step yielded "#", after collapsing the area to B1:A1 with start B1 and
     * clearing the cached index range; every caller then returns at once.
     */
    private boolean dealSpecialRange(String pos) {
        if ("#".equals(pos)) {
            // 处理移动时，PositionInfo中可能出现自身行列互换的情况
            this.areaRange = "B1:A1";
            this.startPosition = "B1:A1".split(":")[0];
            indexRange = null;
            return true;
        }
        return false;
    }

    /**
     * Serialization hook run after an instance is read. A stream without basePoints would leave
     * the field null, and isFloatPosition and the float-area methods dereference it, so an empty
     * list is restored here.
     */
    private Object readResolve() {
        if (this.basePoints == null) {
            this.basePoints = new ArrayList<>(3);
        }
        return this;
    }

    /**
     * 单元格的下标形式区域。
     */
    public static class IndexRange {
        /**
         * Row (Y) and column (X) bounds taken from RangeModel; the constructor takes the row
         * before the column in each pair.
         */
        int startY;
        int startX;
        int endY;
        int endX;

        public IndexRange(int startY, int startX, int endY, int endX) {
            this.startY = startY;
            this.startX = startX;
            this.endY = endY;
            this.endX = endX;
        }

        public int getStartY() {
            return startY;
        }

        public int getStartX() {
            return startX;
        }

        public int getEndY() {
            return endY;
        }

        public int getEndX() {
            return endX;
        }
    }

    /**
     * Not serialized, so it is null after deserialization and rebuilt on first use; adjustRange
     * and dealSpecialRange reset it to null.
     */
    private transient IndexRange indexRange;

    /**
     * 获取areaRange所对应的IndexRange对象。
     * @return
     */
    public IndexRange getOrInitIndexRange() {
        // Returns the cached object when present; otherwise builds it once from areaRange through
        // RangeModel and keeps it.
        if (indexRange != null) {
            return indexRange;
        }
        RangeModel rangeModel = new RangeModel(getAreaRange());

        int startRowIndex = rangeModel.getY_start();
        int startColIndex = rangeModel.getX_start();
        int endRowIndex = rangeModel.getY_end();
        int endColIndex = rangeModel.getX_end();

        indexRange = new IndexRange(startRowIndex, startColIndex, endRowIndex, endColIndex);
        return indexRange;
    }

    /**
     * 判断Cell是否在rangeModels里面
     *
     * @param rangeModels
     * @param cell
     * @return
     */
    public static boolean isInArea(List<RangeModel> rangeModels, Cell cell) {
        // Bounds are inclusive on both axes and the first matching range wins; an empty list gives
        // false.
        for (RangeModel rangeModel : rangeModels) {
            if (cell.getRow() >= rangeModel.getY_start() && cell.getRow() <= rangeModel.getY_end()) {
                if (cell.getCol() >= rangeModel.getX_start() && cell.getCol() <= rangeModel.getX_end()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据数据行列获取基准点
     *
     * @param cell
     * @return
     */
    public BasePointInfo getBasePoint(Cell cell) {
        // Returns the first base point, in list order, whose float data area contains the cell.
        // Returns null when no area does or when there are no base points.
        for (BasePointInfo basePointInfo : getBasePoints()) {
            RangeModel floatDataRange = getFloatdataArea(basePointInfo);
            if (cell.getRow() >= floatDataRange.getY_start() && cell.getRow() <= floatDataRange.getY_end()) {
                if (cell.getCol() >= floatDataRange.getX_start() && cell.getCol() <= floatDataRange.getX_end()) {
                    return basePointInfo;
                }
            }
        }
        return null;
    }

    /**
     * 基准点所对应区域数据区域
     *
     * @return
     */
    public List<RangeModel> getFloatDataArea() {
        // Builds a new list on each call, with one area per base point in the same order.
        List<RangeModel> floatDataRanges = new ArrayList<RangeModel>(16);
        for (BasePointInfo basePointInfo : getBasePoints()) {
            RangeModel floatDataRange = getFloatdataArea(basePointInfo);
            floatDataRanges.add(floatDataRange);
        }
        return floatDataRanges;
    }

    /**
     * A vertical base point takes its rows from its dynamic range and its columns from the whole
     * data area; a horizontal one takes columns from the dynamic range and rows from the data
     * area. Example: a vertical dynamic range A5:A8 with data area C3:F10 gives columns C through
     * F on rows 5 to 8.
     */
    public RangeModel getFloatdataArea(BasePointInfo basePointInfo) {
        RangeModel floatRange = new RangeModel(basePointInfo.getDynaRange());
        RangeModel datarange = new RangeModel(this.getAreaRange());
        RangeModel floatDataRange;
        if (!basePointInfo.isDirectHoriz()) {
            int startFloatRow = floatRange.getY_start();
            int endFloatRow = floatRange.getY_end();
            int startDataRangeCol = datarange.getX_start();
            int endDataRangeCol = datarange.getX_end();
            // RangeModel is built here as (start column, end column, start row, end row).
            floatDataRange = new RangeModel(startDataRangeCol, endDataRangeCol, startFloatRow, endFloatRow);
        } else {
            int startFloatCol = floatRange.getX_start();
            int endFloatCol = floatRange.getX_end();
            int startDataRangeRow = datarange.getY_start();
            int endDataRangeRow = datarange.getY_end();
            floatDataRange = new RangeModel(startFloatCol, endFloatCol, startDataRangeRow, endDataRangeRow);
        }
        return floatDataRange;
    }

    /**
     * 动表头浮动汇总
     */
    public static enum FloatSummaryWay {
        SUPPORT(1), // 汇总支持
        NONSUPPORT(2);// 非汇总支持


        /**
         * Numeric code of each constant, read through getIndex.
         */
        private int index;

        FloatSummaryWay(int idx) {
            index = idx;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * 动表头浮动范围
     */
    public static enum FloatOrgRange {
        LEAF(1), //仅叶子
        DIRECT(2);// 直属

        private int index;

        FloatOrgRange(int idx) {
            index = idx;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * 动表头浮动展示样式
     */
    public static enum FloatMemDisplayPattern {
        NAME(1),// 名称
        NAMEANDNUMBER(2),// 名称和编码
        NUMBER(3),// 编码
        SIMPLENAME(4),// 简短名称
        NUMANDSIMPLENAME(5), // 编码和简短名称
        NO(6); // 无

        private int index;

        FloatMemDisplayPattern(int idx) {
            index = idx;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Linear search over the constants by code; an unknown code throws KDBizException instead
         * of returning null.
         */
        public static FloatMemDisplayPattern getPattern(int idx) {
            for (FloatMemDisplayPattern pattern : values()) {
                if (idx == pattern.getIndex()) {
                    return pattern;
                }
            }
            throw new KDBizException("error report displayPattern: " + idx);
        }
    }

    public static enum FloatConfigSetting {
        TOTAL(1),
        PART(2);

        private int index;
        FloatConfigSetting(int idx) {
            index = idx;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Same lookup by code; an unknown code throws KDBizException.
         */
        public static FloatConfigSetting getPattern(int idx) {
            for (FloatConfigSetting pattern : values()) {
                if (idx == pattern.getIndex()) {
                    return pattern;
                }
            }
            throw new KDBizException("error report FloatConfigSetting: " + idx);
        }

    }

    public static enum MyCompanyAutoConvent {
        /**
         * NO carries code 0 and is the default returned by getMyCompanyAutoConvent.
         */
        NO(0),
        MCNONE(1),//我的公司:无自动折算
        ECUR(2);//我的公司:通过公司对象

        private int index;
        MyCompanyAutoConvent(int idx) {
            index = idx;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Same lookup by code; codes other than 0, 1 and 2 throw KDBizException.
         */
        public static MyCompanyAutoConvent getPattern(int idx) {
            for (MyCompanyAutoConvent pattern : values()) {
                if (idx == pattern.getIndex()) {
                    return pattern;
                }
            }
            throw new KDBizException("error report MyCompanyAutoConvEnum: " + idx);
        }
    }
}
