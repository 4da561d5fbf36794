/*
 * Supplies a multi-dimensional result set for a query condition: set the condition before calling
 * provide, which may throw MDDataQueryException.
 */
package kd.fi.bcm.spread.model.dao;

import kd.fi.bcm.spread.exception.MDDataQueryException;
import kd.fi.bcm.spread.model.query.IDimDataQueryCondition;

public interface IMdDataProvider {

	/**
	 * 设置查询条件。
	 * 
	 * @param c 查询条件。
	 */
	void setQueryCondtion(IDimDataQueryCondition c);

	/**
	 * 提供相应的多维数据集。
	 */
	IMDResultSet provide() throws MDDataQueryException;

}
