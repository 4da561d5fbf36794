/*
 * Finds the data type of one data cell, given as dimension number to member number. It checks the
 * model's preset dimensions and then its user-defined ones, and returns the first type other than
 * DEFAULT. Each dimension's lookup is a DataTypeCacheInfo held in a map keyed by dimension number;
 * when the caller supplies no map, one is taken from the thread cache and stored back after the
 * search. The model's user-defined dimension list is read from bcm_dimension once and then kept in
 * the thread cache under a key built from the model id.
 */
package kd.fi.bcm.business.integration.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;

public class DataTypeUtil {
    private final static String dimDataTypeCache = "dimCacheInfo";
    public static final String USER_DEFINED_DIM = "userdefineddim";

    /**
     * Preset dimensions are checked before user-defined ones, so when several members carry a type
     * the preset one wins. A dimension absent from dim2Members is looked up with a null member,
     * giving a key such as Account_null, which resolves to DEFAULT unless that key exists.
     */
    public static DataTypeEnum getDataTypeThreadCache(long modelId, Map<String, String> dim2Members,
                                                      HashMap<String, DataTypeCacheInfo> cachemap) {
        DataTypeEnum defaultType = DataTypeEnum.DEFAULT;

        // try get cache if not exists get 0 elements map
        boolean isCache = false;
        // A non-empty map from the caller is used as is and never stored; a null or empty one is
        // swapped for the thread-cache map and marked for write-back.
        if (cachemap == null || cachemap.size() == 0) {
            isCache = true;
            cachemap = DataTypeUtil.getDataTypeThreadCache();
        }

        List<String> dimNumbers = new ArrayList<>();
        dimNumbers.addAll(DataTypeUtil.getPreSetDimensions(modelId));
        dimNumbers.addAll(DataTypeUtil.getUserDefinedThreadCache(modelId));

        @SuppressWarnings("unchecked")
        Map.Entry<String, String>[] resultMap = new Map.Entry[dimNumbers.size()];
        int index = 0;
        for (String dimNumber : dimNumbers) {
            resultMap[index++] = new AbstractMap.SimpleEntry<>(dimNumber, dim2Members.get(dimNumber));
        }

        // calculate data type
        DataTypeEnum dataTypeEnum;
        for (int i = 0; i < resultMap.length; i++) {
            String dim = resultMap[i].getKey();
            String memberNumber = resultMap[i].getValue();
            dataTypeEnum = DataTypeUtil.getDimensionDataType(modelId, dim, memberNumber, cachemap);
            // The first non-DEFAULT type returns at once, so the write-back below happens only
            // when every dimension resolved to DEFAULT.
            if (dataTypeEnum != defaultType) {
                return dataTypeEnum;
            }
        }

        // cache map came from the thread cache
        if (isCache) {
            // update cache
            cacheDataTypeInfo2Thread(cachemap);
        }

        return defaultType;
    }

    public static List<String> getPreSetDimensions(long modelId) {
        return DataTypeEnum.getDataTypePerSetDims(modelId);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, DataTypeCacheInfo> getDataTypeThreadCache() {
        // When the thread has no map yet, a new empty one is returned; it reaches the thread cache
        // only through cacheDataTypeInfo2Thread.
        Object dimCacheInfo = ThreadCache.get(dimDataTypeCache);
        HashMap<String, DataTypeCacheInfo> cachemap = new HashMap<>(16);
        if (dimCacheInfo == null) {
            return cachemap;
        }
        return (HashMap<String, DataTypeCacheInfo>) dimCacheInfo;
    }

    @SuppressWarnings("unchecked")
    private static List<String> getUserDefinedThreadCache(long modelId) {
        // The loader rechecks the same key, e.g. userdefineddim42 for model 42. If that key is
        // empty or does not hold a List, it reads the model's bcm_dimension rows with dseq as the
        // sort field, keeps the numbers whose member entity is bcm_userdefinedmembertree, and
        // stores that list under the key.
        return ThreadCache.get(USER_DEFINED_DIM + modelId, () -> {
            List<String> userDefined = null;
            boolean realodFromDb = false;

            Object jsonStr = ThreadCache.get(USER_DEFINED_DIM + modelId);
            try {
                if (jsonStr != null) {
                    userDefined = (List<String>)jsonStr;
                }
                else {
                    realodFromDb = true;
                }
            }
            catch (Exception ex) {
                realodFromDb = true;
            }
            if (realodFromDb) {
                userDefined = new ArrayList<>(10);
                QFilter qFilter = new QFilter("model", "=", modelId);
                Collection<DynamicObject> col = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number", new QFilter[]{qFilter}, "dseq").values();
                for (DynamicObject dot : col) {
                    if (isUserDefinedDim(dot.getString("number"))) {
                        userDefined.add(dot.getString("number"));
                    }
                }
                ThreadCache.put(USER_DEFINED_DIM + modelId, userDefined);
            }
            return userDefined;
        });
    }

    private static boolean isUserDefinedDim(String number) {
        return "bcm_userdefinedmembertree".equals(ChkCheckServiceHelper.getDimMembEntityNumByDimNum(number));
    }

    private static DataTypeEnum getDimensionDataType(long modelId, String dimNumber, String memberNumber, HashMap<String, DataTypeCacheInfo> cachemap) {
        DataTypeCacheInfo acctCacheInfo;
        // Each dimension's DataTypeCacheInfo is built on first use and kept in cachemap, so its
        // members are loaded at most once per map.
        if (cachemap.get(dimNumber) == null) {
            acctCacheInfo = new DataTypeCacheInfo(modelId,
                    DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber), dimNumber);
            cachemap.put(dimNumber, acctCacheInfo);
        }
        return cachemap.get(dimNumber).getMemberDataTypeEnum(dimNumber, memberNumber);
    }

    private static void cacheDataTypeInfo2Thread(HashMap<String, DataTypeCacheInfo> cachemap) {
        ThreadCache.put(dimDataTypeCache, cachemap);
    }
}
