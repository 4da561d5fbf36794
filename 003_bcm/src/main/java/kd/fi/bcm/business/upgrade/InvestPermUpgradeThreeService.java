/*
 * Passes two pairs of permission items to UpgradeServiceHelper.doUpgrade, using one watch logger
 * created for this class. On the form bcm_invelimlist, EXPORT_PERM is paired with QUERY_PERM and
 * IMPORT_PERM with UPDATE_PERM. On bcm_invrelation_search, two literal permission ids are each
 * paired with QUERY_PERM. The calls run in order, and upgrade returns success() when none throws.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 投资页面 适配桌面框架升级脚本 3
 * 模板列表添加导出、导入权限 以及 业务单元配置查询添加查询权限
 *
 */
public class InvestPermUpgradeThreeService extends BcmUpgradeService {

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
    public InvestPermUpgradeThreeService() {
        super();
    }

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());

        UpgradeServiceHelper.doUpgrade(logger, EXPORT_PERM, INV_TEMPLATE_LIST, QUERY_PERM, INV_TEMPLATE_LIST);
        // Unlike export, import is paired with UPDATE_PERM rather than QUERY_PERM.
        UpgradeServiceHelper.doUpgrade(logger, IMPORT_PERM, INV_TEMPLATE_LIST, UPDATE_PERM, INV_TEMPLATE_LIST);

        // These two ids are literals, and bcm_invrelation_search is passed as both the second and
        // the fourth argument.
        UpgradeServiceHelper.doUpgrade(logger, "3JTHHOIBGPHB", "bcm_invrelation_search", QUERY_PERM, "bcm_invrelation_search");

        UpgradeServiceHelper.doUpgrade(logger, "3JTHISFN0JH7", "bcm_invrelation_search", QUERY_PERM, "bcm_invrelation_search");


        return success();
    }

}
