package kd.fi.bcm.spread.model.dao;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.fi.bcm.spread.model.query.QueryPostman;

/**
 * Multi-dimensional data query.
 * 
 * 
 */
public class MdDBUtils{

	/**
	 * All queries go to the "bcm" route unless a caller passes another route.
	 */
	public static final DBRoute defaultRoute = new DBRoute("bcm");

	/**
	 * Query the data by SQL and parameters.
	 * 
	 * @param sql
	 *            SQL to query
	 * @param params
	 *            parameters used by the sql
	 * @return multi-dimensional resultset.
	 */
	public static MDResultSet query(String sql, Object[] params) {
		return query(defaultRoute, sql, params, null);
	}

	/**
	 * Query the data by the postman.
	 *
	 * @param postman
	 *            parcel collecting all the necessary things carrying postman
	 * @return mutti-dimensional resultset.
	 */
	public static MDResultSet query(QueryPostman postman) {
		return query(defaultRoute, postman.getSql(), postman.getParams(), postman.getMetaData());
	}

	/**
	 * Choose special route to query the data by SQL and parameters.
	 *
	 * @param dbRoute
	 *            route used by db
	 * @param sql
	 *            SQL to query
	 * @param params
	 *            parameters used by the sql
	 * @return mutti-dimensional resultset.
	 */
	public static MDResultSet query(DBRoute dbRoute, String sql, Object[] params, final MDResultSetMetaData meta) {

		// The whole result is copied into memory inside the handler, so the returned set does not
		// depend on the JDBC ResultSet.
		return DB.query(dbRoute, sql, params, new ResultSetHandler<MDResultSet>() {
			@Override
			public MDResultSet handle(ResultSet rs) throws Exception {
				MDResultSet mdrs = new MDResultSet(meta);
				mdrs.populate(rs);
				return mdrs;
			}
		});
	}
}
