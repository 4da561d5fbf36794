// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.permission;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * The stand-in runs as an administrator unless the store says otherwise: a function permission is checked against the stored role rows;
 * a role's function permissions are kept in the store, other assignments nowhere.
 */
public class PermissionServiceHelper {
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        return granted(userId, dimType, dimId, appId, entityNum, permItemId) ? 1 : 0;
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return granted(userId, null, null, appId, entityNum, permItemId);
    }

    /**
     * Granted when a stored user-role row of the user (perm_userrole: user, role; of that dimension type and object when given) names a role
     * holding the app's item on the entity (a t_perm_rolepermdetial row); while t_perm_rolepermdetial holds no row of the entity, granted.
     */
    private static boolean granted(long userId, String dimType, Long dimId, String appId, String entityNum, String permItemId) {
        List<String[]> items = DB.query(DBRoute.basedata, "select froleid, fbizappid, fpermitemid from t_perm_rolepermdetial where fentitytypeid = ?",
                new Object[] {entityNum}, rs -> {
                    List<String[]> rows = new java.util.ArrayList<>();
                    while (rs.next()) {
                        rows.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3)});
                    }
                    return rows;
                });
        Set<String> roles = new HashSet<>();
        items.stream().filter(r -> java.util.Objects.equals(r[1], appId) && java.util.Objects.equals(r[2], permItemId)).forEach(r -> roles.add(r[0]));
        return items.isEmpty() || kd.bos.servicehelper.QueryServiceHelper.query("perm_userrole", "user,org,dimtype,role", null).stream()
                .anyMatch(r -> r.getLong("user") == userId && (dimType == null || dimType.equals(r.getString("dimtype")) && dimId == r.getLong("org"))
                        && roles.contains(r.getString("role")));
    }

    /**
     * Always an empty result here; the platform answers the orgs where the user holds the
     * permission.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult();
    }

    public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermDimObjResult();
    }

    /**
     * The dimension objects (models) the user's roles are assigned on: the `org` of the stored user-role rows (perm_userrole: user, org,
     * dimtype) of that dimension type held by the user; while no row of that dimension type is stored, all.
     */
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = kd.bos.servicehelper.QueryServiceHelper.query("perm_userrole", "user,org",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("dimtype", "=", dimType)});
        if (rows.isEmpty()) {
            return new HasPermDimObjResult();
        }
        List<Long> ids = new java.util.ArrayList<>();
        rows.stream().filter(r -> r.getLong("user") == userId).map(r -> r.getLong("org")).distinct().forEach(ids::add);
        return new HasPermDimObjResult(false, ids);
    }

    /**
     * Always an empty set; no app users are tracked here.
     */
    public static Set<Long> getAppUser(String appId) {
        return new HashSet<>();
    }

    /** A role's function permissions: one row of t_perm_rolepermdetial per app, entity and item, added when not held, or removed. */
    public static void roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItems, boolean add, StringBuilder message) {
        String where = " where froleid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?";
        appEntityPermItems.forEach((app, entities) -> entities.forEach((entity, items) -> items.forEach(item -> {
            Object[] row = {roleId, app, entity, item};
            if (!add) {
                DB.update(DBRoute.basedata, "delete from t_perm_rolepermdetial" + where, row);
            } else if (!DB.query(DBRoute.basedata, "select fpermitemid from t_perm_rolepermdetial" + where, row, ResultSet::next)) {
                DB.update(DBRoute.basedata, "insert into t_perm_rolepermdetial(froleid, fbizappid, fentitytypeid, fpermitemid) values (?, ?, ?, ?)", row);
            }
        })));
    }

    /**
     * Does nothing: user-org role assignments are not kept, unlike the platform, which stores
     * them.
     */
    public static void roleAssignUserOrg(String roleId, String permType, Map<Long, List<Long>> userOrgs, Object extra, boolean add) {
    }

    public static void userDirectAssignPerm(long userId, String dimType, Long dimId, Map<String, Map<String, List<String>>> appEntityPermItems, boolean add) {
    }
}
