/*
 * Builds an SQL query parser from the stored condition and runs it through MDimDataDAOImp.
 * SQLDataException is rethrown as the unchecked MDDataQueryException, keeping the original
 * exception as its cause.
 */
package kd.fi.bcm.spread.model.dao;

import java.sql.SQLDataException;

import kd.fi.bcm.spread.exception.MDDataQueryException;
import kd.fi.bcm.spread.model.query.IDimDataQueryCondition;
import kd.fi.bcm.spread.model.query.IQueryParser;
import kd.fi.bcm.spread.model.query.SQLQueryParser;

public class MdDataProvider implements IMdDataProvider {

	private IDimDataQueryCondition c;

	@Override
	public void setQueryCondtion(IDimDataQueryCondition c) {
		this.c = c;
	}

	@Override
	public IMDResultSet provide() throws MDDataQueryException {
		// Uses the condition from the latest setQueryCondtion call, or null if none was set.
		IQueryParser parser = new SQLQueryParser(c);
		
		try {
			return new MDimDataDAOImp().query(parser);
		} catch (SQLDataException e) {
			throw new MDDataQueryException("query multi data error", e);//NOSONAR
		}
	}

}
