/*
 * Pairs one old permission id on bcm_mergecontrollist with two new ids by calling
 * UpgradeServiceHelper.doUpgrade twice in a row, then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 合并提醒、催办任务权限类
 * 由原有权限延伸到"合并提醒","催办任务"权限类
 */
public class PermissionClassAddMergeReminderUpgradeService extends BcmUpgradeService {
   	private static String oldPerId = "47150e89000000ac";  
    //合并提醒
    private static String newMergePerId = "3FF9H6J6N0BV";  
    //催办任务
    private static String newTaskPerId = "3FF9W4YPC2K8";  
    
   	private static String DATAPERMFORM = "bcm_mergecontrollist";
   	private static String oldPageNum = "bcm_mergecontrollist";

    @Override
   	public Map<String, Object> upgrade() {
       final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());

       // newMergePerId is handled first and newTaskPerId second, with identical form, old id and
       // page; if the first call throws, the second never runs.
       UpgradeServiceHelper.doUpgrade(logger, newMergePerId, DATAPERMFORM, oldPerId, oldPageNum);
       UpgradeServiceHelper.doUpgrade(logger, newTaskPerId, DATAPERMFORM, oldPerId, oldPageNum);
       
       return success();
    }
}
