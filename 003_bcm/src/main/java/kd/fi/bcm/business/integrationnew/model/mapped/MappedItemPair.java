/*
 * Immutable pairing of one source member item with the target member item it maps to; each side is
 * stored exactly as given, null included.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;

public class MappedItemPair implements Serializable {

    private static final long serialVersionUID = 1L;
    // 源维度的item
    private MappedSourceItem srcItem;

    // 目标维的item
    private MappedTargetItem targItem;

    public MappedItemPair(MappedSourceItem srcItem, MappedTargetItem targItem) {
        this.srcItem = srcItem;
        this.targItem = targItem;
    }

    public MappedSourceItem getSourceMappedItem() {
        return srcItem;
    }

    public MappedTargetItem getTargetMappedItem() {
        return targItem;
    }

}
