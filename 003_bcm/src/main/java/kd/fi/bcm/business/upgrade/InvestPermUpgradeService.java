/*
 * Passes the add, modify, delete and move permission ids to UpgradeServiceHelper.doUpgrade for the
 * form bcm_invelimlist. Each is paired with QUERY_PERM as the reference permission. The four calls
 * run in that order with one watch logger created for this class, and upgrade then returns
 * success(). What each call changes is left to the helper.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 投资页面 适配桌面框架升级脚本 1
 * 模板列表添加新增、修改、删除、移动权限
 *
 */
public class InvestPermUpgradeService extends BcmUpgradeService {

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
    public InvestPermUpgradeService() {
        super();
    }

    @Override
    public Map<String, Object> upgrade() {
        // The logger is built once per upgrade call and shared by every helper call below.
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());

        /**  新增 */
        UpgradeServiceHelper.doUpgrade(logger, ADD_PERM, INV_TEMPLATE_LIST, QUERY_PERM, INV_TEMPLATE_LIST);
        /**  修改 */
        UpgradeServiceHelper.doUpgrade(logger, MODIFY_PERM, INV_TEMPLATE_LIST, QUERY_PERM, INV_TEMPLATE_LIST);

        /**  删除 */
        UpgradeServiceHelper.doUpgrade(logger, DELETE_PERM, INV_TEMPLATE_LIST, QUERY_PERM, INV_TEMPLATE_LIST);

        /**  移动 */
        UpgradeServiceHelper.doUpgrade(logger, MOVED_PERM, INV_TEMPLATE_LIST, QUERY_PERM, INV_TEMPLATE_LIST);

        // success() is reached only when none of the four calls threw.
        return success();
    }

}
