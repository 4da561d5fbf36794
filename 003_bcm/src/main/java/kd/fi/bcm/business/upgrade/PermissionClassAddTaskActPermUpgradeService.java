/*
 * For each task activity type in the given map, passes UpgradeServiceHelper.doUpgrade the pair's
 * first item as the new permission item on the fixed page bcm_taskactperm, and the second item as
 * the old item on the activity type's menu form id. Each entry runs in its own transaction handle,
 * which first deletes the user and role permission detail rows for the new item and page. The
 * no-argument upgrade covers all of TaskActitvityPerm.PermItemMap. Subclasses instead pass the
 * subset that permItemMapByGroup picks for one group id.
 */
package kd.fi.bcm.business.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActitvityPerm;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class PermissionClassAddTaskActPermUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        return upgrade(TaskActitvityPerm.PermItemMap);
    }

    public Map<String, Object> upgrade(Map<TaskActivityTypeEnum, Pair<String, String>> permItemMap) {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(this.getClass());
        logger.info("PermissionClassAddTaskActPermUpgradeService - upgrade");
        for(Map.Entry<TaskActivityTypeEnum, Pair<String, String>> e : permItemMap.entrySet())
        {
            Pair<String, String> permItems=e.getValue();
            String oldPageNum = e.getKey().getMenuFormId();
            // timing uses the inherited log, not the local logger
            log.startWatch();
            // Argument order matters: p1 is the new item and p2 the old one, matching doUpgrade's
            // newPermItem and oldPermItem parameters.
            doUpgrade(logger, permItems.p1,"bcm_taskactperm", permItems.p2, oldPageNum);
            log.infoEnd("PermissionClassAddTaskActPermUpgradeService - upgradebygroup:" + e.getKey().name() + ",groupid=" + TaskActitvityPerm.group.get(e.getKey()));
        }
        return success();
    }

    private void doUpgrade(WatchLogger log, String newPermItem, String newPageNum, String oldPermItem, String oldPageNum) {

        // A failure in either step is logged and swallowed after the rollback is marked, so the
        // loop in upgrade moves on to the next entry and still returns success().
        try (TXHandle tx = TX.required()) {
            try {
                doDelete(newPermItem, newPageNum);
                UpgradeServiceHelper.doUpgrade(log, newPermItem, newPageNum, oldPermItem, oldPageNum);
            } catch (Exception e) {
                tx.markRollback();
                log.error(String.format("PermissionClassAddTaskActPermUpgradeService - upgrade: %s", e.getMessage()));
            }
        }
    }

    /**
     * Removes user and role permission detail rows for the new item on the new page before the
     * helper runs; both statements bind parameters in (page, item) order.
     */
    private void doDelete(String newPermItem, String newPageNum) {
        String deleteSQLUser = "delete from t_perm_userpermdetail where fentitytypeid = ? and fpermitemid = ?";
        String deleteSQLRole = "delete from t_perm_rolepermdetial where  fentitytypeid = ? and fpermitemid = ?";
        DB.execute(DBRoute.basedata, deleteSQLUser, new Object[]{ newPageNum, newPermItem });
        DB.execute(DBRoute.basedata, deleteSQLRole, new Object[]{ newPageNum, newPermItem });
    }

    protected Map<TaskActivityTypeEnum,Pair<String, String>> permItemMapByGroup(int groupid) {
        Map<TaskActivityTypeEnum,Pair<String, String>> mapByGroup = new HashMap<>(8);
        for (Map.Entry<TaskActivityTypeEnum, Pair<String, String>> e : TaskActitvityPerm.PermItemMap.entrySet()) {
            Integer permGroupId = TaskActitvityPerm.group.get(e.getKey());
            // Activity types with no group entry fall into group 1, so service 1 also handles
            // them. For example, an unmapped type is kept when groupid is 1 and dropped when it is
            // 2 or 3.
            if (null==permGroupId) permGroupId=1;

            if (groupid== permGroupId)
                mapByGroup.put(e.getKey(),e.getValue());
        }
        return mapByGroup;
    }
}
