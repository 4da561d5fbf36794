/*
 * Runs the task-activity permission upgrade only for entries whose TaskActitvityPerm group id is
 * 3.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

public class PermissionClassAddTaskActPermUpgradeService3 extends PermissionClassAddTaskActPermUpgradeService {

    private int groupid=3;

    @Override
    public Map<String, Object> upgrade() {
        return upgrade(permItemMapByGroup(groupid));
    }

}
