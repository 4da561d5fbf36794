/*
 * Guards data collection on the general ledger period close: the check returns null when
 * collection may go on, a warning text when the ledger service call fails, and throws when the
 * book is not closed.
 */
package kd.fi.bcm.spread.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

public class DataCollectUtils {

    /**
     * 检查总账结账状态
     *
     * @param modelId 模型id
     * @param org 组织
     * @param scenario 场景
     * @param year 年
     * @param period 期间
     * @return
     */
    public static String checkGlBookClosing(Long modelId, String org, String scenario, String year, String period) {
        // 是否跳过结账校验
        boolean beforeClosingConfig = ConfigServiceHelper.getBoolParam(modelId, "CM042");
        // 参考数据MRpt的场景，将会进行结账校验, 其他场景不进行结账校验
        boolean isMonth = "MRpt".equals(scenario) && year != null && year.startsWith("FY") && period != null
                && period.startsWith("M_M");
        // Both conditions must hold; otherwise null is returned without calling the ledger.
        if (!beforeClosingConfig && isMonth) {
            // 去掉FY年前缀
            year = year.substring(2);
            // 去掉M_M月前缀
            period = period.substring(3);
            boolean bookClose = true;
            try {
                // The stripped values are passed, e.g. period "M_M05" as "05", with the
                // organisation first and null second.
                bookClose = (Boolean) DispatchServiceHelper.invokeBizService("fi", "gl",
                        "GLAccountBookService", "isAccountBookClose",
                        new Object[] { org, null, year, period });
            } catch (Exception e) {
                // A failing call does not block collection: the error text is returned so the
                // caller shows a warning instead of an exception.
                String mes = ThrowableHelper.generatekernelMessageInfo(e, 10);
                return String.format(ResManager.loadKDString("总账接口异常, 跳过结账校验 : %s",
                        "DataCollectedNewPlugin_34", "fi-bcm-business", new Object[0]), mes);
            }
            // An open period throws and stops collection; a closed one falls through to null.
            if (!bookClose) {
                throw new KDBizException(
                        ResManager.loadKDString("总账未结账，不允许公式取数。",
                                "AbstractMultiReportPlugin_842", "fi-bcm-business", new Object[0]));
            }
        }
        return null;
    }
}
