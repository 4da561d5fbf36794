/*
 * Defines what a source or target product offers to scheme mapping: its dimension entity, form
 * filters, preset base data, checks for missing dimensions, mapping direction and combine order.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public interface IProduct {

	String getDimEntity();

	boolean isMulti(String entityName);

	/**
	 * 根据id获取维度实体编码
	 */
	String getDimEntityName(Long id);

	/**
	 * 启用OR禁用撤销禁用过滤条件
	 */
	QFilter getDimQFilter(IDataModel dataModel, IFormView formView);

	/**
	 * 启用禁用撤销禁用过滤条件
	 */
	QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView);

	/**
	 * 预处理基础数据
	 */
	void preOutEntityData(final DynamicObject scheme);

	/**
	 * 按外部映射检查原维度列表中是否存在目标维度
	 */
	Map<String,DynamicObject> checkDimNumbers(final DynamicObject scheme);

	/**
	 * 按系统方案检查原维度列表中是否存在目标维度
	 */
	Map<String,DynamicObject> checkEnableMissDim(final DynamicObject scheme);

	/**
	 * 获取没有维度映射的原维度信息
	 */
	String[][] getMissDim(final Map<String,DynamicObject> targMissCheckDim);

	/**
	 * 按原还是按目标映射
	 */
	String byFrom();

	/**
	 * Rows describing combine order; both implementations shown return an empty array.
	 */
	String[][] getCombineSeq();

	/**
	 * 是否含有自定义表达式，默认false
	 */
	default boolean hasExpr() {
		// Products with no custom expressions keep this default.
		return false;
	}
}
