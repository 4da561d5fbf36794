/*
 * Holds month strings grouped by a type key and flattens them into one list sorted by numeric
 * value.
 */
package kd.fi.bcm.business.dto;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

public class ScenePeriodDTO {
    /**
     * 按类型分组的月份
     */
    private Map<String,Set<String>> periodMonths;

    public Map<String, Set<String>> getPeriodMonths() {
        return periodMonths;
    }

    public void setPeriodMonths(Map<String, Set<String>> periodMonths) {
        this.periodMonths = periodMonths;
    }


    /**
     * 所有月份，按数值升序
     */
    public List<String> getAllMonths(){
        List<String> allMonths = Lists.newArrayList();
        // A null or empty map gives an empty list instead of failing.
        if(MapUtils.isEmpty(periodMonths)){
            return allMonths;
        }
        // Months compare as integers, so "2" precedes "10". Duplicates across groups are kept, and
        // a non-numeric month throws NumberFormatException.
        return periodMonths.values()
                .stream()
                .flatMap(Collection::stream)
                .sorted(Comparator.comparing(month -> Integer.parseInt(month)))
                .collect(Collectors.toList());
    }
}
