/*
 * Carries sorting options for an extension query: a scheme id, a top-N field and count, a list of
 * SortInfo entries and a display pattern per member key. The getters for the list and the map
 * return new collections, so changing a returned one leaves this object unchanged. The setters
 * store the caller's instances as given.
 */
package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;

public class EDSortInfo {
    private long cslschemeId;
    private String topField;
    private int topCount;
    private Map<String, PositionInfo.FloatMemDisplayPattern> showType;

    public String getTopField() {
        return topField;
    }

    public void setTopField(String topField) {
        this.topField = topField;
    }

    public int getTopCount() {
        return topCount;
    }

    public void setTopCount(int topCount) {
        this.topCount = topCount;
    }

    /**
     * Starts empty with room for three entries; setSortInfos replaces it and getSortInfos returns
     * a shallow copy.
     */
    private List<SortInfo> sortInfos = new ArrayList<>(3);

    public List<SortInfo> getSortInfos() {
        return new ArrayList<>(sortInfos);
    }

    public void setSortInfos(List<SortInfo> sortInfos) {
        this.sortInfos = sortInfos;
    }

    public long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    public Map<String, PositionInfo.FloatMemDisplayPattern> getShowType() {
        // A null map is read as a fresh empty map, so callers never receive null.
        if (showType == null) {
            return new HashMap<>();
        } else {
            return new HashMap<>(showType);
        }
    }

    public void setShowType(Map<String, PositionInfo.FloatMemDisplayPattern> showType) {
        this.showType = showType;
    }

}
