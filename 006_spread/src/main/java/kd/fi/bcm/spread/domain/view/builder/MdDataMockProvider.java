/*
 * Mock IMdDataProvider that ignores the query condition. provide returns an in-memory result set
 * of 1000 random rows, each holding six dimension columns with values "000" to "004" and a FACT
 * value from 0 to 499.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Random;

import kd.fi.bcm.spread.exception.MDDataQueryException;
import kd.fi.bcm.spread.model.dao.IMDResultSet;
import kd.fi.bcm.spread.model.dao.IMdDataProvider;
import kd.fi.bcm.spread.model.dao.MDResultSet;
import kd.fi.bcm.spread.model.dao.MDResultSetMetaData;
import kd.fi.bcm.spread.model.dao.Row;
import kd.fi.bcm.spread.model.query.IDimDataQueryCondition;
import kd.fi.bcm.spread.model.schema.DimTableDef;

public class MdDataMockProvider implements IMdDataProvider {

    @Override
    public void setQueryCondtion(IDimDataQueryCondition condition) {
        //do nothing.
    }

    @Override
    public IMDResultSet provide() throws MDDataQueryException {
        // populate never reads its ResultSet argument, so provide passes null.
        IMDResultSet rs = new MDResultSet() {
            @Override
            public void populate(ResultSet rs) throws SQLException {
                //mock meta
                mockMetaData();

                //mock data
                rows = new Row[500 * 2];
                numRows = rows.length;
                Random random = new SecureRandom();
                for (int i = 0; i < 1000; i++) {
                    rows[i] = new Row();
                    rows[i].addColumn(DimTableDef.ACCT.getTblColName(), "00" + random.nextInt(5));
                    rows[i].addColumn(DimTableDef.CUSTOM1.getTblColName(), "00" + random.nextInt(5));
                    rows[i].addColumn(DimTableDef.CURR.getTblColName(), "00" + random.nextInt(5));
                    rows[i].addColumn(DimTableDef.CHGTYPE.getTblColName(), "00" + random.nextInt(5));
                    rows[i].addColumn(DimTableDef.CUSTOM2.getTblColName(), "00" + random.nextInt(5));
                    rows[i].addColumn(DimTableDef.SCN.getTblColName(), "00" + random.nextInt(5));

                    rows[i].addColumn(DimTableDef.FACT.getTblColName(), random.nextInt(500));
                    mockCacheRow(rows[i], i);
                }
            }
            // Keys each row by concatenating its metadata column values in metadata order and maps
            // the key to the row index. When two rows produce the same key, the later index
            // replaces the earlier one.
            private void mockCacheRow(Row row,int index){
                StringBuilder sb = new StringBuilder();
                for (String n : this.metaData.toArray()){
                    sb.append(row.getColValue(n));
                }
                if(cache == null) cache = new HashMap<>();
                cache.put(sb.toString(),index);
            }
            // Lists the six dimension columns but not FACT, so FACT is never part of a cache key.
            private void mockMetaData(){
                metaData = new MDResultSetMetaData();
                metaData.addColumMeta(DimTableDef.ACCT.getTblColName());
                metaData.addColumMeta(DimTableDef.CUSTOM1.getTblColName());
                metaData.addColumMeta(DimTableDef.CUSTOM2.getTblColName());
                metaData.addColumMeta(DimTableDef.CURR.getTblColName());
                metaData.addColumMeta(DimTableDef.CHGTYPE.getTblColName());
                metaData.addColumMeta(DimTableDef.SCN.getTblColName());
            }
        };
        try {
            // The anonymous populate ignores its argument, so null is passed here.
            rs.populate(null);
        } catch (SQLException ignored) {
        }
        return rs;
    }

}
