/*
 * Holds the three dimension domains that filter a report view: page, viewpoint and filter. It
 * swaps dimensions in and out of them when the user picks new members. changeFilterDim also pushes
 * the chosen member into floated dynamic row and column scopes of a SpreadManager. The lookup
 * helpers search the domains in a fixed order (page, then viewpoint, then filter where included)
 * and answer with the first matching dimension's first member number.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 维度视图，维度选择器视图操作
 *
 */
public class FilterView implements Serializable {

    private static final long serialVersionUID = 1L;


    /**
     * Set from the constructors and setters only; the lookups below treat it as possibly null in
     * some methods but not others.
     */
    private ViewPointDimDomain viewPointDomain;

    private PageDimDomain pageDomain;

    private FilterDimDomain filterDomain;

    private boolean isHasReactFixMember = false;


    public FilterView(ViewPointDimDomain viewPointDomain, PageDimDomain pageDomain) {
        this.viewPointDomain = viewPointDomain;
        this.pageDomain = pageDomain;
        // Starts with an empty filter domain, so filter changes can be applied right away.
        this.filterDomain = new FilterDimDomain();
    }

    public FilterView(ViewPointDimDomain viewPointDomain, PageDimDomain pageDomain,
                      FilterDimDomain filterDomain) {
        this.viewPointDomain = viewPointDomain;
        this.pageDomain = pageDomain;
        this.filterDomain = filterDomain;
    }

    /**
     * Returns false and changes nothing when the page domain already holds an equal dimension with
     * an equal member list. Otherwise it removes the old entry, which may be null when the
     * dimension is new, adds the new one, and returns true.
     */
    public boolean changePageDim(IDimension newVal) {

        IDimension old = pageDomain.getDimension(newVal);

        if (old != null && old.equals(newVal) && old.getMembers().equals(newVal.getMembers())) {
            return false;
        }

        this.pageDomain.removeDimension(old);
        this.pageDomain.addDimension(newVal);

        return true;
    }

    public boolean changeFilterDim(IDimension newVal, SpreadManager sm) {

        //如果有 动态行列X轴的维度联动，则这要去修改对应行列X轴的成员。
        if (sm != null && newVal.getMembers() != null && !newVal.getMembers().isEmpty()) {
            for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
                for (BasePointInfo baseInfo : posInfo.getBasePoints()) {
                    for (BasePointInnerLineInfo lineInfo : baseInfo.getBasePointInnerLineInfo()) {
                        // Only floated lines hold dynamic member scopes that follow the filter;
                        // fixed lines are skipped.
                        if (!lineInfo.isFloated()) {
                            continue;
                        }
                        // float axis
                        for (DynaMembScopeInfo scope : lineInfo.getDynaMembScopes()) {
                            // The dimension check does not depend on the scope, so every scope of
                            // a line on the changed dimension is visited.
                            if (newVal.getNumber().equals(lineInfo.getDimension().getNumber())) {
                                // A scope still holding the CURRENT system variable, matched by
                                // both number and id, is rewritten to the first new member. The
                                // CURRENT id and number are first kept in the temp fields.
                                if (scope.getMember().getNumber().equals(SystemVarsEnum.CURRENT.getNumber())
                                        && String.valueOf(scope.getMember().getId()).equals(SystemVarsEnum.CURRENT.getId())) {
                                    // 有缓存查询ID的，此处缓存的不用设置。
                                    if (newVal.getMembers().get(0).getId() != -1L) {
                                        ((DimMember) scope.getMember()).setTemp_id(scope.getMember().getId());
                                        ((DimMember) scope.getMember()).setTemp_number(scope.getMember().getNumber());
                                        scope.getMember().setId(newVal.getMembers().get(0).getId());
                                        scope.getMember().setNumber(newVal.getMembers().get(0).getNumber());
                                        ((DimMember) scope.getMember()).setPar_SonNum(newVal.getMembers().get(0).getPar_SonNum());
                                    }
                                } else {
                                    // A scope rewritten earlier keeps CURRENT in its temp fields,
                                    // so later filter changes still reach it. Example: a CURRENT
                                    // scope set to member X (id 5) now has number X. A later
                                    // change to Y (id 7) fails the first test, passes this one,
                                    // and becomes Y.
                                    DimMember member = (DimMember) scope.getMember();
                                    if (member.getTemp_number() != null
                                            && member.getTemp_number().equals(SystemVarsEnum.CURRENT.getNumber())
                                            && String.valueOf(member.getTemp_id()).equals(SystemVarsEnum.CURRENT.getId())) {
                                        scope.getMember().setId(newVal.getMembers().get(0).getId());
                                        scope.getMember().setNumber(newVal.getMembers().get(0).getNumber());
                                        member.setPar_SonNum(newVal.getMembers().get(0).getPar_SonNum());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // After the scopes are updated, the filter domain is changed with the same no-op test and
        // replace steps as changePageDim.
        IDimension old = filterDomain.getDimension(newVal);
        if (old != null && old.equals(newVal) && old.getMembers().equals(newVal.getMembers())) {
            return false;
        }

        this.filterDomain.removeDimension(old);
        this.filterDomain.addDimension(newVal);

        return true;
    }


    /**
     * True when the page domain or the viewpoint domain holds a dimension with this number. A null
     * domain is skipped, and the filter domain is not consulted.
     */
    public boolean isDimInCommonFilter(String dimNum) {

        boolean isCommonFilterInPV = false;

        PageDimDomain pageDomain = getPageDomain();
        ViewPointDimDomain viewPointDomain = getViewPointDomain();
        if (pageDomain != null) {
            for (IDimension dimension : pageDomain.getDimensions()) {
                if (dimNum.equals(dimension.getNumber())) {
                    isCommonFilterInPV = true;
                    break;
                }
            }
        }
        if (!isCommonFilterInPV && viewPointDomain != null) {
            for (IDimension dimension : viewPointDomain.getDimensions()) {
                if (dimNum.equals(dimension.getNumber())) {
                    isCommonFilterInPV = true;
                    break;
                }
            }
        }
        return isCommonFilterInPV;
    }

    /**
     * Searches page, then viewpoint, then filter. The first matching dimension that has members
     * gives its first member's number. A match with no members lets the search continue, and no
     * match at all gives an empty string.
     */
    public String getDimMember(String dimNum) {
        PageDimDomain pageDomain = getPageDomain();
        ViewPointDimDomain viewPointDomain = getViewPointDomain();
        FilterDimDomain filterDimDomain = getFilterDomain();


        if (pageDomain != null) {
            for (IDimension dimension : pageDomain.getDimensions()) {
                if (dimNum.equals(dimension.getNumber())) {
                    if (dimension.getMembers().size() > 0) {
                        return dimension.getMembers().get(0).getNumber();
                    }
                }
            }
        }
        if (viewPointDomain != null) {
            for (IDimension dimension : viewPointDomain.getDimensions()) {
                if (dimNum.equals(dimension.getNumber())) {
                    if (dimension.getMembers().size() > 0) {
                        return dimension.getMembers().get(0).getNumber();
                    }
                }
            }
        }
        if (filterDimDomain != null) {
            for (IDimension dimension : filterDimDomain.getDimensions()) {
                if (dimNum.equals(dimension.getNumber())) {
                    if (dimension.getMembers().size() > 0) {
                        return dimension.getMembers().get(0).getNumber();
                    }
                }
            }
        }
        return "";
    }

    public ViewPointDimDomain getViewPointDomain() {
        return viewPointDomain;
    }

    /**
     * Same answer as isDimInCommonFilter, but both domains must be non-null and every dimension is
     * checked without an early exit.
     */
    public boolean isInCommonFilter(String dimNum) {
        boolean isInFilter = false;
        for (IDimension dimension : this.getPageDomain().getDimensions()) {
            if (dimension.getNumber().equals(dimNum)) {
                isInFilter = true;
            }
        }
        for (IDimension dimension : this.getViewPointDomain().getDimensions()) {
            if (dimension.getNumber().equals(dimNum)) {
                isInFilter = true;
            }
        }
        return isInFilter;
    }


    /**
     * Looks only at the filter domain, which must be non-null.
     */
    public boolean isInFliterDomain(String dimNum) {
        boolean isInFilter = false;
        for (IDimension dimension : this.getFilterDomain().getDimensions()) {
            if (dimension.getNumber().equals(dimNum)) {
                isInFilter = true;
            }
        }
        return isInFilter;
    }


    /**
     * Page domain first, then viewpoint. Unlike getDimMember, a matching dimension must have at
     * least one member, since get(0) is called without a check.
     */
    public String getCommonFilterNum(String dimNum) {
        for (IDimension dimension : this.getPageDomain().getDimensions()) {
            if (dimension.getNumber().equals(dimNum)) {
                return dimension.getMembers().get(0).getNumber();
            }
        }
        for (IDimension dimension : this.getViewPointDomain().getDimensions()) {
            if (dimension.getNumber().equals(dimNum)) {
                return dimension.getMembers().get(0).getNumber();
            }
        }
        return "";
    }


    public FilterDimDomain getFilterDomain() {
        return filterDomain;
    }

    public void setFilterDomain(FilterDimDomain filterDomain) {
        this.filterDomain = filterDomain;
    }

    public void setViewPointDomain(ViewPointDimDomain viewPointDomain) {
        this.viewPointDomain = viewPointDomain;
    }

    public PageDimDomain getPageDomain() {
        return pageDomain;
    }

    public void setPageDomain(PageDimDomain pageDomain) {
        this.pageDomain = pageDomain;
    }

    public boolean isHasReactFixMember() {
        return isHasReactFixMember;
    }

    public void setHasReactFixMember(boolean hasReactFixMember) {
        this.isHasReactFixMember = hasReactFixMember;
    }


}
