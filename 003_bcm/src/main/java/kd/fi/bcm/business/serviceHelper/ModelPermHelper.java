/*
 * Decides whether the current user may use a model. No model gives false and a model admin gives
 * true; otherwise the bcm_model permission result must either grant all objects or list this model
 * id.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.lang3.StringUtils;

public class ModelPermHelper {
    public static boolean hasModelPerm(String modelNum) {
        if (StringUtils.isEmpty(modelNum)) {
            return false;
        }
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        return hasModelPerm(modelId);
    }

    public static boolean hasModelPerm(long modelId) {
        // An id of zero means no model and is denied before any permission lookup.
        if (modelId == 0) {
            return false;
        }

        if (MemberPermHelper.isModelAdmin(modelId)) {
            return true;
        }

        HasPermDimObjResult permission = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "bcm_model");
        List<Long> usePerm = permission.getHasPermDimObjs();
        if (!permission.hasAllDimObjPerm() && !usePerm.contains(modelId)) {
            return false;
        }

        return true;
    }

}
