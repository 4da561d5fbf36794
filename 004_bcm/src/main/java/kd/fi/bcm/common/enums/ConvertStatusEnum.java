/*
 * Translation status with int index 0 to 2 and a label bridge. getConvertPathTypeByIndex scans
 * values() for an equal index and returns that ConvertStatusEnum. A miss, such as 3, throws
 * KDBizException naming the index.
 */
package kd.fi.bcm.common.enums;

import kd.bos.exception.KDBizException;

public enum ConvertStatusEnum {

    UNCONVERTED(new MultiLangEnumBridge("未折算","ConvertStatusEnum_0","fi-bcm-common"), 0),
    FINISH(new MultiLangEnumBridge("已折算","ConvertStatusEnum_1","fi-bcm-common"), 1),
    UPDATED(new MultiLangEnumBridge("需重新折算","ConvertStatusEnum_2","fi-bcm-common"), 2);

    private MultiLangEnumBridge bridge;
    /**
     * Private, so code outside the enum reads it only through getIndex.
     */
    private int index;

    ConvertStatusEnum(MultiLangEnumBridge bridge, int index) {
        this.bridge = bridge;
        this.index = index;
    }

    public static ConvertStatusEnum getConvertPathTypeByIndex(int index) {
        for (ConvertStatusEnum e : values()) {
            if (e.getIndex() == index) return e;
        }
        throw new KDBizException("get convert status error : " + index);
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public int getIndex() {
        return index;
    }
}
