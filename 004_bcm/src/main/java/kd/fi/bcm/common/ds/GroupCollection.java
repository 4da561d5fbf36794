/*
 * Splits a copy of a collection into consecutive chunks of at most `length` elements and passes
 * each chunk, in order, to a consumer. The chunk count is fixed in the constructor. With
 * removeAfterUsed set, each chunk is cleared from the copy after use, so the loop reads the same
 * position again.
 */
package kd.fi.bcm.common.ds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public class GroupCollection<E> {

    private List<E> fullList;

    private int length;

    private int size;

    private boolean removeAfterUsed;

    public void setRemoveAfterUsed(boolean removeAfterUsed) {
        this.removeAfterUsed = removeAfterUsed;
    }

    public GroupCollection(Collection<E> fullList, int length) {
        this.fullList = new ArrayList<>(fullList);
        this.length = length;
        // Rounds up: for 10 items and length 3 this gives 4 chunks, the last holding one item. A
        // length of 0 throws ArithmeticException.
        size = fullList.size() % length == 0 ? fullList.size() / length : (fullList.size() / length) + 1;
    }

    public int size() {
        return this.size;
    }

    public void iterator(Consumer<List<E>> consumer) {
        for (int i = 0; i < size(); i++) {
            int min = i * length;
            int max = (i + 1) * length;
            if (i == this.size - 1) {
                max = fullList.size();
            }
            List<E> list = fullList.subList(min, max);
            consumer.accept(list);
            if (removeAfterUsed) {
                list.clear();
                // The clear shifts the remaining items down, so the index stays put and one fewer
                // chunk remains.
                i = i - 1;
                this.size = this.size - 1;
            }
        }
    }
}
