/*
 * Builds a SQL query over a model's fact table from the parser's condition and returns it with its
 * parameters and result column metadata. parser() appends four parts in order to the shared
 * builder: the SELECT list, the FROM clause with one inner join per dimension, equality filters
 * for common members, and IN filters per dimension. Every part uses the same dimension list. That
 * list is computed once from the common members and then the data members, and is cached in the
 * dimensions field.
 */
package kd.fi.bcm.spread.model.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.MDResultSetMetaData;
import kd.fi.bcm.spread.model.schema.DimTableDef;
import kd.fi.bcm.spread.model.schema.TableSchemaHelper;

public class SQLQueryParser extends AbstractQueryParser {

    protected SQLBuilder4RDB sql = new SQLBuilder4RDB();

    private List<IDimension> dimensions;

    public SQLQueryParser(IDimDataQueryCondition condition) {
        super(condition);
    }

    @Override
    public QueryPostman parser() {
        buildSQLSelectPart();
        buildSQLFromPart();
        buildSQLCommonWherePart();
        buildSQLVariateWherePart();
        // The metadata holds one column name per data filter member, in member order, so a
        // dimension with two data members contributes its column twice.
        QueryPostman postman = new QueryPostman(sql.getSQL(), sql.getParams());
        MDResultSetMetaData metaData = new MDResultSetMetaData();
        for (IDimMember m : condition.getDataFilterMembers()) {
            metaData.addColumMeta((DimTableDef.searchByCode(m.getDimension().getUqCode())).getTblColName());
        }
        postman.setMetaData(metaData);
        return postman;
    }

    /**
     * select FACT.Famount, FACT.FentityID, FACT.FYID...
     */
    private void buildSQLSelectPart() {
        // For example, dimensions ENTITY then YEAR give FACT.Famount,FACT.FentityID,FACT.FYID; the
        // loop writes a comma only before the second and later dimension columns.
        sql.select().append(DimTableDef.FACT.getFacFkName()).append(",");
        boolean hasMoreOne = false;
        for (IDimension dim : collectDimension()) {
            if (hasMoreOne) {
                sql.append(",");
            }
            sql.append((TableSchemaHelper.getFacTblFkName(dim)));
            hasMoreOne = true;
        }
        sql.newLine();
    }

    private List<IDimension> collectDimension() {
        // Computed on first use; later calls return the same cached list, so members added to the
        // condition after the first build step are not seen.
        if (dimensions == null) {
            dimensions = new ArrayList<IDimension>();
            List<IDimMember> members = new ArrayList<IDimMember>();
            members.addAll(condition.getCommomFilterMembers());
            members.addAll(condition.getDataFilterMembers());
            dimensions = TableSchemaHelper.collectDimension(members);
        }
        return dimensions;
    }

    /**
     * BCM_FACT<br>
     * A on (FEN=A.FEN)<br>
     * B on (FY=B.FY)....
     */
    private void buildSQLFromPart() {
        List<IDimension> dimensions = collectDimension();
        sql.from().
                append(TableSchemaHelper.getFacTblName(condition.getMDModual().getNumber())).blank();
        for (IDimension dim : dimensions) {
            sql.joinInner(TableSchemaHelper.getDimTblName(dim, condition.getMDModual()),
                    (DimTableDef.searchByCode(dim.getUqCode())).getPK(),
                    TableSchemaHelper.getFacTblFkName(dim)).newLine();
        }
    }

    /**
     * FEN = '18'	="ABC"	="CNY"...
     */
    private void buildSQLCommonWherePart() {
        sql.where();
        boolean hasMoreOne = false;
        // Each common member adds FACT.<column> = its number, joined by AND; two members of the
        // same dimension would put two equalities on the same column.
        for (IDimMember member : condition.getCommomFilterMembers()) {
            if (hasMoreOne) {
                sql.and();
            }
            sql.equal(
                    (DimTableDef.searchByCode(member.getDimension().getUqCode())).getFacFkName(),
                    member.getNumber()).newLine();
            hasMoreOne = true;
        }
    }

    /**
     * (FY = 2018 OR FY=2019) AND（P=1 OR P=13） AND （PROC='00' OR PROC='03'）...
     */
    private void buildSQLVariateWherePart() {
        // Joined to the common conditions with AND, with the whole variable part inside one pair
        // of parentheses.
        sql.and();
        sql.append("(");
        boolean hasMoreOne = false;
        List<IDimension> dimensions = collectDimension();
        Set<Object> params = new HashSet<Object>();
        for (IDimension dim : dimensions) {
            if (hasMoreOne) {
                sql.and();
            }
            params.clear();
            // Values come from each dimension's own member list, not from the condition's members.
            // The set drops duplicate numbers and is cleared per dimension, so each IN gets only
            // its own dimension's values.
            for (IDimMember member : dim.getMembers()) {
                params.add(member.getNumber());
            }
            sql.in((DimTableDef.searchByCode(dim.getUqCode())).getFacFkName(),
                    params).
                    newLine();
            hasMoreOne = true;
        }
        sql.append(")");
    }

}
