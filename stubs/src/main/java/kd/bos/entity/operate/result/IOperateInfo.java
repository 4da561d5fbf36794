// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    String getTitle();

    Object getPkValue();
}
