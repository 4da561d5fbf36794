/*
 * Performs one permission upgrade by handing UpgradeServiceHelper.doUpgrade this class's new
 * permission id for the bcm_periodsetting form, together with the old id and the bcm_report_list
 * page.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 
 * 期间设置-关闭调整期间工具权限延伸版本升级服务
 *
 */
public class PeriodSettingCloseadjustperiodUpgradeService extends BcmUpgradeService {
	
	private static String newPerId = "13X61BIYV3=+";
    private static String oldPerId = "4715a0df000000ac";
    
    private static String DATAPERMFORM = "bcm_periodsetting";
    private static String oldPageNum = "bcm_report_list";
    
    /**
     * 重写本方法用于实现升级
     */
    @Override
    public Map<String, Object> upgrade() {
    	final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
    	
    	// Argument order is new id, form, old id, old page; success comes only after the call
    	// returns.
    	UpgradeServiceHelper.doUpgrade(logger, newPerId, DATAPERMFORM, oldPerId, oldPageNum);
    	
        return success();
    }
}
