/*
 * Maps storage types to one-character index strings from "0" to "5" with localized names.
 * stringToStorageType parses a stored value, getStorageTypeEnumByIndex matches an index exactly,
 * isShare tests for SHARE, and getRealStorageEnumIndexs gives the indexes of STORAGE and UNSHARE.
 */
package kd.fi.bcm.common.enums;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

public enum StorageTypeEnum {
    //默认
    DEFAULT("","0"),
    //标签
    LABEL(getLABELStr(),"1"),
    //存储
    STORAGE(getSTORAGEStr(),"2"),
    //共享
    SHARE(getSHAREStr(),"3"),
    //不共享
    UNSHARE(getUNSHAREStr(),"4"),
    //动态计算
    DYNAMIC(getDYNAMICStr(),"5");

    public final String name;
    public final String index;

    StorageTypeEnum(String name, String index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Loads the localized name again for indexes "1" to "5"; only DEFAULT, index "0", falls
     * through to the stored name field.
     */
    public String getName() {
        switch (this.index){
            case "1":
                return getLABELStr();
            case "2":
                return getSTORAGEStr();
            case "3":
                return getSHAREStr();
            case "4":
                return getUNSHAREStr();
            case "5":
                return getDYNAMICStr();
        }

        return name;
    }

    public String getOIndex() {
        return index;
    }

    /**
     * Null or empty input returns DEFAULT. Any value longer than one character, or a single
     * character other than "1" to "5", raises RuntimeException. So "0" throws here, although
     * getStorageTypeEnumByIndex("0") returns DEFAULT.
     */
    public static StorageTypeEnum stringToStorageType(String value) {
        if (value == null || value.length() == 0) {
            return DEFAULT;
        }
        if (value.length() > 1) {
            throw new RuntimeException(String.format(ResManager.loadKDString("错误的数据存储类型 : %s", "StorageTypeEnum_4", "fi-bcm-common"),value));
        }
        switch (value.charAt(0)) {
            case '1':
                return LABEL;
            case '2':
                return STORAGE;
            case '3':
                return SHARE;
            case '4':
                return UNSHARE;
            case '5':
                return DYNAMIC;
            default:
                throw new RuntimeException(String.format(ResManager.loadKDString("错误的数据存储类型 : %s", "StorageTypeEnum_4", "fi-bcm-common"),value));
        }
    }

    /**
     * Parses through stringToStorageType, so an invalid string throws rather than returning false;
     * null or empty input gives DEFAULT and therefore false.
     */
    public static boolean isShare(String storageType) {
       return isShare(stringToStorageType(storageType));
    }

    public static boolean isShare(StorageTypeEnum storageType) {
        return StorageTypeEnum.SHARE == storageType;
    }

    /**
     * Matches the index string exactly, so "0" returns DEFAULT; a null or unknown index matches
     * nothing and raises RuntimeException.
     */
    public static StorageTypeEnum getStorageTypeEnumByIndex(String index) {
        for(StorageTypeEnum storageTypeEnum : StorageTypeEnum.values()) {
            if (storageTypeEnum.getOIndex().equals(index)) {
                return storageTypeEnum;
            }
        }
        throw new RuntimeException(String.format(ResManager.loadKDString("错误的数据存储类型 : %s", "StorageTypeEnum_4", "fi-bcm-common"), index));
    }

    public static String getLABELStr() {
        return ResManager.loadKDString("标签", "StorageTypeEnum_0", "fi-bcm-common");
    }
    public static String getSTORAGEStr() {
        return ResManager.loadKDString("存储", "StorageTypeEnum_1", "fi-bcm-common");
    }
    public static String getSHAREStr() {
        return ResManager.loadKDString("共享", "StorageTypeEnum_2", "fi-bcm-common");
    }
    public static String getUNSHAREStr() {
        return ResManager.loadKDString("不共享", "StorageTypeEnum_3", "fi-bcm-common");
    }
    public static String getDYNAMICStr() {
        return ResManager.loadKDString("动态计算", "StorageTypeEnum_5", "fi-bcm-common");
    }

    /**
     * Enum constants are initialized before later static fields, so STORAGE and UNSHARE already
     * exist when this set is built. Every call returns this same mutable set, so a change made by
     * one caller is seen by all later callers.
     */
    private static final Set<String> REAL_STORAGE_ENUM_INDEXS = Sets.newHashSet(STORAGE.getOIndex(), UNSHARE.getOIndex());
    public static Set<String> getRealStorageEnumIndexs() {
        return REAL_STORAGE_ENUM_INDEXS;
    }
}
