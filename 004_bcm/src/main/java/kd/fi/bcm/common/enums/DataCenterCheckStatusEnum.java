/*
 * Check states for the data center, each a localized label plus a string index from "0" to "3".
 * The labels are loaded once, when the enum class is initialized, and are never loaded again, so
 * getValue returns that first text. The fields are public final and can be read directly as well
 * as through the getters.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Class: DataCenterCheckStatusEnum
 * @Description: 数据中心校验状态
 */
public enum DataCenterCheckStatusEnum {

    STATELESS(getStateless(), "0"),
    SUCCESS(getSuccess(), "1"),
    FAIL(getFail(), "2"),
    NO_STATUS(getNoStatus(), "3");

    /**
     * Set by the static helpers below during constant construction, so it holds the text for the
     * language in effect at that time.
     */
    public final String value;
    public final String index;

    DataCenterCheckStatusEnum(String value, String index) {
        this.value = value;
        this.index = index;
    }

    public String getValue() {
        return value;
    }

    public String getIndex() {
        return index;
    }

    private static String getStateless() {
        return ResManager.loadKDString("未验证", "DataCenterCheckStatusEnum_0", "fi-bcm-common", new Object[0]);
    }

    private static String getSuccess() {
        return ResManager.loadKDString("验证成功", "DataCenterCheckStatusEnum_1", "fi-bcm-common", new Object[0]);
    }

    private static String getFail() {
        return ResManager.loadKDString("验证失败", "DataCenterCheckStatusEnum_2", "fi-bcm-common", new Object[0]);
    }

    private static String getNoStatus() {
        return ResManager.loadKDString("无状态", "DataCenterCheckStatusEnum_3", "fi-bcm-common", new Object[0]);
    }
}
