/*
 * Defines two visibility scopes, owner only and everyone, each with a fixed name, a string index
 * of "0" or "1", and a bridge that supplies its localized label.
 */
package kd.fi.bcm.common.enums;

/*
 * 可见范围
 */
public enum ApplyScopeEnum {
    SELF("SELF", "0", new MultiLangEnumBridge("仅本人可见","ApplyScopeEnum_0","fi-bcm-common")),
    ALL("ALL", "1",new MultiLangEnumBridge("所有人可见","ApplyScopeEnum_1","fi-bcm-common"));

    public final String name;

    public final String index;

    private MultiLangEnumBridge bridge;

    private ApplyScopeEnum(String name,String index,MultiLangEnumBridge bridge) {
        this.name = name;
        this.index = index;
        this.bridge = bridge;
    }

    public String getName() {
        return this.name;
    }

    public String getIndex() {
        return this.index;
    }

    /**
     * Loads the label through the bridge on each call instead of storing the resolved text.
     */
    public String getText() {
        return this.bridge.loadKDString();
    }
}
