package kd.fi.bcm.spread.domain;

import java.util.Iterator;

import kd.fi.bcm.spread.model.IDimension;

/**
 * description: 模型中的各个分区。页维、列维、行维、视点、数据区域
 * 
 */
public interface IDomain {

	/**
	 * Domain appends without checking for duplicates.
	 */
	void addDimension(IDimension dim);

	/**
	 * Removes only the first equal dimension.
	 */
	boolean removeDimension(IDimension dim);

	/**
	 * 清理一个域当中所有的维度信息
	 */
	void clear();

	/**
	 * 返回迭代器
	 * 
	 * @return
	 */
	Iterator<IDimension> getDimIterator();

	/**
	 * 判断是否有维度
	 * 
	 * @return
	 */
	boolean isEmpty();

	/**
	 * 根据维度dimension，返回对应的IDimension
	 * 
	 * @param dim
	 * @return
	 */
	IDimension getDimension(IDimension dim);

	/**
	 * 按照索引返回对应的维度
	 * 
	 * @param i
	 * @return
	 */
	IDimension getDimension(int i);
}
