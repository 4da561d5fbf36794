/*
 * Runs two permission upgrades on the bcm_exchangerate_maintain form, both from the same old id,
 * through consecutive UpgradeServiceHelper.doUpgrade calls.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 
 * 新增/维护汇率公式权限类延伸版本升级服务
 *
 */
public class PermissionClassAddRateFormulaUpgradeService extends BcmUpgradeService {
    private static String newcheckPerId = "3EN6GDHX4KF8";  
   	private static String oldPerId = "4715a0df000000ac";     
    private static String newuncheckPerId = "3EN6QROF8T19";
   	
	private static String DATAPERMFORM = "bcm_exchangerate_maintain";
	private static String oldPageNum = "bcm_exchangerate_maintain";
    
    /**
     * 重写本方法用于实现升级
     */
    @Override
   	public Map<String, Object> upgrade() {
       final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
       
       // newcheckPerId goes first and newuncheckPerId second; only the new id changes between the
       // calls, and success is returned only if both return without throwing.
       UpgradeServiceHelper.doUpgrade(logger, newcheckPerId, DATAPERMFORM, oldPerId, oldPageNum);
       
       UpgradeServiceHelper.doUpgrade(logger, newuncheckPerId, DATAPERMFORM, oldPerId, oldPageNum);
       
       return success();
    }
}
