/*
 * Turns a list of model/user-type/user records into assignments of the role that APP2ADMINROLEID
 * gives for app. upgradeStart sorts each record by model into direct users or user groups, then
 * expands the groups into their users with one bos_usergroupstaff query. For each model it hands
 * the deletion of those users' permissions to the upgrade thread pool. Direct users then get the
 * role for their models, with CM also getting the RPT role, and each group gets a saved
 * perm_usrgrprole row. The per-call collections are fields reset at the start of every call, so
 * one instance must not run two calls at once.
 */
package kd.fi.bcm.business.upgrade;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

public abstract class CommonAdminPermDir2RoleUpgradeService extends CommonPermItemsUpgradeService {
    protected static final String MODEL = "model";
    protected static final String USER_ID = "userId";
    protected static final String USER_TYPE = "userType";
    protected static final String USERTYPE = "usertype";
    protected static final String USER = "user";
    /**
     * These three fields are read but not assigned here, so they must be set before upgradeStart
     * runs. app picks the role, permType sets the dimension type for assignments and group rows,
     * and appId scopes the permission deletion.
     */
    protected ApplicationTypeEnum app;
    protected String appId;
    protected String permType;
    /**
     * Working state of one upgradeStart call. It holds the model ids seen, each model's direct
     * user ids and user group ids, each user id's model ids for role assignment, and the
     * group-role rows to save.
     */
    private Set<Long> modelIds = Sets.newHashSetWithExpectedSize(16);
    private Map<Long, Set<Long>> userMap = Maps.newHashMapWithExpectedSize(16);
    private Map<Long, Set<Long>> userGroupMap = Maps.newHashMapWithExpectedSize(16);
    private Map<Long, List<Long>> userAssignInfo = Maps.newHashMapWithExpectedSize(16);
    private List<DynamicObject> usrGrpSaveList = Lists.newArrayListWithExpectedSize(16);


    /**
     * Accepts either a DynamicObjectCollection read through the model, usertype and user fields,
     * or a list of maps keyed model, userType and userId. An empty list returns success without
     * touching any state.
     */
    protected <T extends List> Map<String, Object> upgradeStart(T doc) {
        if (doc.isEmpty()) {
            return success();
        }

        // Reset so that records from an earlier call on the same instance are not processed again.
        this.modelIds = Sets.newHashSetWithExpectedSize(16);
        this.userMap = Maps.newHashMapWithExpectedSize(16);
        this.userGroupMap = Maps.newHashMapWithExpectedSize(16);
        this.userAssignInfo = Maps.newHashMapWithExpectedSize(16);
        this.usrGrpSaveList = Lists.newArrayListWithExpectedSize(16);
        if (doc instanceof DynamicObjectCollection) {
            for (DynamicObject dy : (DynamicObjectCollection) doc) {
                doc2Dao(LongUtil.toLong(dy.getLong(MODEL)), dy.getString(USERTYPE), LongUtil.toLong(dy.getLong(USER)));
            }
        } else {
            for (Map dy : (List<Map>) doc) {
                doc2Dao(LongUtil.toLong(dy.get(MODEL)), dy.get(USER_TYPE).toString(), LongUtil.toLong(dy.get(USER_ID)));
            }
        }

        // Both maps are empty when every record had model id 0, leaving nothing to delete or
        // assign.
        if (this.userMap.isEmpty() && this.userGroupMap.isEmpty()) {
            return success();
        }

        Map<Long, Set<Long>> groupUserMap = Maps.newHashMapWithExpectedSize(16);
        if (!this.userGroupMap.isEmpty()) {
            Set<Long> groupIds = Sets.newHashSetWithExpectedSize(16);
            this.userGroupMap.values().forEach(groupIds::addAll);
            String selectFields = "user.id,usergroup.id";
            DynamicObjectCollection usergroups = QueryServiceHelper.query("bos_usergroupstaff", selectFields,
                    new QFilter[]{new QFilter("usergroup", "in", groupIds)});
            // Maps each group id to the set of its member user ids, from one query over all groups
            // of all models. A group with no staff rows is absent from the map and adds no users.
            groupUserMap = usergroups.stream().collect(Collectors.groupingBy(t -> t.getLong("usergroup.id"), Collectors.mapping(t -> t.getLong("user.id"), Collectors.toSet())));
        }
        for (Long modelId : modelIds) {
            // Each model gets a fresh set holding its direct users plus the users of its groups.
            // The task lambda below captures this set, so it must not be shared across iterations.
            Set<Long> userIds = Sets.newHashSetWithExpectedSize(16);
            userIds.addAll(this.userMap.getOrDefault(modelId, Sets.newHashSetWithExpectedSize(16)));
            Set<Long> userGroupIds = userGroupMap.get(modelId);
            if (!CollectionUtils.isEmpty(userGroupIds)) {
                for (Long userGroupId : userGroupIds) {
                    userIds.addAll(groupUserMap.getOrDefault(userGroupId, Sets.newHashSetWithExpectedSize(16)));
                }
            }
            // A model with no direct users and only empty groups is skipped and gets no deletion
            // task.
            if (CollectionUtils.isEmpty(userIds)) {
                continue;
            }
            log.info(String.format(ResManager.loadKDString("管理员权限升级->体系id:%1$s,用户id:%2$s", "AdminPermUpgrade_01", "fi-bcm-business", new Object[0]), modelId, JSON.toJSONString(userIds)));
            ThreadPoolService.upgradeModelThread(() -> upgradePerm(modelId, userIds));
        }

        if (!CollectionUtils.isEmpty(userAssignInfo)) {
            // userAssignInfo maps each non-zero direct user to the models they were listed under,
            // and all of it is assigned in one call for app's role. For CM, the same assignments
            // are repeated with the RPT role.
            PermissionServiceHelper.roleAssignUserOrg(BcmFunPermissionHelper.APP2ADMINROLEID.get(this.app), this.permType, this.userAssignInfo, null, Boolean.TRUE);
            if (ApplicationTypeEnum.CM == this.app) {
                PermissionServiceHelper.roleAssignUserOrg(BcmFunPermissionHelper.APP2ADMINROLEID.get(ApplicationTypeEnum.RPT), this.permType, this.userAssignInfo, null, Boolean.TRUE);
            }
        }

        if (!CollectionUtils.isEmpty(usrGrpSaveList)) {
            // All group-role rows are saved in a single call after the loop.
            SaveServiceHelper.save(usrGrpSaveList.toArray(new DynamicObject[0]));
        }

        return success();
    }

    private void upgradePerm(Long modelId, Set<Long> userIds) {
        BcmFunPermissionHelper.delPermByUser(modelId, Lists.newArrayList(userIds), this.permType, this.appId);
    }

    /**
     * Builds a perm_usrgrprole row that binds a user group to app's role, with the model id as
     * dimension id and includesub set to 0.
     */
    private DynamicObject buildUsrGrpDyObj(long dimId, long usrGrpId) {
        DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_usrgrprole");
        saveObj.set("dimtype", this.permType);
        saveObj.set("dimid", dimId);
        saveObj.set("includesub", 0);
        saveObj.set("usrgrpid", usrGrpId);
        saveObj.set("role", BcmFunPermissionHelper.APP2ADMINROLEID.get(this.app));
        return saveObj;
    }

    /**
     * Records with model id 0 are ignored. A user type equal to UserTypeEnum.USER's name marks a
     * direct user, and anything else a user group. An id of 0 still enters the per-model sets but
     * gets no role assignment or group row. For example, the record (model 5, user, 0) only adds 0
     * to model 5's user set.
     */
    private void doc2Dao(Long modelId, String userType, Long userId) {
        if (!Objects.equals(modelId, 0L)) {
            if (UserTypeEnum.USER.getName().equals(userType)) {
                userMap.computeIfAbsent(modelId, k -> Sets.newHashSetWithExpectedSize(16)).add(userId);
                if (!Objects.equals(userId, 0L)) {
                    userAssignInfo.computeIfAbsent(userId, k -> Lists.newArrayListWithExpectedSize(16)).add(modelId);
                }
            } else {
                this.userGroupMap.computeIfAbsent(modelId, k -> Sets.newHashSetWithExpectedSize(16)).add(userId);
                if (!Objects.equals(userId, 0L)) {
                    this.usrGrpSaveList.add(buildUsrGrpDyObj(modelId, userId));
                }
            }
            this.modelIds.add(modelId);
        }
    }
}
