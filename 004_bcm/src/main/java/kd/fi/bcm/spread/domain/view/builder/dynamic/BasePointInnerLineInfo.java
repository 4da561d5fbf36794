/*
 * Describes one dimension line inside a dynamic template's base point. It holds the dimension,
 * whether the line floats, its offset from the base point's top-left, its dynamic member scopes,
 * an optional appended member with its position, and flags marking sequence and hidden lines. It
 * keeps a reference to its owning BasePointInfo and reads the direction and range from it rather
 * than storing them.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 描述: 动态模板基准点的内部行信息.
 */
public class BasePointInnerLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    // 维度
    private IDimension dimension;
    // 是否浮动
    private boolean isFloated = false;
    // 相对于维度基准点左顶点的相对偏移位置
    private int offset = -1;
    //记录动态条件定义的范围
    private List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>(0);

    // 是否为追加维度
    private IDimMember memberAddOf;
    // 追加维度的添加位置
    private MembAddPositionEnum addPositionEnum;
    // 基准点
    private BasePointInfo basePointInfo;

    // 是否为序时簿维度
    private boolean isSeq = false;
    // 是否为隐藏序时簿维度
    private boolean ishide = false;

    // 序时簿基准点是否继承至其他序时簿基准点.
    private String numberfrom;

    /**
     * The offset stays at -1 and the scopes stay empty until their setters are called.
     */
    public BasePointInnerLineInfo(BasePointInfo basePointInfo, IDimension dimension, boolean isFloated) {
        this.basePointInfo = basePointInfo;
        this.dimension = dimension;
        this.isFloated = isFloated;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    public boolean isFloated() {
        return isFloated;
    }

    public void setFloated(boolean isFloated) {
        this.isFloated = isFloated;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return this.dynaMembScopes;
    }

    public void setDynaMembScopes(List<DynaMembScopeInfo> dynaMembScopes) {
        this.dynaMembScopes = dynaMembScopes;
    }

    public IDimMember getMemberAddOf() {
        return memberAddOf;
    }

    public void setMemberAddOf(IDimMember memberAddOf) {
        this.memberAddOf = memberAddOf;
    }

    public MembAddPositionEnum getAddPositionEnum() {
        return addPositionEnum;
    }

    public void setAddPositionEnum(MembAddPositionEnum addPositionEnum) {
        this.addPositionEnum = addPositionEnum;
    }

    public int getDirect() {
        // Always answers from the owning base point, so changing that object's direction is seen
        // here at once.
        return basePointInfo.getDirect();
    }

    /**
     * <p> 创建浮动项位置属性
     */
    public String explainFloatPosition() {

        if (this.isFloated) {
            // Uses offset as an index into the axis labels that ExcelUtils derives from the base
            // point's range. With the default offset of -1, this index throws.
            String[] serial = ExcelUtils.calColAxisSerial(this.basePointInfo.getDynaRange());
            return serial[this.offset];
        }

        // Lines that do not float have no position and give an empty string.
        return "";
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hb = new HashCodeBuilder();
        // Uses the same five fields as equals. The owning base point, the sequence and hidden
        // flags, numberfrom and the scopes are left out, so lines differing only in those are
        // equal.
        hb.append(this.dimension)
                .append(this.isFloated)
                .append(this.offset)
                .append(this.addPositionEnum)
                .append(this.memberAddOf);

        return hb.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof BasePointInnerLineInfo)) {
            return false;
        }

        BasePointInnerLineInfo oth = (BasePointInnerLineInfo) obj;

        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(this.dimension, oth.dimension)
                .append(this.isFloated, oth.isFloated())
                .append(this.offset, oth.offset)
                .append(this.addPositionEnum, oth.addPositionEnum)
                .append(this.memberAddOf, oth.memberAddOf);

        return equalsBuilder.isEquals();
    }

    public boolean isSeq() {
        return isSeq;
    }

    public void setSeq(boolean seq) {
        this.isSeq = seq;
    }

    public String getNumberfrom() {
        return numberfrom;
    }

    public void setNumberfrom(String numberfrom) {
        this.numberfrom = numberfrom;
    }

    public void setIshide(boolean ishide) {
        this.ishide = ishide;
    }

    public boolean isIshide() {
        return ishide;
    }

    /**
     * Each scope adds its member's dimension number, member number, range id and custom flag with
     * no separators. For example, dimension "D", member "M", range id 3 and not custom give
     * "DM3false". With no scopes, only the line's dimension number is returned.
     */
    public String toScopeString() {
        if (!this.dynaMembScopes.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            dynaMembScopes.forEach(scinfo -> {
                sb.append(scinfo.getMember().getDimension().getNumber()).append(scinfo.getMember().getNumber())
                        .append(scinfo.getRangeId()).append(scinfo.isCustom());
            });
            return sb.toString();
        }
        return this.getDimension().getNumber();
    }
}
