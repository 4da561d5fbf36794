/*
 * Decides which members and users the current user may act on in task management. getPerm reads
 * the current user's permission-class map for an entity and collects the member ids of the
 * requested data types, skipping the lookup for model managers. getDisMemberPerm builds a
 * read-or-write member filter for a template's distribution dimension. filterActMenuPerm prunes a
 * user list in place by a menu permission check.
 */
package kd.fi.bcm.business.taskmanage.helper;

import com.google.common.collect.ArrayListMultimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

public class TaskPermHelper {
    private static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * Reads appId from the thread cache and defaults to "cm" when it is null or empty.
     */
    private static String getBizAppId() {
        String appId = (String) ThreadCache.get("appId");
        return StringUtils.isNotEmpty(appId) ? appId : "cm";
    }

    /**
     * An empty set comes back in two cases: for model managers, before any map is read, and when
     * no map entry has a requested data type. The set alone does not tell the two cases apart.
     */
    public static Set<Long> getPerm(Long modelId, String entityNumber, DataTypeEnum... dataTypeEnum) {
        boolean modelManager = MemberPermHelper.isModelManager(modelId);
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        // Map keys are compared with each DataTypeEnum's index. If no dataTypeEnum arguments are
        // given, this set is empty and nothing is collected.
        Set<String> dataTypes = Arrays.stream(dataTypeEnum).map(e -> e.getIndex()).collect(Collectors.toSet());

        // The multimap can hold several ids under one key. All matching ids are copied, and
        // duplicates collapse in the HashSet.
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityNumber, String.valueOf(modelId), String.valueOf(getUserId()));
        Collection<Map.Entry<String, Long>> entries = map.entries();
        for (Map.Entry<String, Long> entrie : entries) {
            if (dataTypes.contains(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        return set;
    }

    /**
     * Loads the template model only to get its model id and distribution dimension entity, then
     * delegates to the two-argument overload.
     */
    public static QFilter getDisMemberPerm(Long taskTemplateId) {
        TaskTemplateModel templateModel = TaskTemplateModel.dynToModel(taskTemplateId);
        return getDisMemberPerm(templateModel.getModelId(), templateModel.getDisdimensionentity());
    }

    public static QFilter getDisMemberPerm(Long modelId, String disDimensionEntity) {

        // Derives the dimension number from the member entity through SysDimensionEnum, then looks
        // up that dimension's id in this model before asking the model's permission service for
        // the filter.
        Long dimId = MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.getDimNumberByMemberTreefrom(disDimensionEntity));
        return PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimId, disDimensionEntity, "member");
    }


    /**
     * Mutates the list it is given, so the list must be modifiable. A null or empty list returns
     * immediately, before any app metadata is read.
     */
    public static void filterActMenuPerm(List<Long> userList, Long modelId, String entityNum) {
        if (userList == null || userList.size() == 0) {
            return;
        }
        // drop users without the menu permission item on the model
        String appId = AppMetadataCache.getAppInfo(TaskPermHelper.getBizAppId()).getId();
        String permItemId = "47150e89000000ac";
        // Runs one checkPermission per user against the bcm_model object with the given entity and
        // permission item. Users for whom it returns 0 are removed.
        userList.removeIf(userId -> 0 == PermissionServiceHelper
                .checkPermission(userId, "bcm_model", modelId, appId, entityNum, permItemId));
    }
}
