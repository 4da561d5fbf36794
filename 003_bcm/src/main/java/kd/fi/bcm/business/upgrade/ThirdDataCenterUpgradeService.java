/*
 * Post-SQL upgrade hook that carries permission items from bcm_datasourceedit over to
 * bcm_tdp_datacenter. It calls AppendPermItemAuthUpgradeUtil.upgrade twice, once with the view
 * mapping list and once with the add mapping list, each with its own progress buffer. The result
 * succeeds only when both calls return true. Exceptions are caught, logged and recorded in the
 * result instead of being thrown.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bcm.business.util.AppendPermItemAuthUpgradeUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @Description  追加"第三方数据中心配置"的"查询、新增"权限项
 */
public class ThirdDataCenterUpgradeService implements IUpgradeService {
    private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ThirdDataCenterUpgradeService.class);
    /**
     * Each row gives source form, source permission item, target form, target permission item and
     * a null fifth value; the two lists differ only in the target item id.
     */
    private static List<Object[]> oldEntPerItem2NewViewMapList = Arrays.asList(new Object[][]{
            {"bcm_datasourceedit", "47150e89000000ac", "bcm_tdp_datacenter", "47150e89000000ac", null},
            new Object[]{}
    });

    private static List<Object[]> oldEntPerItem2NewAddMapList = Arrays.asList(new Object[][]{
            {"bcm_datasourceedit", "47150e89000000ac", "bcm_tdp_datacenter", "47156aff000000ac", null},
            new Object[]{}
    });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // el is set to "warning" before any work, so it holds on every outcome, including the
        // exception path.
        result.setEl("warning");
        try {
            LOG.info(ResManager.loadKDString("【追加“第三方数据中心配置”的“查询、新增”权限项-升级程序】升级开始", "ThirdDataCenterUpgradeService_0", "fi-bcm-business"));
            StringBuilder pProcessInfoView = new StringBuilder();
            boolean viewFlag = AppendPermItemAuthUpgradeUtil.upgrade(oldEntPerItem2NewViewMapList, pProcessInfoView);
            StringBuilder pProcessInfoAdd = new StringBuilder();
            boolean addFlag = AppendPermItemAuthUpgradeUtil.upgrade(oldEntPerItem2NewAddMapList, pProcessInfoAdd);
            if (viewFlag && addFlag) {
                result.setSuccess(true);
            } else if(!viewFlag || !addFlag){
                result.setSuccess(false);
                // The text always has both labels, and only a failed part adds its progress info;
                // if only the add step fails, the text is "view_perm： add_perm：" followed by the
                // add info.
                StringBuilder errorInfo = new StringBuilder("view_perm：");
                if (!viewFlag) {
                    errorInfo.append(pProcessInfoView);
                }
                errorInfo.append(" add_perm：");
                if (!addFlag) {
                    errorInfo.append(pProcessInfoAdd);
                }
                result.setErrorInfo(errorInfo.toString());
            }
            LOG.info(ResManager.loadKDString("【追加“第三方数据中心配置”的“查询、新增”权限项-升级程序】升级执行完毕", "ThirdDataCenterUpgradeService_1", "fi-bcm-business"));
        } catch (Exception e) {
            // The exception message becomes the error info, and the caller still gets a result
            // rather than an exception.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【追加“第三方数据中心配置”的“查询、新增”权限项-升级程序】升级执行异常", "ThirdDataCenterUpgradeService_2", "fi-bcm-business");
            LOG.error(errorInfo, e);
        }
        return result;
    }
}
