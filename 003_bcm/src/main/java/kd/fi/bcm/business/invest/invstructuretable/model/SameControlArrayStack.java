/*
 * Pairs same-control newly-added record ids with disposal record ids: an unmatched id waits in the
 * queue of its own kind until one of the other kind arrives, and each match goes onto a stack that
 * callers drain with isEmpty() and pop().
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.ArrayDeque;
import java.util.Stack;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

public class SameControlArrayStack {
    /**
     * 新增同控记录ID的队列
     */
    private final ArrayDeque<Long> newlyAddQueue = new ArrayDeque<>(2);
    /**
     * 处置同控记录的ID的队列
     */
    private final ArrayDeque<Long> disposalQueue = new ArrayDeque<>(2);

    /**
     * 匹配对
     * p1：处置同控记录ID
     * p2：新增同控记录ID
     */
    private final Stack<Pair<Long, Long>> sameControlPairStack = new Stack<>();

    /**
     * 压入同控记录ID
     *
     * @param recordId     记录ID
     * @param bizType      业务操作类型
     * @param isCurPeriod  是否是当前期间的记录
     * @return 是否压入了栈
     */
    public boolean push(Long recordId, String bizType, boolean isCurPeriod) {
        boolean isNewlyAdd = OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue().equals(bizType);
        // Records outside the current period are accepted only as disposals, and only while a
        // newly-added id is waiting. Example: N1 (current) waits, D1 (earlier) pairs as (D1, N1),
        // and D2 (earlier) is refused because nothing waits.
        if (!isCurPeriod && (isNewlyAdd || this.isCompleted())) {
            return false;
        }
        // ArrayDeque push and pop both work at the head, so an arriving id pairs with the most
        // recently queued one of the other kind; any bizType other than newly-added counts as a
        // disposal.
        if (isNewlyAdd) {
            if (disposalQueue.isEmpty()) {
                newlyAddQueue.push(recordId);
            } else {
                sameControlPairStack.push(Pair.onePair(disposalQueue.pop(), recordId));
            }
        } else {
            if (newlyAddQueue.isEmpty()) {
                disposalQueue.push(recordId);
            } else {
                sameControlPairStack.push(Pair.onePair(recordId, newlyAddQueue.pop()));
            }
        }
        return true;
    }

    /**
     * Throws EmptyStackException when no pair is left, so check isEmpty() first; pairs come out in
     * reverse order of matching.
     */
    public Pair<Long, Long> pop() {
        return sameControlPairStack.pop();
    }

    public boolean isEmpty() {
        return sameControlPairStack.isEmpty();
    }

    /**
     * 是否已完结
     */
    public boolean isCompleted() {
        return newlyAddQueue.isEmpty();
    }

}
