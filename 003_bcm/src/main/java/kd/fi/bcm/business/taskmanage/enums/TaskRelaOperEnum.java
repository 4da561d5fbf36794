/*
 * Lists the business operations a task activity can be linked to. Each constant pairs a string
 * code with a localized name, the AbstractStatus subclass that handles its status, and a watchable
 * flag. Code lookups go through getEnumByCode, which throws on an unknown code instead of falling
 * back to NULL.
 */
package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.MergeStatus;
import kd.fi.bcm.business.taskmanage.status.ReportStatus;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum TaskRelaOperEnum {
    NULL("0", new MultiLangEnumBridge("无","TaskRelaOperEnum_0","fi-bcm-business"), AbstractStatus.class, false),
    MergeEcSubmit("1", new MultiLangEnumBridge("默认币提交、打回","TaskRelaOperEnum_1","fi-bcm-business"), MergeStatus.class, true),
    MergePcSubmit("2", new MultiLangEnumBridge("折算币提交、打回","TaskRelaOperEnum_2","fi-bcm-business"), MergeStatus.class, true),
    MergeArchive("3", new MultiLangEnumBridge("归档、反归档","TaskRelaOperEnum_3","fi-bcm-business"), MergeStatus.class, false),
    ReportSubmit("4", new MultiLangEnumBridge("报表上报、打回","TaskRelaOperEnum_4","fi-bcm-business"), ReportStatus.class, false);
    ;

    private String code;
    private MultiLangEnumBridge bridge;
    /**
     * The raw Class constructor argument is stored as Class<AbstractStatus>. NULL maps to
     * AbstractStatus itself, and the other constants map to MergeStatus or ReportStatus.
     */
    private Class<AbstractStatus> statusClass;
    /**
     * Set to true only for MergeEcSubmit and MergePcSubmit.
     */
    private boolean watchable;

    TaskRelaOperEnum(String code, MultiLangEnumBridge bridge, Class statusClass, boolean watchable) {
        this.code = code;
        this.bridge = bridge;
        this.statusClass = statusClass;
        this.watchable = watchable;
    }


    public String getCode() {
        return code;
    }

    /**
     * Changing the code changes the shared constant for every caller, and getEnumByCode then
     * matches against the new value.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public void setBridge(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Scans the constants linearly. A null or unknown code matches none of them and ends in
     * KDBizException.
     */
    public static TaskRelaOperEnum getEnumByCode(String code) {
        for (TaskRelaOperEnum e : values()) {
            if (e.getCode().equals(code)) {
                return e;
            }
        }
        throw new KDBizException("not found TaskRelaOperEnum code : " + code);
    }

    public Class<AbstractStatus> getStatusClass() {
        return statusClass;
    }

    public boolean isWatchable() {
        return watchable;
    }
}
