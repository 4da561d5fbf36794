/*
 * Carries a success flag and an untyped payload back to the caller. The flag starts true, so a
 * response counts as successful until setSuccess(false) is called.
 */
package kd.fi.bcm.business.model.excel;

/** Answer to an add-in request: successful unless the request failed (ExcelPlugin only marks failures). */
public class ApiResponseModel {
    private boolean success = true;
    /**
     * Untyped, so the receiver must know which type to cast it to.
     */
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
