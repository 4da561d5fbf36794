/*
 * A cursor that steps forward and back through an ordered list of matched node ids and remembers
 * the id it was on before each step. The cursor starts at -1, so the first next() returns the item
 * at index 0.
 */
package kd.fi.bcm.business.tree.virtualload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.MessageConstant;

public class SearchCursor implements Serializable {
    private static final long serialVersionUID = 1L;
    private int cursor = -1;

    private String prevNodeId = "";

    private List<String> searchList = new ArrayList<>();

    public void addSearchItem(String node) {
        this.searchList.add(node);
    }

    public boolean hasNextSearchRecord() {
        // For example, with 3 items and the cursor at 2, 2 > 2 is false, so there is no next item.
        return !searchList.isEmpty() && searchList.size() - 1 > cursor;
    }

    public boolean hasPrevSearchRecord() {
        // A cursor at 0 or at -1 has no previous item, so prev() throws there.
        return cursor > 0;
    }

    public String next() {
        if (this.hasNextSearchRecord()) {
            recordCurrentNode();
            return searchList.get(++cursor);
        }
        throw new KDBizException(MessageConstant.getSELECT_LAST());
    }

    public String prev() {
        if (hasPrevSearchRecord()) {
            recordCurrentNode();
            return searchList.get(--cursor);
        }
        throw new KDBizException(MessageConstant.getSELECT_FIRST());
    }


    /**
     * Runs before the cursor moves, so prevNodeId keeps the id shown before the step. Nothing is
     * recorded before the first next().
     */
    private void recordCurrentNode() {
        if (cursor >= 0) {
            prevNodeId = searchList.get(cursor);
        }
    }

    public String getPrevNodeId() {
        return prevNodeId;
    }

    /**
     * prevNodeId is not cleared here.
     */
    public void reset() {
        this.cursor = -1;
        this.searchList.clear();
    }
}
