/*
 * Adds settings for an extension model query to the fidm state: model and group pairs, field
 * arrays, a multi-row pair, dimension short numbers, a top count, a sort direction, and ordered
 * group-by and order-by lists. Group-by and order-by keep the order of first insertion and drop
 * repeated names, and their getters return new arrays.
 */
package kd.fi.bcm.business.formula.model;

import java.util.LinkedList;
import java.util.List;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * 扩展fidm系列公式
 **/
public abstract class FidmExtCommonFormula extends FidmCommonFormula {

    private Tuple<Long, String, String> model = null;

    private Pair<Long, String> extModel;
    private Pair<String, String> extGroup;
    private String[] extfields;
    private Pair<String[], String[]> multiRow;

    private String[] allDimShortNumber;

    /**
     * top and asc are plain ints that default to 0, so an asc that was never set reads as the
     * ascending case.
     */
    private int top;
    private int asc; // 0  默认升序asc 1降序有desc排序

    /**
     * Both lists keep the order fields were first added, so adding "x","y","x" gives [x, y].
     */
    private List<String> orderby = new LinkedList<>();
    private List<String> groupby = new LinkedList<>();

    public Pair<Long, String> getExtModel() {
        return extModel;
    }

    public void setExtModel(Pair<Long, String> extModel) {
        this.extModel = extModel;
    }

    public Pair<String, String> getExtGroup() {
        return extGroup;
    }

    public void setExtGroup(Pair<String, String> extGroup) {
        this.extGroup = extGroup;
    }

    public String[] getExtfields() {
        return extfields;
    }

    public void setExtfields(String[] extfields) {
        this.extfields = extfields;
    }

    public Pair<String[], String[]> getMultiRow() {
        return multiRow;
    }

    public void setMultiRow(Pair<String[], String[]> multiRow) {
        this.multiRow = multiRow;
    }

    public String[] getAllDimShortNumber() {
        return allDimShortNumber;
    }

    public void setAllDimShortNumber(String[] allDimShortNumber) {
        this.allDimShortNumber = allDimShortNumber;
    }


    public Tuple<Long, String, String> getModel() {
        return model;
    }

    public void setModel(Tuple<Long, String, String> model) {
        this.model = model;
    }

    public String[] getGroupby() {
        // Returns a copy as an array; within this class the list grows only through addGroupby.
        return groupby.toArray(new String[0]);
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getAsc() {
        return asc;
    }

    public void setAsc(int asc) {
        this.asc = asc;
    }

    public void addOrderby(String... fields) {
        for (String f : fields) {
            if (!orderby.contains(f))
                orderby.add(f);
        }
    }

    public void addGroupby(String... fields) {
        for (String f : fields) {
            if (!groupby.contains(f))
                groupby.add(f);
        }
    }

    public String[] getOrderby() {
        return orderby.toArray(new String[0]);
    }
}
