/*
 * Defines report preparation states, each with a one-letter status code from A to F, a label
 * loaded on each text() call and a lowercase number key. Two lookups resolve a state by code or by
 * number and throw KDBizException when nothing matches.
 */
package kd.fi.bcm.common.enums;

import kd.bos.exception.KDBizException;

/**
 * 报表编制状态
 */
public enum ReportStatusEnum {

    UNWEAVE("A", new MultiLangEnumBridge("未编制", "ReportStatusEnum_0", "fi-bcm-common"), "unweave"),
    WEAVING("B", new MultiLangEnumBridge("编制中", "ReportStatusEnum_1", "fi-bcm-common"), "weaving"),
    COMPLETE("C", new MultiLangEnumBridge("编制完成", "ReportStatusEnum_2", "fi-bcm-common"), "complete"),
    COMMIT("D", new MultiLangEnumBridge("已上报", "ReportStatusEnum_5", "fi-bcm-common"), "commit"),
    BACK("E", new MultiLangEnumBridge("被打回", "ReportStatusEnum_4", "fi-bcm-common"), "back"),
    BACKAPPLY("F", new MultiLangEnumBridge("申请打回", "ReportStatusEnum_6", "fi-bcm-common"), "backapply");


    private String status;
    private String text;
    private String number;
    private MultiLangEnumBridge bridge;

    ReportStatusEnum(String status, MultiLangEnumBridge bridge, String number) {
        this.status = status;
        this.bridge = bridge;
        this.number = number;
    }

    public String status() {
        return this.status;
    }

    public String text() {
        return this.bridge.loadKDString();
    }

    public String number() {return this.number; }


    public static ReportStatusEnum getStatusEnumBy(String s) {
        for (ReportStatusEnum status : ReportStatusEnum.values()) {
            // The argument is the receiver of equals, so a null code throws NullPointerException
            // before any KDBizException. Matching is case-sensitive, so "a" does not find UNWEAVE.
            if (s.equals(status.status())) {
                return status;
            }
        }
        throw new KDBizException("error report status: " + s);
    }

    public static ReportStatusEnum getStatusEnumByNumber(String s) {
        for (ReportStatusEnum status : ReportStatusEnum.values()) {
            // Same rules apply to the number key: "commit" gives COMMIT, and "Commit" throws.
            if (s.equals(status.number())) {
                return status;
            }
        }
        throw new KDBizException("error report status: " + s);
    }
}
