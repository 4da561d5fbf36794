/*
 * Passes the add, modify, delete and move permission ids to UpgradeServiceHelper.doUpgrade for the
 * form bcm_invchangesetting, each paired with QUERY_PERM. These are the same ids that
 * InvestPermUpgradeService uses on bcm_invelimlist. The four calls share one watch logger created
 * for this class and run in fixed order. upgrade returns success() once they finish.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 投资页面 适配桌面框架升级脚本 2
 * 投资关系列表添加新增、修改、删除、移动权限
 *
 */
public class InvestPermUpgradeTwoService extends BcmUpgradeService {

    private final static String EXPORT_PERM = "3JQ54S6HP97V";
    private final static String IMPORT_PERM = "3JQ58O2P3PMR";
    /**
     * QUERY_PERM and CASE_QUERY_PERM hold the same id.
     */
    private final static String QUERY_PERM = "47150e89000000ac";
    private final static String UPDATE_PERM = "4715a0df000000ac";
    private final static String INV_TEMPLATE_LIST = "bcm_invelimlist";

    private final static String ADD_PERM = "31YL69ZCZ2LQ";
    private final static String MODIFY_PERM = "31YL=KPGZY9U";
    private final static String DELETE_PERM = "31YLEIBF/8FT";
    private final static String MOVED_PERM = "31YLHJ6K708K";

    private final static String CASE_ADD_PERM = "3JQA/C725DIV";
    private final static String CASE_MODIFY_PERM = "3JQA3EBH=+W=";
    private final static String CASE_DELETE_PERM = "3JQA67LXS25X";
    private final static String CASE_MOVED_PERM = "3JQA84A6TU8M";
    private final static String CASE_QUERY_PERM = "47150e89000000ac";

    private final static String BCM_INVCHANGESETTING = "bcm_invchangesetting";

    /**
     * Only delegates to the base constructor.
     */
    public InvestPermUpgradeTwoService() {
        super();
    }

    @Override
    public Map<String, Object> upgrade() {
        // The logger is created per call and shared by all four helper calls.
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());

        /**  新增 */
        UpgradeServiceHelper.doUpgrade(logger, ADD_PERM, BCM_INVCHANGESETTING, QUERY_PERM, BCM_INVCHANGESETTING);
        /**  修改 */
        UpgradeServiceHelper.doUpgrade(logger, MODIFY_PERM, BCM_INVCHANGESETTING, QUERY_PERM, BCM_INVCHANGESETTING);
        /**  删除 */
        UpgradeServiceHelper.doUpgrade(logger, DELETE_PERM, BCM_INVCHANGESETTING, QUERY_PERM, BCM_INVCHANGESETTING);
        /**  移动 */
        UpgradeServiceHelper.doUpgrade(logger, MOVED_PERM, BCM_INVCHANGESETTING, QUERY_PERM, BCM_INVCHANGESETTING);

        // A helper exception skips the remaining calls and this return.
        return success();
    }

}
