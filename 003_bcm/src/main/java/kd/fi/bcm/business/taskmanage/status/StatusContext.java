/*
 * Mutable holder of everything a status object needs. init supplies the activity type, related
 * operation, name and status. setFilterMembers supplies the model id, the scenario, year and
 * period ids and a FixedItem. The context also holds the entity id, a map of org sets per activity
 * type, a caching flag and the user task info id. AbstractStatus.getInstance picks its class from
 * activityTypeEnum and relaOperEnum, so init must run before that call.
 */
package kd.fi.bcm.business.taskmanage.status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

public class StatusContext {
    private TaskActivityTypeEnum activityTypeEnum;
    private TaskRelaOperEnum relaOperEnum;
    private String actName;
    private String actStatus;
    private Long entityMemberId;
    private Long modelId;
    private Long scenarioMemberId;
    private Long yearMemberId;
    private Long periodMemberId;
    private FixedItem fixedItem;
    /**
     * Org id sets keyed by activity type. The map may be shared with other contexts, and getOrgIds
     * writes new sets into it.
     */
    private Map<TaskActivityTypeEnum, Set<Long>> orgIds;
    /**
     * When true, MergeStatus keeps loaded merge data in ThreadCache.
     */
    private boolean isCache;
    private Long userTaskInfoId;

    /**
     * 对象初始化
     */
    public void init(TaskTemplateActModel act, String actStatus) {
        this.relaOperEnum = act.getRelevantop();
        this.activityTypeEnum = act.getActType();
        this.actName = act.getActNameString();
        this.actStatus = actStatus;
    }

    public TaskActivityTypeEnum getActivityTypeEnum() {
        return activityTypeEnum;
    }

    public TaskRelaOperEnum getRelaOperEnum() {
        return relaOperEnum;
    }

    public String getActName() {
        return actName;
    }

    public String getActStatus() {
        return actStatus;
    }

    public Long getEntityMemberId() {
        return entityMemberId;
    }

    public void setEntityMemberId(Long entityMemberId) {
        this.entityMemberId = entityMemberId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * 设置过滤成员
     *
     * @param filterMembers      维度过滤关系
     * @param modelNumber        模型编码
     * @param orgItem            组织实体成员简单信息
     */
    public void setFilterMembers(Long modelId, Map<String, Tuple<Long, String, String>> filterMembers, String modelNumber, SimpleItem orgItem) {
        this.modelId = modelId;
        // modelId is set even when no filter members are given. Scenario, year, period and the
        // fixed item then stay null.
        if (null == filterMembers || filterMembers.isEmpty()) {
            // 未设置过滤成员，不做处理
            return;
        }

        // A dimension missing from the map becomes an item with id 0 and an empty number, so its
        // member id is 0 rather than null.
        SimpleItem scenarioItem = getSimpleItem(filterMembers, SysDimensionEnum.Scenario),
                yearItem = getSimpleItem(filterMembers, SysDimensionEnum.Year),
                periodItem = getSimpleItem(filterMembers, SysDimensionEnum.Period);
        // Ids come from the tuple's first element, which is typed Long, or are 0L for missing
        // dimensions.
        scenarioMemberId = (Long) scenarioItem.getId();
        yearMemberId = (Long) yearItem.getId();
        periodMemberId = (Long) periodItem.getId();
        // The fixed item is built only when the model number is non-empty, and its org list holds
        // just orgItem.
        if (StringUtils.isNotEmpty(modelNumber)) {
            fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber), scenarioItem, yearItem, periodItem, orgItem);
            List<SimpleItem> orgList = new ArrayList<>(8);
            orgList.add(orgItem);
            fixedItem.setOrgList(orgList);
        }
    }

    private SimpleItem getSimpleItem(Map<String, Tuple<Long, String, String>> filterMemberMap, SysDimensionEnum dimensionEnum) {
        Tuple<Long, String, String> t = filterMemberMap.get(dimensionEnum.getNumber());
        return null != t ? SimpleItem.newOne(t.p1, t.p2) : SimpleItem.newOne(0L, "");
    }

    public Long getScenarioMemberId() {
        return scenarioMemberId;
    }

    public Long getYearMemberId() {
        return yearMemberId;
    }

    public Long getPeriodMemberId() {
        return periodMemberId;
    }

    public FixedItem getFixedItem() {
        return fixedItem;
    }

    public void setOrgIds(Map<TaskActivityTypeEnum, Set<Long>> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getOrgIds() {
        if (null != orgIds) {
            // On first access, creates and stores an empty set for the current activity type, so
            // later adds through the returned set land in the shared map. With no map, each call
            // returns a fresh set that is not stored. The key comes from init, so init must run
            // first.
            return orgIds.computeIfAbsent(activityTypeEnum, k -> new HashSet<>(1));
        }
        return new HashSet<>(1);
    }

    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean cache) {
        isCache = cache;
    }

    public Long getUserTaskInfoId() {
        return userTaskInfoId;
    }

    public void setUserTaskInfoId(Long userTaskInfoId) {
        this.userTaskInfoId = userTaskInfoId;
    }

}
