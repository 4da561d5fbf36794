/*
 * Defines the cell data types, each carrying a multilingual display name and a numeric string
 * index that the constructor parses once into an int code. Both lookups compare by that int code
 * and differ only in how they treat bad input: one falls back to TXT, the other throws.
 * getDataTypePerSetDims separately asks the database which of four fixed dimensions exist for a
 * model.
 */
package kd.fi.bcm.common.enums;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据类型
 * 
 */
public enum DataTypeEnum {
    DEFAULT(new MultiLangEnumBridge("默认", "DataTypeEnum_0", "fi-bcm-common"), "0"),
    CURRENCY(new MultiLangEnumBridge("货币", "DataTypeEnum_1", "fi-bcm-common"), "1"),
    UNCURRENCY(new MultiLangEnumBridge("数值", "DataTypeEnum_2", "fi-bcm-common"), "2"),
    TXT(new MultiLangEnumBridge("文本", "DataTypeEnum_3", "fi-bcm-common"), "3"),
    DATETP(new MultiLangEnumBridge("日期", "DataTypeEnum_4", "fi-bcm-common"), "4"),
    PROPORTION(new MultiLangEnumBridge("比例", "DataTypeEnum_5", "fi-bcm-common"), "5"),
    ENUMTP(new MultiLangEnumBridge("枚举", "DataTypeEnum_6", "fi-bcm-common"), "6");

    public final String index;
    /**
     * Parsed from index in the constructor, so lookups match by number rather than by text: "05"
     * and "5" both resolve to PROPORTION.
     */
    private int code;
    private MultiLangEnumBridge bridge;

    DataTypeEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
        this.code = Integer.parseInt(index);
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public final String getOIndex() {
        return index;
    }

    public int getCode() {
        return code;
    }

    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        int code = 0;
        try {
            // A null or non-numeric index such as "abc" throws here and is mapped to TXT.
            code = Integer.parseInt(index);
        } catch (Exception e) {
            return DataTypeEnum.TXT;
        }
        for (DataTypeEnum dt : DataTypeEnum.values()) {
            if (dt.getCode() == code) {
                return dt;
            }
        }
        // A numeric index that matches no code, such as "9", also yields TXT.
        return TXT;
    }

    public static DataTypeEnum valueOfBy(String index) {
        // Unlike getDataTypeEnumByIndex, non-numeric input lets a NumberFormatException propagate,
        // and an unknown code raises KDBizException.
        int code = Integer.parseInt(index);
        for (DataTypeEnum dt : DataTypeEnum.values()) {
            if (dt.getCode() == code) {
                return dt;
            }
        }
        throw new KDBizException(String.format("not fount dataType %s", index));
    }

    public static List<String> getDataTypePerSetDims(Object modelId) {
        // The ThreadCache key includes modelId, so within one thread each model's result is
        // cached separately. Wrapping the result in a new list keeps
        // callers from changing the cached list.
        return Lists.newArrayList((List<String>) ThreadCache.get("DataTypeEnum.gdtpd_" + modelId, () -> {
            List<String> dims = Lists.newArrayList("Scenario", "Account", "ChangeType", "DataSort");
            DynamicObjectCollection coll = QueryServiceHelper.query("bcm_dimension", "number",
                    new QFilter[] {new QFilter("model.id", "=", modelId), new QFilter("number", "in", dims)});
            List<String> exitDims = new ArrayList<>();
            coll.forEach(dy -> exitDims.add(dy.getString("number")));
            // Keeps only the dimensions the model actually has, in the fixed candidate order. If
            // the model has just Account and DataSort, the result is [Account, DataSort], and an
            // empty query result gives an empty list.
            dims.removeIf(d -> !exitDims.contains(d));
            return dims;
        }));
    }
}
