package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Pairs a dimension member with a range id; built either from a RangeEnum alone or from a member
 * plus an explicit range id.
 */
public class DynaMembScopeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private IDimMember member;
    private RangeEnum range;
    private int rangeId;

    public DynaMembScopeInfo(RangeEnum range){
        this.range = range;
    }
    private boolean isCustom = false;

    public DynaMembScopeInfo(IDimMember member, int rangeId){
        this.member = member;
        this.rangeId = rangeId;
    }
    public DynaMembScopeInfo(IDimMember member, int rangeId, boolean isCustom){
        this(member,rangeId);
        this.isCustom = isCustom;
    }

    public IDimMember getMember() {
        return member;
    }

    public int getRangeId() {
        // A zero rangeId is filled lazily from the enum the first time it is read; equality and
        // hashing read it through this getter.
        if(rangeId == 0 && range!=null){
            rangeId = range.getValue();
        }
        return rangeId;
    }

    public boolean isCustom() {
        return isCustom;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the rangeId through the getter, and leaves out isCustom, although
        // equals compares isCustom; objects that are equal still always hash alike.
        return new HashCodeBuilder().append(member).append(getRangeId()).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DynaMembScopeInfo)) {
            return false;
        }
        DynaMembScopeInfo oth = (DynaMembScopeInfo)obj;
        return new EqualsBuilder().append(member, oth.getMember()).append(getRangeId(), oth.getRangeId()).append(isCustom,oth.isCustom).isEquals();
    }
}
