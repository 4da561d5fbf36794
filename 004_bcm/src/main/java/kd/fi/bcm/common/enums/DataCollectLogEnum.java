/*
 * Log entry levels for data collection, each with a char index '0' or '1' and a label. getValue
 * loads the label again on each call by switching on the index; both constants have a case, so the
 * stored value is only a fallback.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DataCollectLogEnum {
    ERROR(getError(), '0'),
    TIP(getTip(), '1');


    public final String value;
    public final char index;

    DataCollectLogEnum(String value, char index) {
        this.value = value;
        this.index = index;
    }

    /**
     * Switches on the char itself, so '0' and '1' here must match the indexes given in the
     * constant list.
     */
    public String getValue() {
        switch (index) {
            case '0':
                return ResManager.loadKDString("错误", "DataCollectLogEnum_1", "fi-bcm-common", new Object[0]);
            case '1':
                return ResManager.loadKDString("提示", "DataCollectLogEnum_2", "fi-bcm-common", new Object[0]);
        }
        return value;
    }


    private static String getError() {
        return ResManager.loadKDString("错误", "DataCollectLogEnum_1", "fi-bcm-common", new Object[0]);
    }

    private static String getTip() {
        return ResManager.loadKDString("提示", "DataCollectLogEnum_2", "fi-bcm-common", new Object[0]);
    }
}
