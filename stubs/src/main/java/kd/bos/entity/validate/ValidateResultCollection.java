// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection implements Serializable {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private int billCount;

    public boolean isSuccess() {
        return allErrorInfo.isEmpty();
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }
}
