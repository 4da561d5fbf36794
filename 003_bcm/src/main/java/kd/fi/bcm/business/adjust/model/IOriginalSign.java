/*
 * Lets a model read and replace its original sign string.
 */
package kd.fi.bcm.business.adjust.model;

/**
 * 原始凭证标记属性接口
 */
public interface IOriginalSign {
    String getOriginalSign();

    void setOriginalSign(String originalSign);
}
