/*
 * Collects three ordered string lists (measures, ordering entries and grouping entries), appended
 * one at a time through the add methods, and joins them into one string in toString.
 */
package kd.fi.bcm.business.disclosure.model;

import java.util.ArrayList;
import java.util.List;

public class DataSetResult {

    private List<String> orderList = new ArrayList<>();
    private List<String> groupList = new ArrayList<>();
    private List<String> measureList = new ArrayList<>();

    public DataSetResult() {
    }

    public final void addGroupList(String groupStr) {
        groupList.add(groupStr);
    }

    public final void addOrderList(String orderStr) {
        orderList.add(orderStr);
    }

    public final void addMeasureList(String measureStr) {
        measureList.add(measureStr);
    }

    public List<String> getOrderList() {
        return orderList;
    }

    public List<String> getGroupList() {
        return groupList;
    }

    public List<String> getMeasureList() {
        return measureList;
    }

    @Override
    public String toString() {
        // Concatenates measures, then order, then group entries, each followed by a colon; e.g.
        // measure "m", order "o" and no groups give "m:o:", and an empty result gives "".
        StringBuilder sb = new StringBuilder();

        for (String str : measureList) {
            sb.append(str).append(":");
        }

        for (String str : orderList) {
            sb.append(str).append(":");
        }

        for (String str : groupList) {
            sb.append(str).append(":");
        }

        return sb.toString();
    }
}
