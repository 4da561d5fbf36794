/*
 * Resolves, for a model's scene members, the period members each scene is limited to, then expands
 * those periods into month numbers. getScenePeriodByModel maps scene number to period ids taken
 * from the sceneperiod multi-select. getScenePeriod loads those periods and swaps the ids for
 * objects. convertPeriod2Month turns each period's effmonth-to-expmonth range into month strings
 * keyed by period number, and convertAllPeriod2Month merges every scene's months into one
 * numerically sorted list.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.business.dto.ScenePeriodDTO;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ScenePeriodServiceHelper {

    /**
     * 获取场景过滤的期间id
     * @param modelId
     * @param sceneNumbers
     * @return
     */
    public static Map<String, List<Long>> getScenePeriodByModel(Long modelId, Collection<String> sceneNumbers){
        Map<String, List<Long>> scenePeriodMap = Maps.newHashMap();
        // A null or empty sceneNumbers leaves only the model filter, so every scene of the model
        // is returned.
        QFBuilder qfBuilder = new QFBuilder("model" , "=", modelId);
        if (CollectionUtils.isNotEmpty(sceneNumbers)) {
            qfBuilder.add("number", "in", sceneNumbers);
        }
        DynamicObject[] scenePeriods = BusinessDataServiceHelper.load("bcm_scenemembertree",  "number, sceneperiod.number",
                qfBuilder.toArray());
        if (scenePeriods.length == 0){
            return scenePeriodMap;
        }
        // Collectors.toMap throws IllegalStateException if two loaded scenes share a number. Each
        // value lists the fbasedataid ids in entry order.
        scenePeriodMap = Arrays.stream(scenePeriods).collect(Collectors.toMap(scenePeriod ->scenePeriod.getString("number"),
                scenePeriod ->scenePeriod.getDynamicObjectCollection("sceneperiod").stream()
                        .map(period->period.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList())));
        return scenePeriodMap;
    }

    /**
     * 获取场景过滤的期间对象
     * @param modelId
     * @param sceneNumbers
     * @return
     */
    public static Map<String, List<DynamicObject>> getScenePeriod(Long modelId, Collection<String> sceneNumbers){
        Map<String, List<Long>> scenePeriodByModel = getScenePeriodByModel(modelId, sceneNumbers);
        List<Long> periodPKs = Lists.newArrayList();
        // A period shared by several scenes is added once per scene, so periodPKs can hold
        // repeated ids.
        scenePeriodByModel.values().stream().forEach(periodIds -> periodPKs.addAll(periodIds));
        //load 场景过滤的期间
        DynamicObject[] queryPeriods = BusinessDataServiceHelper.load(periodPKs.toArray(), MetadataServiceHelper.getDataEntityType("bcm_periodmembertree"));
        Map<Long, DynamicObject> periodMap = Arrays.stream(queryPeriods).collect(Collectors.toMap(e -> e.getLong("id"), Function.identity()));
        //场景+场景期间
        Map<String, List<DynamicObject>> scenePeriodMap = Maps.newHashMap();
        scenePeriodByModel.forEach((sceneNumber, periodIds) ->
        {
            List<DynamicObject> periodObjects = Lists.newArrayList();
            // Scenes sharing a period reuse the same loaded object. An id the load did not return
            // puts null into the list.
            periodIds.stream().forEach(periodId -> periodObjects.add(periodMap.get(periodId)));
            scenePeriodMap.put(sceneNumber, periodObjects);
        });
        return scenePeriodMap;
    }

    /**
     * 获取场景期间月跨区间的月份
     *
     *
     * @return <key:场景编码，value:ScenePeriodDTO>
     */
    public static Map<String, ScenePeriodDTO> convertPeriod2Month(Long modelId, Collection<String> sceneNumbers){
        Map<String, ScenePeriodDTO> scenePeriodMonth = Maps.newHashMap();
        Map<String, List<DynamicObject>> scenePeriods = getScenePeriod(modelId, sceneNumbers);
        scenePeriods.forEach((sceneNumber,periods) -> {
            ScenePeriodDTO scenePeriodDTO = new ScenePeriodDTO();
            Map<String, Set<String>> periodMonths = Maps.newHashMap();
            // Example: effmonth "3" and expmonth "6" give {"3","4","5","6"}. If expmonth is below
            // effmonth, only the two ends are kept. Two periods with the same number in one scene
            // leave only the later one's months.
            periods.stream().forEach(period -> {
                Set<String> months = Sets.newHashSet();
                String effmonth = period.getString("effmonth");
                months.add(effmonth);
                String expmonth = period.getString("expmonth");
                months.add(expmonth);
                getDiffMonths(effmonth,expmonth,months);
                periodMonths.put(period.getString("number"), months);
            });
            scenePeriodDTO.setPeriodMonths(periodMonths);
            scenePeriodMonth.put(sceneNumber, scenePeriodDTO);
        });
        return scenePeriodMonth;
    }

    public static List<String> convertAllPeriod2Month(Long modelId, Collection<String> sceneNumbers){
        Map<String, ScenePeriodDTO> scenePeriodDTOMap = convertPeriod2Month(modelId,sceneNumbers);
        List<String> months = Lists.newArrayList();
        if (MapUtils.isEmpty(scenePeriodDTOMap)){
            return months;
        }

        // Collecting to a set first removes months repeated across scenes before sorting.
        months.addAll(scenePeriodDTOMap.values().stream()
                .map(scenePeriodDTO -> scenePeriodDTO.getAllMonths())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));
        // Sorting parses each month as an integer, so "10" follows "9"; a non-numeric month throws
        // NumberFormatException.
        return months.stream().sorted(Comparator.comparing(month -> Integer.parseInt(month))).collect(Collectors.toList());
    }



    /**
     * 获取月份起止所包含的月
     * @param effmonth 月份开始
     * @param expmonth 月份结束
     * @param months 月份
     */
    private static void getDiffMonths(String effmonth,String expmonth, Set<String> months){
        // Adds only the months strictly between the bounds; the caller adds the bounds. Parsing
        // drops leading zeros, so "03" to "06" adds "4" and "5".
        int effmonthInt = Integer.parseInt(effmonth);
        int expmonthInt = Integer.parseInt(expmonth);
        for (int i =effmonthInt+1 ;i<expmonthInt;i++) {
            months.add(String.valueOf(i));
        }
    }
}
