/*
 * Carries what SQLQueryParser produces: the SQL text with ? placeholders, the parameters in
 * placeholder order, and result column metadata that is added later through setMetaData.
 */
package kd.fi.bcm.spread.model.query;

import kd.fi.bcm.spread.model.dao.MDResultSetMetaData;

/**
 * Carries a parsed query: its SQL, the parameters and the metadata of the result columns.
 */
public class QueryPostman {

    private String sql;

    private Object[] params;

    /**
     * Null until setMetaData is called, because the constructor does not set it.
     */
    private MDResultSetMetaData metaData;

    public QueryPostman(String sql, Object[] params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        // Returns the array passed to the constructor, not a copy, so a caller's changes show up
        // here.
        return params;
    }

    public MDResultSetMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MDResultSetMetaData metaData) {
        this.metaData = metaData;
    }
}
