/*
 * Walks every combination of indices over several dimensions of given sizes, like an odometer,
 * writing the current combination into the caller's elem array in place. next() returns the
 * combination's ordinal number, and the caller reads the indices from elem. For sizes [2,3],
 * successive calls leave elem as (0,0),(0,1),(0,2),(1,0),(1,1),(1,2) and return 0 to 5.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.Collection;
import java.util.Iterator;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class AnalyticsSolutionTool implements Iterator<Integer> {
    private int[] lengthArray;
    private int[] elem;
    private int count = 1;
    private int curNumber = -1;

    public AnalyticsSolutionTool(Collection<IDNumberTreeNode>[] data, int[] elem) {
        if (data.length == 0) {
        	
            throw new RuntimeException("");
        }
        if (elem.length != data.length) {
        	
            throw new RuntimeException("");
        }

        long countLong = 1L;
        lengthArray = new int[data.length];
        for (int i = 0; i < lengthArray.length; i++) {
        	
            lengthArray[i] = data[i].size();
            countLong = countLong * lengthArray[i];
        }
        // A product of 0 means some collection is empty; the upper bound keeps the total within
        // int range.
        if (countLong <= 0L || countLong >= 2147483647L) {
        	
            throw new RuntimeException("");
        }
        count = (int) countLong;
        this.elem = elem;
        for (int i = 0; i < elem.length - 1; i++) {
            elem[i] = 0;
        }
        // Starting the last index at -1 makes the first next() yield all zeros.
        elem[elem.length - 1] = -1;
    }

    /**
     * Takes the sizes directly and, unlike the other constructor, checks only for an empty array.
     */
    public AnalyticsSolutionTool(int[] data, int[] elem) {
        if (data.length == 0) {
        	
            throw new RuntimeException("");
        }
        lengthArray = new int[data.length];
        for (int i = 0; i < lengthArray.length; i++) {
        	
            lengthArray[i] = data[i];
            count = count * lengthArray[i];
        }
        this.elem = elem;
        for (int i = 0; i < elem.length - 1; i++) {
            elem[i] = 0;
        }
        elem[elem.length - 1] = -1;
    }

    @Override
    public boolean hasNext() {
        return curNumber < count - 1;
    }

    @Override
    public Integer next() {
        // Increments the rightmost index and carries leftward while an index reaches its dimension
        // size.
        for (int i = elem.length - 1; i >= 0; i--) {
            elem[i]++;
            if (elem[i] == lengthArray[i]) {
                elem[i] = 0;
            } else {
                break;
            }
        }
        curNumber++;
        return curNumber;
    }
}
