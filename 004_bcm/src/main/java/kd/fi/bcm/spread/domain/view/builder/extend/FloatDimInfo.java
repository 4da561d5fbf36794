/*
 * Describes one floating dimension of an ExtendInfo: the dimension, its dynamic member scopes, an
 * optional fixed member and how its members are shown. ExtendInfo finds these by dimension number
 * when it returns scopes or display patterns, and when it removes a column. A set member makes the
 * dimension a fixed one, which ExtendInfo.getColsWithoutUnflooatMember leaves out.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class FloatDimInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private IDimension dimension;

    /**
     * Starts empty and not null, so getDynaMembScopes works before any scopes are set. The setter
     * stores the list passed in, while the getter hands out a copy.
     */
    private List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>(0);
    private IDimMember member;

    private PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern;

    public FloatDimInfo(IDimension dimension, PositionInfo.FloatMemDisplayPattern fp){
        this.dimension = dimension;
        this.floatMemDisplayPattern = fp;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return new ArrayList<>(dynaMembScopes);
    }

    public void setDynaMembScopes(List<DynaMembScopeInfo> dynaMembScopes) {
        this.dynaMembScopes = dynaMembScopes;
    }


    public PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    public void setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public IDimMember getMember() {
        return member;
    }

    public void setMember(IDimMember member) {
        this.member = member;
    }

    /**
     * Only whether member is null matters here. Setting a member makes the dimension fixed, and
     * setting null makes it float again.
     */
    public boolean isFixMember() {
        return member != null;
    }
}
