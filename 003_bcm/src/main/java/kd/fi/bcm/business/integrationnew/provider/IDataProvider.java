package kd.fi.bcm.business.integrationnew.provider;

/**
 * 数据提供者顶层接口
 *
 */
public interface IDataProvider<T> {
	
	/**
	 * 加载数据
	 */
	T loadData();
}
