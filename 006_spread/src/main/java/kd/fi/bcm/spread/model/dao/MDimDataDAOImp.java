/*
 * Runs a query by passing the parser's output to MdDBUtils.query and returning that result set.
 */
package kd.fi.bcm.spread.model.dao;

import java.sql.SQLDataException;

import kd.fi.bcm.spread.model.query.IQueryParser;

public class MDimDataDAOImp implements IMDimDataDAO {

	@Override
	public IMDResultSet query(IQueryParser parser) throws SQLDataException {
		return MdDBUtils.query(parser.parser());
	}

}
