/*
 * Runs the task-activity permission upgrade only for entries in group 1, including entries with no
 * group.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

public class PermissionClassAddTaskActPermUpgradeService1 extends PermissionClassAddTaskActPermUpgradeService {

    private int groupid=1;
    @Override
    public Map<String, Object> upgrade() {

        return upgrade(permItemMapByGroup(groupid));
    }

}
