/*
 * Source member item that adds a level, float and text flags, an ordering seq, a custom property
 * id, a priority and a follow-value flag. Items of one dimension can be merged into a set sorted
 * by seq, letting the first item stand for all of them.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.SortedSet;
import java.util.TreeSet;

public class MappedSourceItem extends MappedMembItem implements Comparable<MappedSourceItem> {

    private static final long serialVersionUID = 1L;

    private int scope;// 级次：0，1，2 三级

    private boolean isFloatDim = false;// 是否来自浮动维度

    private boolean isFloatTxt = false;// 是否来自文本维度多值映射

    private int seq = 0;

    // 自定义属性条件的id,也就是通过这个来确定属性内容
    private long propId;

    // 自定义优先级
    private int priority;

    // 合并同一维度的多个源项后才有
    private SortedSet<MappedSourceItem> scopeItems;

    // 是否取的是跟随值
    private boolean isFollowValueFlag = false;

    public MappedSourceItem(Object id, String number, MappedDimItem dim, int seq, int scope, boolean isFloatDim,
                            boolean isFloatText) {
        super(id, number, dim);
        this.scope = scope;
        this.isFloatDim = isFloatDim;
        this.seq = seq;
        this.isFloatTxt = isFloatText;
    }

    public int getScope() {
        return scope;
    }

    public boolean isFloatDim() {
        return isFloatDim;
    }

    public void setFollowValueFlag(boolean isFollow) {
        this.isFollowValueFlag = isFollow;
    }

    public boolean isFollowValue() {
        return isFollowValueFlag;
    }

    /**
     * The set is made on the first merge and seeded with this item, so it then holds this item and
     * each merged one ordered by seq; an item whose seq equals one already present counts as a
     * duplicate and is not added.
     */
    public void mergeSourceItem(MappedSourceItem item) {
        if (scopeItems == null) {
            scopeItems = new TreeSet<MappedSourceItem>();
            scopeItems.add(this);
        }
        scopeItems.add(item);
    }

    /**
     * Returns null until mergeSourceItem has been called.
     */
    public SortedSet<MappedSourceItem> getScopeSourceItems() {
        return scopeItems;
    }

    /**
     * Orders by ascending seq.
     */
    @Override
    public int compareTo(MappedSourceItem o) {
        return this.seq - o.seq;
    }

    public boolean isFloatTxt() {
        return isFloatTxt;
    }

    public Object getPropId() {
        return propId;
    }

    public void setPropId(long propId) {
        this.propId = propId;
    }

    // 是不是自定义映射
    public boolean isCustom() {
        // A propId of 0, the default, means not custom.
        return propId != 0;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }


}
