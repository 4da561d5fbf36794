package kd.fi.bcm.business.model.excel;

public class ApiResponseModel {
    private boolean success;
    private Object backData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getBackData() {
        return backData;
    }

    public void setBackData(Object backData) {
        this.backData = backData;
    }
}
