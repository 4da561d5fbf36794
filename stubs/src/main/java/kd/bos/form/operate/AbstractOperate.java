// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.operate;

public class AbstractOperate {
    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
