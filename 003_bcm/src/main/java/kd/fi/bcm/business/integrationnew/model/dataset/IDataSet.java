package kd.fi.bcm.business.integrationnew.model.dataset;

/**
 * 数据集，显示返回的数据信息包括源数据、 已映射目标维的数据、 映射过程中产生的中间用数据。 其中，
 * 源维度相应值为 String， 目标维度为 Object， 中间数据为
 * boolean、String、int、BigDecimal等常见简单类型。 通过Row的getXX获取对应的值，
 * 这些中间Key根据实现需要自行定义，并且在是实现类内部需要一致，
 * 并且建议将Key定义在实现类的静态常量， 而不是暴露给实现类的调用者。
 */
public interface IDataSet<T> extends Iterable<T> {
}
