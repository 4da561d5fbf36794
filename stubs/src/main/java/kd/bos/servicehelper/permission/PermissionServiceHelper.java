// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;

/** The stand-in runs as an administrator: permission checks grant, assignments are kept nowhere. */
public class PermissionServiceHelper {
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        return 1;
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return true;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult();
    }

    public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermDimObjResult();
    }

    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        return new HasPermDimObjResult();
    }

    public static Set<Long> getAppUser(String appId) {
        return new HashSet<>();
    }

    public static void roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItems, boolean add, StringBuilder message) {
    }

    public static void roleAssignUserOrg(String roleId, String permType, Map<Long, List<Long>> userOrgs, Object extra, boolean add) {
    }

    public static void userDirectAssignPerm(long userId, String dimType, Long dimId, Map<String, Map<String, List<String>>> appEntityPermItems, boolean add) {
    }
}
