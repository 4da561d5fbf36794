/*
 * Fills an OperationResult with an optional title and summary text, then hands it to the form view
 * for display. The overloads that build or adjust a result all end in the four-argument method,
 * and only that method talks to the view.
 */
package kd.fi.bcm.formplugin.util;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;

/** 展示批量操作结果（成功数、失败明细） */
public class ShowOperationMsgUtil {

    public static void showOperationResultMulti(OperationResult result, IFormView view) {
        showOperationResultMulti(result, null, view, null);
    }

    public static void showOperationResultMulti(OperationResult result, String title, IFormView view, String msg) {
        // A null result or a null view shows nothing and leaves the result unchanged.
        if (result == null || view == null) {
            return;
        }
        if (StringUtils.isNotEmpty(title)) {
            // Only error entries without a title receive the given one, so titles set earlier are
            // kept.
            result.getAllErrorInfo().stream().filter(info -> StringUtils.isEmpty(info.getTitle())).forEach(info -> info.setTitle(title));
        }
        if (StringUtils.isNotEmpty(msg)) {
            result.setMessage(msg);
        }
        // Display is turned on for every result that passes through here, whatever the caller set
        // before.
        result.setShowMessage(true);
        view.showOperationResult(result);
    }

    public static void showOperationResultMulti(OperationResult result, String title, IFormView view, String msg, int failCount, int successCount) {
        // The bill count is only ever raised. With 3 already recorded, 2 failures and 5 successes
        // give 7; with 10 recorded it stays 10.
        if (result != null && result.getBillCount() < failCount + successCount) {
            result.setBillCount(failCount + successCount);
        }
        showOperationResultMulti(result, title, view, msg);
    }

    /** 每条信息作为一条失败明细展示 */
    public static void showOperationResultMulti(List<String> infos, String title, IFormView view, String msg) {
        OperationResult result = new OperationResult();
        // A null or empty list counts as success with nothing to list. Otherwise each string
        // becomes one error entry, and the bill count equals the list size.
        result.setSuccess(infos == null || infos.isEmpty());
        if (infos != null) {
            result.setBillCount(infos.size());
            for (String info : infos) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setMessage(info);
                result.addErrorInfo(errorInfo);
            }
        }
        showOperationResultMulti(result, title, view, msg);
    }
}
