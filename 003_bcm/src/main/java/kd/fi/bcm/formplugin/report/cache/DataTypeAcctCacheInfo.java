/*
 * Holds member data types for a model and entity, loaded once from MemberReader at construction
 * into a serializable map so the object can be cached under CACHE_KEY. Lookups build a key from
 * dimension and member number and fall back to DataTypeEnum.DEFAULT when nothing is stored.
 */
package kd.fi.bcm.formplugin.report.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class DataTypeAcctCacheInfo implements Serializable {
    private static final long serialVersionUID = 5837583443464601533L;
    public static final String CACHE_KEY = "DataTypeAcctCacheKey";

    // dimNumber_number (optionally suffixed with _item) : DataType
    private Map<String,DataTypeEnum> dataTypeLookupMap = new HashMap<>();

    /**
     * This constructor stores the lookup result with no dimension filter.
     */
    public DataTypeAcctCacheInfo(Object modelId, String entity) {
        Long modelPk = LongUtil.toLong(modelId);
        dataTypeLookupMap.putAll(MemberReader.getMemberDataType(modelPk, entity, null));
    }

    public boolean isEmpty() {
        return dataTypeLookupMap.isEmpty();
    }

    /**
     * Same as the two-argument constructor except dim is passed to MemberReader instead of null.
     */
    public DataTypeAcctCacheInfo(Object modelId, String entity, String dim) {
        Long modelPk = LongUtil.toLong(modelId);
        dataTypeLookupMap.putAll(MemberReader.getMemberDataType(modelPk, entity, dim));

    }

    public DataTypeEnum getMemberDataTypeEnum(String dimNumber, String number) {
        DataTypeEnum result = dataTypeLookupMap.get(dimNumber + "_" + number);
        return result != null ? result : DataTypeEnum.DEFAULT;
    }

    public DataTypeEnum getMemberDataTypeEnum(String dimNumber, String number, boolean isDetail) {
        // For dimNumber "Account", number "A01" and isDetail true the key is "Account_A01_item";
        // with isDetail false it is "Account_A01", as in the two-argument overload.
        String key = isDetail ? dimNumber + "_" + number + "_item" : dimNumber + "_" + number;
        DataTypeEnum result = dataTypeLookupMap.get(key);
        return result != null ? result : DataTypeEnum.DEFAULT;
    }

    /**
     * Uses the non-detail key, so an unknown member yields DEFAULT's getOIndex value.
     */
    public String getMemberDataType(String dimNumber, String number) {
        return getMemberDataTypeEnum(dimNumber, number).getOIndex();
    }

}
