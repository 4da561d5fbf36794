/*
 * Run states of a data collection record, each with a char index from '1' to '6' and a localized
 * label. getValue loads the label again for most states. The label captured at class
 * initialization is kept only as a fallback.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DataCollectRecordEnum {
    TOEXCUTE(getTOEXCUTE(), '1'),
    EXCUTING(getEXCUTING(), '2'),
    EXECUTED(getEXECUTED(), '3'),
    BREAK(getBREAK(), '4'),
    READY(getREADY(), '5'),
    WEAVING(getWEAVING(), '6');

    public final String value;
    public final char index;

    DataCollectRecordEnum(String value, char index) {
        this.value = value;
        this.index = index;
    }

    /**
     * BREAK ('4') has no case here, so it returns the "系统中断" text captured at class initialization
     * rather than loading it again like the other five states.
     */
    public String getValue() {
        switch (index) {
            case '1':
                return ResManager.loadKDString("未执行", "DataCollectRecordEnum_0", "fi-bcm-common", new Object[0]);
            case '2':
                return ResManager.loadKDString("执行中", "DataCollectRecordEnum_1", "fi-bcm-common", new Object[0]);
            case '3':
                return ResManager.loadKDString("已完成", "DataCollectRecordEnum_2", "fi-bcm-common", new Object[0]);
            case '5':
                return ResManager.loadKDString("准备执行", "DataCollectRecordEnum_4", "fi-bcm-common", new Object[0]);
            case '6':
                return ResManager.loadKDString("编制中", "DataCollectRecordEnum_6", "fi-bcm-common", new Object[0]);
        }
        return value;
    }

    /**
     * The char is widened to int, so this returns its character code, not the digit: READY's '5'
     * gives 53 and TOEXCUTE's '1' gives 49. Compare against char literals or subtract '0' to get
     * the digit.
     */
    public int getIndex() {
        return index;
    }


    private static String getTOEXCUTE() {
        return ResManager.loadKDString("未执行", "DataCollectRecordEnum_0", "fi-bcm-common", new Object[0]);
    }

    private static String getEXCUTING() {
        return ResManager.loadKDString("执行中", "DataCollectRecordEnum_1", "fi-bcm-common", new Object[0]);
    }

    private static String getEXECUTED() {
        return ResManager.loadKDString("已完成", "DataCollectRecordEnum_2", "fi-bcm-common", new Object[0]);
    }

    private static String getBREAK() {
        return ResManager.loadKDString("系统中断", "DataCollectRecordEnum_3", "fi-bcm-common", new Object[0]);
    }

    private static String getREADY() {
        return ResManager.loadKDString("准备执行", "DataCollectRecordEnum_4", "fi-bcm-common", new Object[0]);
    }


    private static String getWEAVING() {
        return ResManager.loadKDString("编制中", "DataCollectRecordEnum_6", "fi-bcm-common", new Object[0]);
    }
}
