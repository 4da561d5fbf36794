package kd.fi.bcm.business.integrationnew.model.dataset;

import java.util.Set;

/**
 * Row接口，其get方法根据维度存取相应的数据
 *
 */
public interface IRow {
	/**
	 * 根据维度的key，获取对应的维度在数据集的数值
	 * 
	 * @param key
	 * @return T
	 */
	<T> T get(String key);

	/**
	 * 数据集里所有的key，通常包含NumberDim，CatgDim，mappingDim等，
	 * 取那些维度需要在导入模板的规则里面配置，并且可通过引入特定的维度进行筛选
	 * @return
	 */
	Set<String> getKeySet();
}
