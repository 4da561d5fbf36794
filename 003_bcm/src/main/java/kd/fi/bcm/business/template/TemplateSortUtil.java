/*
 * Builds the list of template ids for a model, year and period, in the order given by the
 * data-collect ordering records. sort first collects the groups of the given templates, then finds
 * the highest setorder among the ordering records of those groups. It then loads every ordering
 * record of the model up to that setorder, sorted ascending. Each record's group is mapped to a
 * version-resolved template id through getMap. Each helper runs its own query, and they share no
 * state.
 */
package kd.fi.bcm.business.template;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.TemplateUtils;

public class TemplateSortUtil { 
    public static List<String> sort(long modelId, long yearId,long perId,List<Long> tmpIds) {
        // 先获取导入模板的所有分组
        Set<Long> groupIds = getGroupIds(modelId, tmpIds);
        // 再通过这些分组找到所有关联的排序组
        int maxNum = getMaxNum(modelId, groupIds);
        // 通过排序组条件匹配到所有排序组
        DynamicObjectCollection allSortGroups = getAllSortGroups(modelId, maxNum);
        // 匹配到分组vs模板的map
        Map<String,Long> map = getMap(modelId,yearId,perId);
        // The result keeps the ascending setorder of allSortGroups. Records whose group has no
        // resolved template add nothing, and a group named by several records adds its id once per
        // record.
        List<String> isSortTempIds = new ArrayList<String>(10);
        for(DynamicObject sortGroup : allSortGroups) {
            String group = sortGroup.getString("group");
           Long templateid = map.get(group);
           if(templateid != null ) {
               isSortTempIds.add(String.valueOf(templateid));
           }
        }
        return isSortTempIds;
    }

    /**
     * Returns the group ids of the templates in tmpIds, limited to the model. The set keeps one id
     * per group even when several templates share a group.
     */
    private static Set<Long> getGroupIds(long modelId, List<Long> tmpIds) {
        QFilter modelQFilter = new QFilter("model", "=", modelId);
        QFilter idQFilters = new QFilter("id", "in", tmpIds);
        String selectFields = "id,group";
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity",
                selectFields, new QFilter[] { modelQFilter, idQFilters }, null);
        Set<Long> groupIds = Sets.newHashSet();
        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            groupIds.add(groupId);
        });
        return groupIds;
    }
    
    /**
     * setorder is read as a string and parsed, so a non-numeric value throws
     * NumberFormatException. The floor of 1 applies when no record matches, for example when the
     * group set is empty; getAllSortGroups then still loads records with setorder 1. For setorders
     * 2, 5 and 3 the result is 5.
     */
    private static int getMaxNum(long modelId, Set<Long> groupIds) {
        QFilter modelQFilter = new QFilter("model", "=", modelId);
        QFilter groupQFilter = new QFilter("group", "in", groupIds);
        String selectFields = "id,setorder";
        DynamicObjectCollection allGroupTemp = QueryServiceHelper.query("bcm_datacollectorder",
                selectFields, new QFilter[] { modelQFilter, groupQFilter }, "setorder asc");
        int maxNum = 1;
        for (DynamicObject temp : allGroupTemp) {
            int setorder = Integer.parseInt(temp.getString("setorder"));
            maxNum = setorder > maxNum ? setorder : maxNum;
        }
        return maxNum;
    }
    
    /**
     * The filter is by model and setorder only, not by the imported groups. With maxNum 5, records
     * of any group with setorder 1 to 5 are returned.
     */
    private static DynamicObjectCollection getAllSortGroups(long modelId,int maxNum) {
        QFilter modelQFilter = new QFilter("model", "=", modelId);
        String selectFields = "id,group,template";
        QFilter maxQFilter = new QFilter("setorder", "<=", maxNum);
        DynamicObjectCollection allSortGroups = QueryServiceHelper.query("bcm_datacollectorder",
                selectFields, new QFilter[] {modelQFilter,maxQFilter}, "setorder asc");
        return allSortGroups;
    }
    
    /**
     * Loads every template of the model and resolves each one to the version valid for yearId and
     * perId. The map is keyed by the group as a string, which matches sortGroup.getString("group")
     * in sort. Templates with no resolved version are dropped. When several templates share a
     * group, the last one in query order wins.
     */
    private static Map<String, Long> getMap(long modelId, long yearId, long perId) {
        QFilter modelQFilter = new QFilter("model", "=", modelId);
        String queryFields = "id,group";
        DynamicObjectCollection tempIds = QueryServiceHelper.query("bcm_templateentity", queryFields,
                new QFilter[] { modelQFilter }, null);
        Set<Long> templateIds = Sets.newHashSet();
        for(DynamicObject template : tempIds) {
            templateIds.add(template.getLong("id"));
        }
        Map<Long, Long> source2Right = TemplateUtils.getRightTplIdByVersioned(modelId, yearId, perId, templateIds);
        Map<String,Long> map = new HashMap<String,Long>(10);
        for(DynamicObject template : tempIds) {
            Long sourceTempId = template.getLong("id");
            Long rightTempId = source2Right.get(sourceTempId);
            if(rightTempId != null) {
               map.put(template.getString("group"), rightTempId); 
            }
        }
        return map;
    }
}
