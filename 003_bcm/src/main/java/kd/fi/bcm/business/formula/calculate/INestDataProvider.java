package kd.fi.bcm.business.formula.calculate;

/**
 * 嵌套公式的 data provider
 */
public interface INestDataProvider {
    /**
     * 获取计算中的数据，有可能是一个队列
     * @return
     */
    public Object get(String key);

    /**
     * 获取原始静态数据
     * @param key
     * @return
     */
    public Object getOriginal(String key);
    /**
     * 是否存在某一个值
     * @param key
     * @return
     */
    public boolean containsKey(String key);
}
