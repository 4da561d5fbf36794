/*
 * Moves six permission items from the integration execution detail page to its report page. It
 * calls UpgradeServiceHelper.doUpgrade once per item, with the same item id as both old and new,
 * and one shared logger.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * <p>集成详情报表-权限</p>
 */
public class DiDetailPermUpgradeService extends BcmUpgradeService {

    /**
     * Permission item ids. Each is passed as both the old and the new id, so only the page number
     * changes.
     */
    private static String QXX0001_PerId = "47150e89000000ac";
    private static String di_import_PerId  = "3FBC37LQY09K";
    private static String di_turn_PerId  = "3FBC/L=5U7SK";
    private static String di_export_PerId  = "3FBC86Z96N1+";
    private static String di_link_PerId  = "3FBCIFM8L4MS";
    private static String di_look_PerId  = "3FBCK8D1REYZ";

    private static String newPageNum = "di_executdetailreport";

    private static String oldPageNum = "di_executdetail";


    @Override
    public Map<String, Object> upgrade() {

        // 日志集中式打印日志
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());

        // The calls run one after another; the method returns success() only if none of them
        // throws.
        UpgradeServiceHelper.doUpgrade(logger, QXX0001_PerId, newPageNum, QXX0001_PerId, oldPageNum);

        UpgradeServiceHelper.doUpgrade(logger, di_import_PerId, newPageNum, di_import_PerId, oldPageNum);

        UpgradeServiceHelper.doUpgrade(logger, di_turn_PerId, newPageNum, di_turn_PerId, oldPageNum);

        UpgradeServiceHelper.doUpgrade(logger, di_export_PerId, newPageNum, di_export_PerId, oldPageNum);

        UpgradeServiceHelper.doUpgrade(logger, di_link_PerId, newPageNum, di_link_PerId, oldPageNum);

        UpgradeServiceHelper.doUpgrade(logger, di_look_PerId, newPageNum, di_look_PerId, oldPageNum);


        return success();
    }
}
