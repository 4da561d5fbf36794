/*
 * Permission kinds as signed numbers: a positive value grants an action, and its negation denies
 * the same action. Each pair shares one checkbox key. The static helpers convert between
 * permission numbers, checkbox keys and data types (1 dimension, 2 member, 3 report, as numbered
 * by DataPermDataTypeEnum). getPermBoxKyesByDataType builds on getPermTypeListByDataType, and
 * getPermNumByBoxKey reads the keys it produces back into numbers.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 数据权限类型枚举
 **/
public enum DataPermTypeEnum {
    /**
     * The positive numbers 1, 3, 5, 7, 11, 13 and 17 are distinct, and each NO* constant holds the
     * negation of its partner.
     */
    NEW(1, new MultiLangEnumBridge("新增", "DataPermTypeEnum_0", "fi-bcm-common"), "dimadd_box"),     // 可新增
    NoNEW(-1, new MultiLangEnumBridge("不可新增", "DataPermTypeEnum_1", "fi-bcm-common"), "dimadd_box"),     // 不可新增
    EDIT(3, new MultiLangEnumBridge("修改", "DataPermTypeEnum_2", "fi-bcm-common"), "dimedit_box"),    // 可修改
    NOEDIT(-3, new MultiLangEnumBridge("不可修改", "DataPermTypeEnum_3", "fi-bcm-common"), "dimedit_box"),    // 不可修改
    DELETE (5, new MultiLangEnumBridge("删除", "DataPermTypeEnum_4", "fi-bcm-common"), "dimdel_box"),   // 可删除
    NODELETE (-5, new MultiLangEnumBridge("不可删除", "DataPermTypeEnum_5", "fi-bcm-common"), "dimdel_box"),   // 不可删除
    MANAGER(7, new MultiLangEnumBridge("管理", "DataPermTypeEnum_6", "fi-bcm-common"), "manager_box"),    // 管理权限
    NOMANAGER (-7, new MultiLangEnumBridge("不可管理", "DataPermTypeEnum_7", "fi-bcm-common"), "manager_box"),    // 不可管理权限
    WRITE (13, new MultiLangEnumBridge("写入", "DataPermTypeEnum_8", "fi-bcm-common"), "membwrite_box"),   // 写入权限
    NOWRITE (-13, new MultiLangEnumBridge("不可写入", "DataPermTypeEnum_9", "fi-bcm-common"), "membwrite_box"),   // 不可写入
    READ(11, new MultiLangEnumBridge("读取", "DataPermTypeEnum_10", "fi-bcm-common"), "membread_box"),    // 读取权限
    NOREAD(-11, new MultiLangEnumBridge("不可读取", "DataPermTypeEnum_11", "fi-bcm-common"), "membread_box"),    // 不可读取
    VIEW(17, new MultiLangEnumBridge("可查看", "DataPermTypeEnum_12", "fi-bcm-common"), "dataread_box"),    // 可查看权限
    NOVIEW(-17, new MultiLangEnumBridge("不可查看", "DataPermTypeEnum_13", "fi-bcm-common"), "dataread_box");    // 不可查看权限

    public final int permNum;
    /**
     * The checkbox key is shared by each grant/deny pair, e.g. EDIT and NOEDIT both use
     * "dimedit_box".
     */
    public final String permBoxKye;
    private MultiLangEnumBridge bridge;

    DataPermTypeEnum(int permNum, MultiLangEnumBridge bridge, String permBoxKey) {
        this.bridge = bridge;
        this.permNum = permNum;
        this.permBoxKye = permBoxKey;
    }

    /**
     * Only the seven positive numbers are mapped. Any negative or unlisted number returns null,
     * e.g. -3 gives null, not NOEDIT, so callers must check for null.
     */
    public static DataPermTypeEnum getPermTypeEnumByPermNum(int permNum) {
        DataPermTypeEnum result = null;
        switch (permNum) {
            case 1:
                result = NEW;
                break;
            case 3:
                result = EDIT;
                break;
            case 5:
                result = DELETE;
                break;
            case 7:
                result = MANAGER;
                break;
            case 11:
                result = READ;
                break;
            case 13:
                result = WRITE;
                break;
            case 17:
                result = VIEW;
                break;
        }
        return result;
    }

    /**
     * A Java switch on a null String throws NullPointerException. An unlisted key returns 0.
     * MANAGER's own "manager_box" is not a case; only the prefixed "dimmanager_box" and
     * "datamanager_box" produced by getPermBoxKyesByDataType map to 7, so "manager_box" gives 0.
     */
    public static int getPermNumByBoxKey(String boxKey) {
        int permNum = 0;
        switch (boxKey) {
            case "dimadd_box":
                permNum = NEW.permNum;
                break;
            case "dimedit_box":
                permNum = EDIT.permNum;
                break;
            case "dimdel_box":
                permNum = DELETE.permNum;
                break;
            case "membread_box":
                permNum = READ.permNum;
                break;
            case "membwrite_box":
                permNum = WRITE.permNum;
                break;
            case "dimmanager_box":
            case "datamanager_box":
                permNum = MANAGER.permNum;
                break;
            case "dataread_box":
                permNum = VIEW.permNum;
                break;
        }
        return permNum;
    }

    /**
     * isManager takes priority over dataType and yields only MANAGER. Otherwise 1 gives NEW, EDIT,
     * DELETE; 2 gives READ, WRITE; 3 gives VIEW. Any other dataType gives an empty list. A new
     * list is built on each call.
     */
    public static List<DataPermTypeEnum> getPermTypeListByDataType(int dataType, boolean isManager) {
        List<DataPermTypeEnum> types = new ArrayList<>();
        if (isManager) {
            types.add(DataPermTypeEnum.MANAGER);  // 管理权限
        } else {
            switch (dataType) {
                case 1:   // 维度
                    types.add(DataPermTypeEnum.NEW);
                    types.add(DataPermTypeEnum.EDIT);
                    types.add(DataPermTypeEnum.DELETE);
                    break;
                case 2:   // 成员
                    types.add(DataPermTypeEnum.READ);
                    types.add(DataPermTypeEnum.WRITE);
                    break;
                case 3:   // 报表
                    types.add(DataPermTypeEnum.VIEW);
                    break;
                default:
                    break;
            }
        }
        return types;
    }

    /**
     * Maps each permission type from getPermTypeListByDataType to its checkbox key, keeping the
     * same order. With no manager flag, dataType 2 gives ["membread_box", "membwrite_box"].
     */
    public static List<String> getPermBoxKyesByDataType(int dataType, boolean isManager) {
        List<String> boxKeys = new ArrayList<>();
        List<DataPermTypeEnum> types = getPermTypeListByDataType(dataType, isManager);
        types.forEach(type -> boxKeys.add(type.permBoxKye));

        // MANAGER only appears when isManager is true, and then as the only element, so set(0)
        // replaces it. dataType 1 gives ["dimmanager_box"]; 2, 3 or any other value gives
        // ["datamanager_box"].
        if (boxKeys.contains(MANAGER.permBoxKye)) {
            if (dataType == DataPermDataTypeEnum.DIMENSION.dataTypeNum) {
                boxKeys.set(0, "dim" + MANAGER.permBoxKye);
            } else {
                boxKeys.set(0, "data" + MANAGER.permBoxKye);
            }
        }

        return boxKeys;
    }

    /**
     * Returns the data type a positive permission belongs to. MANAGER and every negative constant
     * fall to default and give 0. A null argument throws NullPointerException from the enum
     * switch.
     */
    public static int getDataTypeByPermEnum(DataPermTypeEnum permTypeEnum) {
        int dataType = 0;
        switch (permTypeEnum) {
            case NEW:
            case EDIT:
            case DELETE:
                dataType = DataPermDataTypeEnum.DIMENSION.dataTypeNum;
                break;
            case WRITE:
            case READ:
                dataType = DataPermDataTypeEnum.MEMBER.dataTypeNum;
                break;
            case VIEW:
                dataType = DataPermDataTypeEnum.REPORT.dataTypeNum;
                break;
            default:
                break;
        }
        return dataType;
    }

}
