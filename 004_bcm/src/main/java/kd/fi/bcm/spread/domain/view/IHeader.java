/*
 * Treats the head list as sparse and indexed by position, where null marks an empty slot. get can
 * grow the list and create objects on demand; iteration skips the gaps, and insert and remove
 * shift later entries.
 */
package kd.fi.bcm.spread.domain.view;

import java.util.List;
import java.util.function.Consumer;

import kd.fi.bcm.spread.model.HeadObject;

public interface IHeader {
    /**
     * 获得所有的column
     *
     * @return
     */
    List<HeadObject> getObjects();


    /**
     * 根据下标获取column
     *
     * @param index
     * @param isCreated
     * @return
     */
    default HeadObject get(int index, boolean isCreated) {
        // Example: with size 2, get(4, true) gives addnum 2, so the loop adds three nulls to reach
        // size 5; slot 4 is then filled with a new HeadObject.
        if (this.getObjects().size() < index + 1) {
            if (isCreated) {
                int addnum = index - this.getObjects().size();
                for (int i = 0; i <= addnum; i++) {
                    this.getObjects().add(null);
                }
            } else {
                return null;
            }
        }
        HeadObject obj = this.getObjects().get(index);
        if (obj == null) {
            if (isCreated) {
                obj = new HeadObject();
                this.getObjects().set(index, obj);
            } else {
                return null;
            }

        }
        return obj;
    }

    default void iteratorObjects(Consumer<HeadObject> consumer) {
        int index = 0;
        for (HeadObject head : this.getObjects()) {
            if (head != null) {
                // Each object's index is set to its current list position before the consumer sees
                // it, so indexes stay right after inserts and removes; null slots still advance
                // the count.
                head.setIndex(index);
                consumer.accept(head);
            }
            index++;
        }
    }


    /**
     * 将headObject在移动到后面，自己为空，类似复制
     *
     * @param i 需要移动的初始下标
     */
    default void insertHead(int i) {
        // Grows the list to reach i first, filling slot i, so the inserted null shifts that object
        // right; [A,B] with i = 1 becomes [A,null,B].
        this.get(i, true);
        this.getObjects().add(i, null);
    }

    /**
     * 删除选中的headObject后面的移动到前面
     *
     * @param i
     * @return
     */
    default HeadObject remove(int i) {
        // Later entries shift one place left; the returned object may be null for an empty slot.
        return this.getObjects().remove(i);
    }
}
