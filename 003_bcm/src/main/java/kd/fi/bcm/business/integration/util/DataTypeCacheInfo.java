/*
 * Wraps a lookup of member data types for one model, member entity and dimension, loaded once from
 * MemberReader when the object is built; callers then read types by dimension and member number.
 */
package kd.fi.bcm.business.integration.util;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class DataTypeCacheInfo {
    public static final String CACHE_KEY = "DataTypeAcctCacheKey";

    // member type cache
    private Map<String, DataTypeEnum> dataTypeLookupMap = new HashMap<>();

    public boolean isEmpty() {
        return this.dataTypeLookupMap.isEmpty();
    }

    public DataTypeCacheInfo(Object modelId, String entity, String dim) {
        this.dataTypeLookupMap.putAll(MemberReader.getMemberDataType(LongUtil.toLong(modelId), entity, dim));
    }

    public DataTypeEnum getMemberDataTypeEnum(String dimNumber, String number) {
        // The key joins dimension and member with an underscore, e.g. Account and 1001 give
        // Account_1001; a missing key yields DEFAULT, never null.
        DataTypeEnum result = this.dataTypeLookupMap.get(dimNumber + "_" + number);
        return result != null ? result : DataTypeEnum.DEFAULT;
    }
}
