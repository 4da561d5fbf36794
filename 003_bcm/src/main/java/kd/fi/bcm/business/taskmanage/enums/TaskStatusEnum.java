/*
 * Defines the three task progress states. Each has a string code, a localized name and a display
 * color. getEnumByCode resolves codes and throws on unknown ones, while getStatusColor resolves by
 * display name and falls back to a default color.
 */
package kd.fi.bcm.business.taskmanage.enums;

import java.util.Objects;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum TaskStatusEnum {

    READY("0", new MultiLangEnumBridge("未开始", "TaskStatusEnum_0", "fi-bcm-business"), "#45DAD1"),
    PROCESSING("1", new MultiLangEnumBridge("进行中", "TaskStatusEnum_1", "fi-bcm-business"), "#40A9FF"),
    FINISH("2", new MultiLangEnumBridge("已完成", "TaskStatusEnum_2", "fi-bcm-business"), "#73D13D");

    private String code;
    private MultiLangEnumBridge bridge;
    /**
     * Color string returned by getStatusColor when the localized name matches.
     */
    private String color;

    TaskStatusEnum(String code, MultiLangEnumBridge bridge, String color) {
        this.code = code;
        this.bridge = bridge;
        this.color = color;
    }

    public String getCode() {
        return code;
    }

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
     * Unlike the record enums, this lookup has no default. Null or an unknown code throws
     * KDBizException.
     */
    public static TaskStatusEnum getEnumByCode(String code) {
        for (TaskStatusEnum e : values()) {
            if (e.getCode().equals(code)) {
                return e;
            }
        }
        throw new KDBizException("not found TaskStatusEnum code : " + code);
    }


    /**
     * Compares against getName, the localized name, so statusName must be in the current request
     * language. Passing a code such as "1" matches no entry and yields the fallback color.
     */
    public static String getStatusColor(String statusName) {
        String color = "";
        for (TaskStatusEnum e : values()) {
            if (Objects.equals(statusName, e.getName())) {
                color = e.color;
                break;
            }
        }
        // Reached when no name matched, including when statusName is null.
        if (StringUtils.isEmpty(color)) {
            color = "#6682F5";
        }
        return color;
    }
}
