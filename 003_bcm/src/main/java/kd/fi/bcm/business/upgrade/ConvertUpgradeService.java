/*
 * Copies preset permission data from source item 4715a0df000000ac to item 1G8TQAB22MU6. Both the
 * source and the target use the bcm_report_list page, and doUpgrade does the copying.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class ConvertUpgradeService extends BcmUpgradeService {

	private static String PERMITEM = "1G8TQAB22MU6"; //预装数据ID
	private static String PERMENTITY = "bcm_report_list"; //列表pageid
	private static String PREPERMITEM = "4715a0df000000ac"; //被复制的预装数据ID
	private static String PREPERMENTITY = "bcm_report_list";//被复制的预装数据列表pageid

	@Override
	public Map<String, Object> upgrade() {
		// The watch logger is handed to the helper so the copy is logged under this class.
		WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
		UpgradeServiceHelper.doUpgrade(logger, PERMITEM, PERMENTITY, PREPERMITEM, PREPERMENTITY);
		return success();
	}


}
