// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control;

public class Button extends Control {
    private String operationKey;

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
