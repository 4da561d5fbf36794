/*
 * Journal scene types keyed by codes "1" to "4", with localized names and lookups from name to key
 * and from key to constant.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

//场景编码，1-常规，2-按期延续，3-冲销类，4-按年延续
public enum JournalTypeEnum {
//    常规，按期延续，冲销类，按年延续
    NORMAL("1", "常规"),
    PERIOD("2", "按期延续"),
    CHARGE_AGAINST("3", "冲销类"),
    YEAR("4", "按年延续");

    private String key;

    private String value;

    JournalTypeEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Compares against the localized name from getValue, so the argument must be the name in the
     * current language. Returns null if nothing matches.
     */
    public static String getIndexByName(String name) {
        for (JournalTypeEnum journalTypeEnum : JournalTypeEnum.values()) {
            if (journalTypeEnum.getValue().equals(name)) {
                return journalTypeEnum.getKey();
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    /**
     * Resolves the name through ResManager by key, so the stored value is returned only for a key
     * outside the four cases.
     */
    public String getValue() {
        switch (key) {
            case "1":
                return ResManager.loadKDString("常规","JournalTypeEnum_0", "fi-bcm-common", new Object[0]);
            case "2":
                return ResManager.loadKDString("按期延续","JournalTypeEnum_1", "fi-bcm-common", new Object[0]);
            case "3":
                return ResManager.loadKDString("冲销类","JournalTypeEnum_2", "fi-bcm-common", new Object[0]);
            case "4":
                return ResManager.loadKDString("按年延续","JournalTypeEnum_3", "fi-bcm-common", new Object[0]);
            default:
                return value;
        }
    }

    /**
     * Scans in declaration order; a null or unknown key yields null.
     */
    public static JournalTypeEnum getEumByKey(String key){
        JournalTypeEnum[] values =JournalTypeEnum.values();
        for (int i = 0; i < values.length; i++) {
            if(values[i].getKey().equals(key)){
                return values[i];
            }
        }
        return null;
    }

}
