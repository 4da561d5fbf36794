/*
 * Builds, for selected dimensions, an ordered lookup from the second part to the first part of
 * semicolon-joined values found in a list of row maps. setDataDrillingInfo fills the shared field
 * and getDataDrillingInfo hands out that same map, so results from repeated calls accumulate
 * because the field is never cleared.
 */
package kd.fi.bcm.formplugin.faranalysis.domain;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DrillingData {

    /**
     * Outer key is the dimension key from the rows; each inner map keeps the order in which its
     * entries were first inserted.
     */
    private Map<String, LinkedHashMap<String,String>> DataDrillingInfo = new HashMap<>(12);

    public void setDataDrillingInfo(Object sourceData, Set<String> DimNumber) {
        Set<String> flag = new HashSet<>(12);
        Map<String, Object> data;
        if(Objects.nonNull(sourceData) && sourceData instanceof List){
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) sourceData;
            for(int i=0;i<dataList.size();i++) {
                data = dataList.get(i);
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    String key = entry.getKey();
                    if (Objects.nonNull(key) && !"fmoney".equalsIgnoreCase(key)) {
                        String value = entry.getValue().toString();
                        String longnumber = key + value;
                        String[] split = value.split(";");
                        // flag removes repeated key+value pairs within one call only. Example: key
                        // "entity" with value "E01;Group" stores "Group" -> "E01" under "entity";
                        // a value without ";" such as "E01" is skipped, and a later value whose
                        // second part is also "Group" replaces "E01" but keeps its position.
                        if (split.length > 1 && flag.add(longnumber) && DimNumber.contains(key)) {
                            if (DataDrillingInfo.containsKey(key)) {
                                DataDrillingInfo.get(key).put(split[1], split[0]);
                            } else {
                                LinkedHashMap<String, String> dim = Maps.newLinkedHashMapWithExpectedSize(12);
                                dim.put(split[1], split[0]);
                                DataDrillingInfo.put(key, dim);
                            }
                        }
                    }
                }
            }
        }
    }

    public Map<String, LinkedHashMap<String, String>> getDataDrillingInfo() {
        return DataDrillingInfo;
    }

}
