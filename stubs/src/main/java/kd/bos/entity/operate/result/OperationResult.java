// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {
    private boolean success = true;
    private boolean showMessage = true;
    private String message;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public void addSuccessPkId(Object pkId) {
        successPkIds.add(pkId);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> list = new ArrayList<>(allErrorInfo);
        list.addAll(validateResult.getAllErrorInfo());
        return list;
    }

    public void mergeOperateResult(OperationResult other) {
        if (other == null) {
            return;
        }
        success = success && other.success;
        billCount += other.billCount;
        successPkIds.addAll(other.successPkIds);
        allErrorInfo.addAll(other.allErrorInfo);
        validateResult.getAllErrorInfo().addAll(other.validateResult.getAllErrorInfo());
        if (other.message != null) {
            message = message == null ? other.message : message + other.message;
        }
    }
}
