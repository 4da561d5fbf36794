/*
 * Enumerates where investment data comes from, each constant holding a code string "1" to "4" and
 * a multilingual label, with valueof mapping a stored code back to its constant.
 */
package kd.fi.bcm.common.enums.invest;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum InvDataFromEnum {
    FromHoldCompany("1", new MultiLangEnumBridge("来源投资公司", "InvDataFromEnum_0", "fi-bcm-common")),
    FromInvesteeCompany("2", new MultiLangEnumBridge("来源被投资公司", "InvDataFromEnum_1", "fi-bcm-common")),
    FromNone("3", new MultiLangEnumBridge("不区分", "InvDataFromEnum_2", "fi-bcm-common")),
    FromBalance("4", new MultiLangEnumBridge("差额", "InvDataFromEnum_3", "fi-bcm-common"));


    private String dataFrom;
    private MultiLangEnumBridge bridge;

    InvDataFromEnum(String dataFrom, MultiLangEnumBridge bridge) {
        this.dataFrom = dataFrom;
        this.bridge = bridge;
    }

    public String getDataFrom() {
        return dataFrom;
    }

    public String getDesc() {
        return bridge.loadKDString();
    }


    /**
     * Linear scan over the four constants; dataFrom must be non-null because equals is called on
     * it, and an unknown code such as "9" raises KDBizException instead of returning null.
     */
    public static InvDataFromEnum valueof(String dataFrom) {
        for (InvDataFromEnum d : InvDataFromEnum.values()) {
            if (dataFrom.equals(d.dataFrom)) {
                return d;
            }
        }
        throw new KDBizException("not support data source type:" + dataFrom);
    }
}
