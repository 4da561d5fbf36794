/*
 * Decides whether the current request user counts as a power user of a model. Model administrators
 * pass at once. Others need the POWER_USER item granted on the bcm_power_users form for that model
 * within the CM application.
 */
package kd.fi.bcm.business.permission.power;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 超级用户权限校验
 *
 */
public class PowerUserServiceHelper {
    private static final String FORM_NAME = "bcm_power_users";


    /**
     * 用户是否为管理员
     */
    public static boolean isPowerUser(long modelId) {
        // 如果是模型管理员，直接返回是：
        boolean isModelAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        if (isModelAdmin)
            return true;

        // Any nonzero result counts as granted.
        int is = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
                "bcm_model", modelId,
                AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId(),
                FORM_NAME, PermItemConstant.POWER_USER);
        return is != 0;
    }

    public static boolean isPowerUserThreadCache(long modelId) {
            // The key combines a fixed prefix with the model id, so each model gets its own cached
            // answer.
            return (boolean) ThreadCache.get("isPowerUser|" + modelId, () -> isPowerUser(modelId));
    }

}
