package kd.fi.bcm.business.adjust;

/**
 * @Description 标识接口
 *
 */
public interface IDataPermControl {
    /**
     * 是否控制权限
     */
    String DATA_PERM_CONTROL = "DataPermControl";


    /**
     * Turns data permission control on or off for this object.
     */
    void setDataPerm(boolean dataPerm);

    boolean getDataPerm();
}
