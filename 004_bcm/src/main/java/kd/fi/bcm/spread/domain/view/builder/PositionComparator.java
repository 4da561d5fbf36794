package kd.fi.bcm.spread.domain.view.builder;

import java.util.Comparator;

/**
 * PositionInfo比较器
 */
public class PositionComparator implements Comparator<PositionInfo> {
    // true: 倒序
    private boolean isDesc = true;

    public PositionComparator(boolean isDesc) {
        this.isDesc = isDesc;
    }

    /**
     * The result depends on whether p1 is bigger than p2 and p2 is bigger than p1; equal
     * positions compare as 0. In descending mode the bigger
     * position sorts first; in ascending mode it sorts last.
     */
    @Override
    public int compare(PositionInfo p1, PositionInfo p2) {
        boolean isBigger = p1.isBiggerTo(p2);
        if (isBigger == p2.isBiggerTo(p1)) {
            return 0;
        }
        return isDesc ? (isBigger ? -1 : 1) : (isBigger ? 1 : -1);
    }

}
