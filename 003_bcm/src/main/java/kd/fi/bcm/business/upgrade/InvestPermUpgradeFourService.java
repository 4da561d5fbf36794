/*
 * Passes four permission item ids, given as literals, to UpgradeServiceHelper.doUpgrade. Each is
 * paired with the form bcm_invlimsheetlist and the QUERY_PERM id, and the calls run one after
 * another in fixed order. The helper does the actual work. upgrade creates a watch logger for this
 * class and shares it with all four calls, then returns success().
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 投资页面 适配桌面框架升级脚本 4
 * 案例整理处理列表添加权限 以及查询权限
 *
 */
public class InvestPermUpgradeFourService extends BcmUpgradeService {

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
    public InvestPermUpgradeFourService() {
        super();
    }

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        // The form number is passed twice, as the second and the fourth argument; the permission
        // ids here are literals rather than the class constants.
        UpgradeServiceHelper.doUpgrade(logger, "3JTIBXGGCVPY", "bcm_invlimsheetlist", QUERY_PERM, "bcm_invlimsheetlist");
        UpgradeServiceHelper.doUpgrade(logger, "3JTH28++M6H8", "bcm_invlimsheetlist", QUERY_PERM, "bcm_invlimsheetlist");
        UpgradeServiceHelper.doUpgrade(logger, "1G2FW/G3YIL8", "bcm_invlimsheetlist", QUERY_PERM, "bcm_invlimsheetlist");
        UpgradeServiceHelper.doUpgrade(logger, "3JTMQKHVV5SD", "bcm_invlimsheetlist", QUERY_PERM, "bcm_invlimsheetlist");
        // Any exception thrown by a helper call propagates, and calls after it are not reached.
        return success();
    }

}
