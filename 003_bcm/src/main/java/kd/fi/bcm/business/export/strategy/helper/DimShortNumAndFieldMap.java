/*
 * Maps a model's dimension short numbers to the column fields used when exporting effective
 * combinations, and works out which dimensions should be hidden. The constructor fills in seven
 * fixed dimensions and then merges the model's user-defined ones from
 * UserDefinedDimShortNumAndFieldMapCache into an immutable map. If a short number clashes, the
 * user-defined entry wins. getShouldHiddenDimShortNumAndFieldMap combines the mapped dimensions
 * the model lacks with the unused user-defined slots, and resolves each to a value from
 * EffectiveDimensionEnum.
 */
package kd.fi.bcm.business.export.strategy.helper;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.export.EffectiveDimensionEnum;

/**
 * 导出有效数据用到的缓存
 *
 */
public class DimShortNumAndFieldMap {
    private long modelId;
    private Map<String, String> fixedDimShortNumAndFieldMap = new HashMap<>(16);
    private Map<String, String> dimShortNumAndFieldMap;

    /**
     * The number of user-defined dimensions the model has; it is used to find the unused slots.
     */
    private int userDefinedDimsSize = 0;

    // 目前最多可以有6个自定义维度
    private int userDefinedDimTotalSize = 6;

    public DimShortNumAndFieldMap(long modelId) {
        this.modelId = modelId;
        setFixedDimShortNumFieldMap();
        setUserDefinedDimShortNumFieldMap(modelId);
    }

    private void setFixedDimShortNumFieldMap() {
        fixedDimShortNumAndFieldMap.put("CT", "effectivecombinationct");
        fixedDimShortNumAndFieldMap.put("DS", "effectivecombinationds");
        fixedDimShortNumAndFieldMap.put("AT", "effectivecombinationat");
        fixedDimShortNumAndFieldMap.put("IC", "effectivecombinationic");
        fixedDimShortNumAndFieldMap.put("MG", "effectivecombinationmg");
        fixedDimShortNumAndFieldMap.put("A", "effectivecombinationa");
        fixedDimShortNumAndFieldMap.put("P", "effectivecombinationp");
    }

    private void setUserDefinedDimShortNumFieldMap(long modelId) {
        Map<String, String> userDefinedDimShortNumAndFieldMap = UserDefinedDimShortNumAndFieldMapCache.getFieldMap(modelId);
        this.userDefinedDimsSize = userDefinedDimShortNumAndFieldMap.size();
        Map<String, String> tempMap = new HashMap<>(16);
        if (userDefinedDimShortNumAndFieldMap != null) {
            tempMap.putAll(fixedDimShortNumAndFieldMap);
            tempMap.putAll(userDefinedDimShortNumAndFieldMap);
        }
        this.dimShortNumAndFieldMap = ImmutableMap.copyOf(tempMap);
    }

    /**
     * Returns null for a short number that has no mapped field.
     */
    public String getColFieldByDimShortNumber(String shortNumber) {
        return this.dimShortNumAndFieldMap.get(shortNumber);
    }


    public Map<String, String> getShouldHiddenDimShortNumAndFieldMap() {
        Set<String> allShowDims = new HashSet<>(UserDefinedDimShortNumAndFieldMapCache.getAllDimShortNumber(modelId));
        // Copies are taken so that removeAll below changes neither the cached key set nor the
        // immutable map.
        Set<String> allValidDims = new HashSet<>(dimShortNumAndFieldMap.keySet());
        // 取差集
        allValidDims.removeAll(allShowDims);
        //添加多出来的自定义维度
        Set<String> shouldHiddenUserDefinedDims = addShouldHiddenUserDefinedDims();
        allValidDims.addAll(shouldHiddenUserDefinedDims);
        Map<String, String> ans = new HashMap<>(allValidDims.size());
        Map<String, String> enumMap = EffectiveDimensionEnum.getAllEnumMap("dimension");
        for (String validDim : allValidDims) {
            // A dimension that is missing from the enum map is still included, with a null value.
            ans.put(validDim, enumMap.get(validDim));
        }
        return ans;
    }

    /**
     * Treats the highest-numbered slots as the unused ones: with 6 slots and 2 user-defined
     * dimensions it returns C6, C5, C4 and C3.
     */
    private Set<String> addShouldHiddenUserDefinedDims() {
        int size = userDefinedDimTotalSize - userDefinedDimsSize;
        Set<String> ans = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            ans.add("C" + (userDefinedDimTotalSize - i));
        }
        return ans;
    }
}
