/*
 * One sort rule of an ExtendInfo: the column number to sort on, the sort type and a priority.
 * ExtendInfo.getSortInfos(true) orders rules by ascending priority, and removeColField drops the
 * rules whose sortField matches the removed column.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

public class SortInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sortField;
    private SortType sortType;
    /**
     * Stays 0 unless it is set, so rules without a priority all sort together and keep their
     * insertion order.
     */
    private int sortpriority = 0;

    public SortInfo(String sortField,SortType sortType){
        this.sortField = sortField;
        this.sortType = sortType;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    public int getSortpriority() {
        return sortpriority;
    }

    public void setSortpriority(int sortpriority) {
        this.sortpriority = sortpriority;
    }

    public static enum SortType {
        ASC(0), DESC(1), MEMB(2), NO(3);
        private int index;

        private SortType(int idx) {
            this.index = idx;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Any index that matches no constant, such as 7 or -1, gives NO and never null.
         */
        public static SortType getSortType(int index) {
            for (SortType value : values()) {
                if (value.getIndex() == index) {
                    return value;
                }
            }
            return NO;
        }

    }
}
