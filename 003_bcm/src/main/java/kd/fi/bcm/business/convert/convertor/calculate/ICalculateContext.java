package kd.fi.bcm.business.convert.convertor.calculate;

/**
 * 计算运行上下文
 */
public interface ICalculateContext {

    /**
     * 获取运行必要参数
     */
    Object get(String key);
}
