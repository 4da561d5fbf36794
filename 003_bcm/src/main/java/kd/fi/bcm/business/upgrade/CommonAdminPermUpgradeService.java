/*
 * Keeps the application admin role's function permissions in line with the per-entity permission
 * items in the permission model. upgradeStart keys each expected (entity type, perm item) pair as
 * "entity#item" and reads the pairs already granted to the admin role of app under appId. Granted
 * pairs that the model lacks are revoked first. Model pairs that were not granted are then added.
 * Subclasses must set app and appId before upgradeStart runs, because both the role lookup and the
 * query filter use them.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 将应用管理员角色已分配的功能权限与权限模型中按实体定义的权限项同步：
 * 多余的移除，缺少的补充
 */
public abstract class CommonAdminPermUpgradeService extends CommonPermItemsUpgradeService {

    private static final String FPERMITEMID = "fpermitemid";
    private static final String FENTITYTYPEID = "fentitytypeid";
    /**
     * Separator for the composite key; entity type "A" with item "x" becomes "A#x".
     */
    private static final String S_SPLIT = String.valueOf('#');
    private static final int SIZE = 1000;

    /**
     * Picks the admin role through APP2ADMINROLEID, so an app with no entry there gives a null
     * role id.
     */
    protected ApplicationTypeEnum app;
    /**
     * Business app id that filters the queried rows and keys the map passed to the permission
     * service.
     */
    protected String appId;

    protected Map<String, Object> upgradeStart() {
        // 从权限模型获取应分配的权限
        Map<String, List<String>> map = BcmPermSingleModel.getInstance().getPermbyentity();
        // Starts as every expected pair; each pair found in the database is removed from it, so
        // what is left is the set of pairs still to grant.
        Map<String, Pair<String, String>> file = Maps.newHashMapWithExpectedSize(SIZE);
        map.entrySet().forEach(t -> t.getValue().forEach(v
                -> file.put(String.join(S_SPLIT, t.getKey(), v), Pair.onePair(t.getKey(), v))));

        // 从数据库获取，查询最新数据
        String selectSql;
        // The table layout depends on the platform. The newer detail table carries the role and
        // app ids itself, while the older one must be joined to its role-perm header by fid.
        Boolean isNewPlatform = UpgradeServiceHelper.isRolePermTableNew();
        if (isNewPlatform) {
            selectSql = "select DISTINCT fpermitemid, fentitytypeid from t_perm_rolepermdetial where froleid = ? and fbizappid = ?";
        } else {
            selectSql = "select DISTINCT fpermitemid, fentitytypeid from t_perm_roleperm prp left join t_perm_rolepermdetial prpd on prp.fid = prpd.fid where prp.froleid = ? and fbizappid = ?";
        }
        Map<String, Pair<String, String>> dbRes = DB.query(DBRoute.basedata, selectSql,
                new Object[]{BcmFunPermissionHelper.APP2ADMINROLEID.get(app), appId},
                rs -> {
                    Map<String, Pair<String, String>> list = Maps.newHashMapWithExpectedSize(SIZE);
                    while (rs.next()) {
                        String fpermitemid = rs.getString("fpermitemid");
                        String fentitytypeid = rs.getString(FENTITYTYPEID);
                        // Blank ids are skipped; the left join in the older query can return rows
                        // with null detail columns.
                        if (!StringUtils.isAnyBlank(fpermitemid, fentitytypeid)) {
                            // The key uses the same entity#item order as file, so keys from the
                            // two sources compare equal.
                            list.put(String.join(S_SPLIT, fentitytypeid, fpermitemid), Pair.onePair(fentitytypeid, fpermitemid));
                        }
                    }
                    return list;
                }
        );
        Map<String, List<String>> assignInfo = Maps.newHashMapWithExpectedSize(map.size());
        // Example: the model has A#x and A#y and the database has A#x and B#z. B#z is not in file,
        // so assignInfo becomes {B:[z]} for removal. A#x leaves file, so only A#y remains to add.
        dbRes.entrySet().forEach(t -> {
            if (Objects.isNull(file.get(t.getKey()))) {
                assignInfo.computeIfAbsent(t.getValue().p1, k -> Lists.newArrayListWithExpectedSize(16)).add(t.getValue().p2);
            } else {
                file.remove(t.getKey());
            }
        });

        // 移除
        addOrRemoveRolePerm(Boolean.FALSE, assignInfo, app);
        // The grouping map is reused for additions, so it must be emptied after the removal call.
        assignInfo.clear();
        file.entrySet().forEach(t -> assignInfo.computeIfAbsent(t.getValue().p1, k -> Lists.newArrayListWithExpectedSize(16)).add(t.getValue().p2));
        addOrRemoveRolePerm(Boolean.TRUE, assignInfo, app);

        return success();
    }

    /**
     * addOrRemove true grants and false revokes; the entity-to-items map is wrapped under appId.
     */
    private void addOrRemoveRolePerm(boolean addOrRemove, Map<String, List<String>> map, ApplicationTypeEnum appPm) {
        Map<String, Map<String, List<String>>> appEntityPermItemMap = ImmutableMap.of(appId, map);
        PermissionServiceHelper.roleAssignFuncPerm(
                BcmFunPermissionHelper.APP2ADMINROLEID.get(appPm),
                appEntityPermItemMap, addOrRemove, new StringBuilder()
        );

        // CM changes are also applied to the RPT admin role with the same appId and map. The
        // recursion stops there because RPT is not CM.
        if (Objects.equals(appPm, ApplicationTypeEnum.CM)) {
            addOrRemoveRolePerm(addOrRemove, map, ApplicationTypeEnum.RPT);
        }
    }
}
