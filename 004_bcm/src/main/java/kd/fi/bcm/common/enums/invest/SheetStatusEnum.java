/*
 * Describes the states of an investment sheet, each with a status code, a multilingual label and a
 * lower-case text number, and offers lookups by code or by number that throw on unknown input.
 */
package kd.fi.bcm.common.enums.invest;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum SheetStatusEnum {

    /**
     * Declaration order differs from code order: BACK carries "1" although declared last, so rely
     * on status() rather than ordinal().
     */
    AUTO("0", new MultiLangEnumBridge("自动","SheetStatusEnum_0","fi-bcm-common"), "auto"),
    STORAGE("2", new MultiLangEnumBridge("保存","SheetStatusEnum_1","fi-bcm-common"), "storage"),
    HAND("3", new MultiLangEnumBridge("手工","SheetStatusEnum_2","fi-bcm-common"), "hand"),
    BACK("1", new MultiLangEnumBridge("被打回","SheetStatusEnum_3","fi-bcm-common"), "back");
    private String status;
    private String text;
    private String number;
    private MultiLangEnumBridge bridge;
    SheetStatusEnum(String status, MultiLangEnumBridge bridge, String number) {
        this.status = status;
        this.bridge = bridge;
        this.number = number;
    }

    public String status() {
        return status;
    }

    public String text() {
        return bridge.loadKDString();
    }

    public String number() {
        return number;
    }

    /**
     * Matches the status code, e.g. "3" gives HAND; the argument must be non-null, and an unknown
     * code raises KDBizException.
     */
    public static SheetStatusEnum getStatusEnumBy(String s) {
        for (SheetStatusEnum status : SheetStatusEnum.values()) {
            if (s.equals(status.status())) {
                return status;
            }
        }
        throw new KDBizException("error draft status: " + s);
    }

    public static SheetStatusEnum getStatusEnumByNumber(String s) {
        for (SheetStatusEnum status : SheetStatusEnum.values()) {
            if (s.equals(status.number())) {
                return status;
            }
        }
        throw new KDBizException("error draft status: " + s);
    }
}
