/*
 * Lists case run states SUCCESS, RECALL and UNEXECUTED under string types "1" to "3", each with a
 * localizable description. getCopyWayEnumBy resolves a stored type back to its constant.
 */
package kd.fi.bcm.common.enums.invest;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ChangeCaseStatusEnum {
    SUCCESS("1", new MultiLangEnumBridge("\u6210\u529f", "ChangeCaseStatusEnum_0", "fi-bcm-common")),
    RECALL("2", new MultiLangEnumBridge("\u64a4\u56de", "ChangeCaseStatusEnum_1", "fi-bcm-common")),
    UNEXECUTED("3", new MultiLangEnumBridge("\u672a\u6267\u884c", "ChangeCaseStatusEnum_2", "fi-bcm-common"));

    private String type;

    private MultiLangEnumBridge bridge;

    ChangeCaseStatusEnum(String type, MultiLangEnumBridge bridge) {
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
     * Never returns null: an unknown type throws KDBizException naming it. A null type throws
     * NullPointerException, because equals is called on the argument.
     */
    public static ChangeCaseStatusEnum getCopyWayEnumBy(String type) {
        for (ChangeCaseStatusEnum copyWay : ChangeCaseStatusEnum.values()) {
            if (type.equals(copyWay.type())) {
                return copyWay;
            }
        }
        throw new KDBizException("error case  status: " + type);
    }
}
