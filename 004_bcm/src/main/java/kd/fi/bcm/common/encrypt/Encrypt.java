package kd.fi.bcm.common.encrypt;

/**
 * @description 接口加密解密接口
 **/
public interface Encrypt {
    /**
     * 加密
     */
    String ecode(String str);

    /**
     * 解密
     */
    String dcode(String str);
}
