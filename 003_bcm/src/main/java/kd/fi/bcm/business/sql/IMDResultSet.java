/*
 * Defines a cursor over multidimensional query results that is read by dimension and measure
 * names, not database field names. populate loads it from a CellSetResultSet, next and beforeFirst
 * move the cursor, and the typed getters and getRow read the current row. merger and mergerReduce
 * fold another result set into this one.
 */
package kd.fi.bcm.business.sql;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.mergecontrol.MergeControlHelper;

/**
 * 
 * 多维数据库查询结果抽象类，所有方法的实现底层都只能使用多维属性的名字编码，而不是数据库的字段名
 * 
 */
public interface IMDResultSet extends AutoCloseable {
	
	/**
	 * 移动到下一条
	 */
	public boolean next();

	/**
	 * 重置指针
	 */
	public void beforeFirst();

	/**
	 * 初始化数据
	 */
	public void populate(CellSetResultSet cursor);

	public int getFetchSize();

	/**
	 * 尽量使用其他方法，这个方法性能较低，因为需要转字符串，转字符串的时间不能忽略
	 */
	public String getString(String mdName);

	public Date getDate(String mdName);

	/**
	 * 这个方法最为常用，使用时尽量转成字符窜，
	 * 使用该方法有可能要进行类型转换，而在ISqlDataSource中的cs和in相应的字段类型可能是字符串或long等，
	 * 不确定性因素较多，所以在开发环境中单元测试用这方法+字符串，运行环境用字符串代替
	 */
	public BigDecimal getBigDecimal(String mdName);

	public int getInt(String mdName);
	
	public Object getOriginalValue(String mdName);

	/**
	 * 获取当前行的数据，
	 */
	public Row getRow();
	
	/**
	 * Redeclared without a throws clause, so try-with-resources callers need not handle a checked
	 * exception.
	 */
	@Override
	public void close();
	
	public MDResultSetMetaData getMetaData();

	public boolean isEmpty();
	
	public Map<String,Object> asMap();

	/**
	 * 将遍历rs进行汇总
	 */
	public void merger(IMDResultSet rs);

	public Map<String,Object> asMap(String keyName,List<String> valueNames);
	
	/**
	 * 将遍历rs进行汇总,同时记住前一次Put的数据
	 */
	public void mergerReduce(IMDResultSet rs);

	/**
	 * Hands its three arguments unchanged to MergeControlHelper; a CellSetResultSet supplies a
	 * matching model number and checker through getModelNum and getDataChecker.
	 */
	default boolean isValidated(String modelNum,Row row,MDDataChecker dataChecker ) {
    	return MergeControlHelper.isValidateMDData(modelNum, row, dataChecker);
    }
}
