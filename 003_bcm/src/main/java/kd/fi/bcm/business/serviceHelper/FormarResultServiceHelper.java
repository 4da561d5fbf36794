/*
 * Walks a parsed formula tree depth-first and appends a localised "fetch failed" message with the
 * reason for each node whose result is an exception or that has an error message. The shared
 * StringBuffer collects the messages for the whole tree, and its text is returned at every level.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.fel.parser.FelNode;

public class FormarResultServiceHelper {

    /***
     * 公式结果验证
     * @param accts
     * @param service
     * @param sb
     * @return
     */
    public static String weakCheckFormar(FelNode accts, CalculateService service, StringBuffer sb) {
        String acct = accts.toString();
        Object result = service.getResultMap().get(acct);
        String errorMsg = service.getErrorMsg().get(acct);
        if (result instanceof Exception) {
           // 取数异常的结果按0处理
            service.getResultMap().put(acct, BCMConstant.Zero);
            sb.append( service.getPoolMng().getFormulaMap().get(acct)).append(ResManager.loadKDString("取数失败，失败原因为：", "FormarResultServiceHelper_0", "fi-bcm-business", new Object[0])).append(result);
        } else if (errorMsg != null) {
            sb.append( service.getPoolMng().getFormulaMap().get(acct)).append(ResManager.loadKDString("取数失败，失败原因为：", "FormarResultServiceHelper_0", "fi-bcm-business", new Object[0])).append(errorMsg);
        }
        // Children are checked even when the parent failed, so one buffer can report several
        // failed nodes.
        if (!ObjectUtils.isEmpty(accts.getChildren()) && !accts.getChildren().isEmpty()) {
            accts.getChildren().forEach(acct1 -> {
                weakCheckFormar(acct1, service, sb);
            });
        }
        return sb.toString();
    }
}
