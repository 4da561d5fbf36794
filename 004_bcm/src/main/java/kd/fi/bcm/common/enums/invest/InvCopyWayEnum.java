/*
 * Lists the copy scopes NODE_ONLY, NODE_AND_SUB and ENTITY_AND_SUB under type codes "1" to "3",
 * each with a localizable description. getCopyWayEnumBy resolves a stored code to its scope.
 */
package kd.fi.bcm.common.enums.invest;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum InvCopyWayEnum {

    NODE_ONLY("1", new MultiLangEnumBridge("\u5f53\u524d\u5408\u5e76\u8282\u70b9", "InvCopyWayEnum_1", "fi-bcm-common")),
    NODE_AND_SUB("2", new MultiLangEnumBridge("\u5f53\u524d\u5408\u5e76\u8282\u70b9\u53ca\u6240\u6709\u4e0b\u7ea7", "InvCopyWayEnum_2", "fi-bcm-common")),
    ENTITY_AND_SUB("3", new MultiLangEnumBridge("entity\u53ca\u6240\u6709\u4e0b\u7ea7", "InvCopyWayEnum_3", "fi-bcm-common"));

    private String type;

    private MultiLangEnumBridge bridge;

    InvCopyWayEnum(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    public String type() {
        return this.type;
    }

    public String desc() {
        return bridge.loadKDString();
    }

    /**
     * Never returns null: an unknown code throws KDBizException naming it. A null code throws
     * NullPointerException, because equals is called on the argument.
     */
    public static InvCopyWayEnum getCopyWayEnumBy(String type) {
        for (InvCopyWayEnum copyWay : InvCopyWayEnum.values()) {
            if (type.equals(copyWay.type())) {
                return copyWay;
            }
        }
        throw new KDBizException("error copy way: " + type);
    }
}
