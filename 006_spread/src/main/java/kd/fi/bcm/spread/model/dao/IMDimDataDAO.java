package kd.fi.bcm.spread.model.dao;

import java.sql.SQLDataException;

import kd.fi.bcm.spread.model.query.IQueryParser;

/**
 * Runs the SQL produced by the given parser.
 */
public interface IMDimDataDAO {

	/**
	 * 查询。
	 * 
	 * @param sqlParser 编码及语句解析器。
	 * @return 结果集。
	 */
	IMDResultSet query(IQueryParser sqlParser) throws SQLDataException;
}
