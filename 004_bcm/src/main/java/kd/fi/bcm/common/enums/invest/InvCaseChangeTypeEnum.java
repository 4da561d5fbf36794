/*
 * Names the change types an investment case handles. The first four take their index and label
 * bridge from OrgBizChangeTypeEnum constants, so their codes follow that enum. The last two define
 * their own indexes, "21" and "22", and their own labels.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

public enum InvCaseChangeTypeEnum {

    /**
     * These values are read when this enum is initialised, so any change to the
     * OrgBizChangeTypeEnum values also changes these indexes.
     */
    NOTCONTROLNEW(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue(), OrgBizChangeTypeEnum.mergerNewlyAdded.getBridge()),

    CONTROLNEW(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue(), OrgBizChangeTypeEnum.sameControlNewlyAdded.getBridge()),

    CONTROLDEAL(OrgBizChangeTypeEnum.sameControlDisposal.getValue(), OrgBizChangeTypeEnum.sameControlDisposal.getBridge()),

    NOTCONTROLDEAL(OrgBizChangeTypeEnum.liquidationDisposal.getValue(), OrgBizChangeTypeEnum.liquidationDisposal.getBridge()),

    DEALPARENT("21", new MultiLangEnumBridge("\u540c\u63a7\u5904\u7f6e\u7684\u5171\u540c\u7236\u7ea7", "InvCaseChangeTypeEnum_0", "fi-bcm-common")),

    NEWPARENT("22", new MultiLangEnumBridge("\u540c\u63a7\u65b0\u589e\u7684\u5171\u540c\u7236\u7ea7", "InvCaseChangeTypeEnum_1", "fi-bcm-common"));


    private String index;

    private MultiLangEnumBridge bridge;


    InvCaseChangeTypeEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getIndex() {
        return this.index;
    }

    public String getText() {
        return this.bridge.loadKDString();
    }

}
