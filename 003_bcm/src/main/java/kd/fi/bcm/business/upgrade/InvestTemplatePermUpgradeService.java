/*
 * Passes two permission ids to UpgradeServiceHelper.doUpgrade for the form bcm_papertemplatelist
 * and returns success(). The ids are given as literals that hold the same values as EXPORT_PERM
 * and IMPORT_PERM. Export is paired with QUERY_PERM and import with ADD_PERM.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 纸稿配置适配桌面框架升级脚本
 *
 */
public class InvestTemplatePermUpgradeService extends BcmUpgradeService {

    private final static String EXPORT_PERM = "3=3/NUOSE6ZU";
    private final static String IMPORT_PERM = "3=3/6QC6ODUW";
    private final static String QUERY_PERM = "47150e89000000ac";
    private final static String ADD_PERM = "47156aff000000ac";
    private final static String PAPER_TEMPLATE_LIST = "bcm_papertemplatelist";

    public InvestTemplatePermUpgradeService() {
        super();
    }

    @Override
    public Map<String,Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());

        // The literal ids equal EXPORT_PERM and IMPORT_PERM, and the form number fills both the
        // second and the fourth argument.
        UpgradeServiceHelper.doUpgrade(logger,"3=3/NUOSE6ZU" , "bcm_papertemplatelist" ,QUERY_PERM, "bcm_papertemplatelist");
        UpgradeServiceHelper.doUpgrade(logger,"3=3/6QC6ODUW" , "bcm_papertemplatelist",ADD_PERM, "bcm_papertemplatelist");

        return success();
    }

}
