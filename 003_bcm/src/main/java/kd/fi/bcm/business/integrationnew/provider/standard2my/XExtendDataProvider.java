/*
 * Reads rows from the extension table named by the scheme's "extendstable" field using a
 * hand-built SQL statement. doLoadData takes org, year, period and currency from the first four
 * entries of the "inputs4Serviceflow" custom parameter. getSql selects fid plus one column per
 * base entity of the scheme and filters on the four mapped dimension columns and any extra
 * attribute filters. buildResultSet runs the statement and renames the columns. getSql fills
 * plainColumns and stores "singleDimMap" in the context, and buildResultSet reads both, so getSql
 * must run first.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.enums.ExFilterEnum;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class XExtendDataProvider extends AbstractDataProvider {

    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(XExtendDataProvider.class);
    private String table_number;
    /**
     * Lower-cased base entity numbers that exist in the table without the "f" prefix. The set is
     * filled by getSql and never cleared, so repeated loads on one instance add to it.
     */
    private final Set<String> plainColumns = new HashSet<>();

    public XExtendDataProvider(IIntegrateContext ctx) {
        super(ctx);
        DynamicObject schemeDy = BusinessDataServiceHelper.loadSingleFromCache(_ctx.getSchema().p1, "bcm_isscheme",
                "extendstable");
        this.table_number = schemeDy.getString("extendstable");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected IDataSet<IRow> doLoadData() {
        // The list must hold at least four entries, in the order org, year, period, currency.
        List<String> inputs = (List<String>) _ctx.getCustomParam("inputs4Serviceflow");
        String sql = getSql(inputs.get(0), inputs.get(1), inputs.get(2), inputs.get(3));
        log.info(String.format("XExtendDataProvider-[%s] sql:%s", _ctx.getSchema().p2, sql));
        return buildResultSet(sql);
    }

    @SuppressWarnings("unchecked")
    private String getSql(String org, String fy, String period, String currency) {

        // setSingleDimMap also stores the map in the context, where buildResultSet later reads it.
        Map<String, String> singleDimMap = setSingleDimMap();
        Set<String> attrSet = getAttrSet();
        Map<Object, DynamicObject> baseentlist = BusinessDataServiceHelper.loadFromCache("bcm_isbaseentlist",
                "number", new QFilter("scheme", "=", _ctx.getSchema().p1).toArray());

        StringBuilder selector = new StringBuilder();
        // fid is selected as is when the table has that column, otherwise as "ffid".
        selector.append(turnTheAttr(attrSet, "fid")).append(", ");
        baseentlist.values().forEach(entry -> {
            String number = entry.getString("number");
            // Example: base entity "Account" with an "account" column is recorded as plain and
            // selected as "Account". A "remark" entity with no such column is selected as
            // "fremark".
            if (attrSet.contains(number.toLowerCase())) {
                plainColumns.add(number.toLowerCase());
            }
            selector.append(turnTheAttr(attrSet, number)).append(",");
        });

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(selector.substring(0, selector.length() - 1)).append(" FROM ").append(table_number);
        // The keys "Entity", "Year", "Period" and "Currency" must be present in the map, because a
        // missing key passes null to turnTheAttr and attr.toLowerCase throws a
        // NullPointerException.
        sql.append(" WHERE ").append(turnTheAttr(attrSet, singleDimMap.get("Entity"))).append(" = '").append(escapeLiteral(org)).append("'");
        sql.append(" AND ").append(turnTheAttr(attrSet, singleDimMap.get("Year"))).append(" = '").append(escapeLiteral(fy)).append("'");
        sql.append(" AND ").append(turnTheAttr(attrSet, singleDimMap.get("Period"))).append(" = '").append(escapeLiteral(period)).append("'");
        sql.append(" AND ").append(turnTheAttr(attrSet, singleDimMap.get("Currency"))).append(" = '").append(escapeLiteral(currency)).append("'");
        addExAttrFilter(sql, (Map<Long, Map<String, Object>>) _ctx.getCustomParam("exAttrMap"), attrSet);
        sql.append(";");

        return sql.toString();
    }

    // Doubles single quotes so a value cannot leave its SQL string literal.
    private String escapeLiteral(String value) {
        // Example: O'Brien becomes O''Brien. A null result is appended by StringBuilder as the
        // text null.
        return value == null ? null : value.replace("'", "''");
    }

    // Numeric values are written as numbers; anything else is written as a string literal.
    private String comparableLiteral(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Example: " 12.5 " parses, so it is written unquoted as 12.5, while "abc" fails to
            // parse and becomes 'abc'.
            new BigDecimal(value.trim());
            return value.trim();
        } catch (NumberFormatException e) {
            return "'" + escapeLiteral(value) + "'";
        }
    }

    // Attributes that are not plain table columns are stored under an "f"-prefixed column name.
    private String turnTheAttr(Set<String> attrSet, String attr) {
        // The lookup is case-insensitive because attrSet holds lower-cased names, but the name is
        // returned in its original case, so "Entity" stays "Entity" when an "entity" column exists
        // and becomes "fEntity" when it does not.
        if (attrSet.contains(attr.toLowerCase())) {
            return attr;
        }
        return "f" + attr;
    }

    private Set<String> getAttrSet() {
        // Column names are lower-cased so that turnTheAttr and the filter check can compare
        // case-insensitively.
        List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, table_number);
        Set<String> attrSet = new HashSet<>();
        columnNames.forEach(e -> attrSet.add(e.toLowerCase()));
        return attrSet;
    }

    private Map<String, String> setSingleDimMap() {

        // Only mappings of type "1" for this scheme are read. Each maps its first target entry's
        // dimension number to its first source entry's dimension number. A later mapping for the
        // same target overwrites an earlier one, and an empty entry collection makes get(0) throw.
        Map<String, String> singleDimMap = new HashMap<>(16);
        QFilter schemeQf = new QFilter("scheme", "=", _ctx.getSchema().p1);
        QFilter mappedtypeQf = new QFilter("mappedtype", "=", "1");
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_isdimmap").getAllFields().keySet()),
                new QFilter[]{schemeQf, mappedtypeQf});

        for (DynamicObject obj : load) {
            singleDimMap.put(
                    obj.getDynamicObjectCollection("isdimmaptargentry").get(0)
                            .getDynamicObject("tagdimension").getString("number"),
                    obj.getDynamicObjectCollection("isdimmapsrcentry").get(0)
                            .getDynamicObject("srcdimension").getString("number"));
        }
        _ctx.putCustomParam("singleDimMap", singleDimMap);
        return singleDimMap;
    }

    private void addExAttrFilter(StringBuilder sql, Map<Long, Map<String, Object>> customParam, Set<String> attrSet) {
        // With no extra-attribute parameter, the statement keeps only the four dimension filters.
        if (customParam == null) {
            return;
        }
        for (Map<String, Object> map : customParam.values()) {
            String datafiltercondition = (String) map.get("datafiltercondition");
            String filtervalue = (String) map.get("filtervalue");
            String filternumber = (String) map.get("filternumber");
            // Example: "Remark" becomes "remark", then "fremark" when no "remark" column exists.
            // If "fremark" is not a column either, the check below throws
            // IllegalArgumentException.
            filternumber = (filternumber == null) ? "" : filternumber.toLowerCase();
            filternumber = turnTheAttr(attrSet, filternumber);
            if (!attrSet.contains(filternumber.toLowerCase())) {
                throw new IllegalArgumentException("Unknown filter column: " + filternumber);
            }
            // A condition code that matches none of the branches adds no clause for that entry.
            if (ExFilterEnum.CONTAIN.getCode().equals(datafiltercondition)) {
                sql.append(" AND ").append(filternumber).append(" like '%").append(escapeLiteral(filtervalue)).append("%'");
            } else if (ExFilterEnum.NOT_CONTAIN.getCode().equals(datafiltercondition)) {
                sql.append(" AND ").append(filternumber).append(" not like '%").append(escapeLiteral(filtervalue)).append("%'");
            } else if (ExFilterEnum.EQUAL.getCode().equals(datafiltercondition)) {
                sql.append(" AND ").append(filternumber).append(" = '").append(escapeLiteral(filtervalue)).append("'");
            } else if (ExFilterEnum.NOT_EQUAL.getCode().equals(datafiltercondition)) {
                sql.append(" AND ").append(filternumber).append(" <> '").append(escapeLiteral(filtervalue)).append("'");
            } else if (ExFilterEnum.STARTWITH.getCode().equals(datafiltercondition)) {
                sql.append(" AND ").append(filternumber).append(" like '").append(escapeLiteral(filtervalue)).append("%'");
            } else if (ExFilterEnum.ENDWITH.getCode().equals(datafiltercondition)) {
                sql.append(" AND ").append(filternumber).append(" like '%").append(escapeLiteral(filtervalue)).append("'");
            } else if (ExFilterEnum.NULL.getCode().equals(datafiltercondition)) {
                sql.append(" AND ").append(filternumber).append(" is null");
            } else if (ExFilterEnum.NOT_NULL.getCode().equals(datafiltercondition)) {
                sql.append(" AND ").append(filternumber).append(" is not null");
            } else if (ExFilterEnum.GREATER_THAN.getCode().equals(datafiltercondition)) {
                // Greater-than and less-than use comparableLiteral, so numeric values are compared
                // as numbers rather than as strings.
                sql.append(" AND ").append(filternumber).append(" > ").append(comparableLiteral(filtervalue));
            } else if (ExFilterEnum.LESS_THAN.getCode().equals(datafiltercondition)) {
                sql.append(" AND ").append(filternumber).append(" < ").append(comparableLiteral(filtervalue));
            }
        }
    }


    @SuppressWarnings("unchecked")
    private StdMdDataSet buildResultSet(String sql) {
        // The map was stored in the context by setSingleDimMap during getSql.
        Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
        StdMdDataSet rowSet = new StdMdDataSet();
        // The try-with-resources block closes the DataSet even when reading a row fails.
        try (DataSet dataSet = DB.queryDataSet(table_number, BCMConstant.DBROUTE, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                StdMdRow mdRow = new StdMdRow();
                for (Field field : dataSet.getRowMeta().getFields()) {
                    Object v = row.get(field.getName());
                    // Null and empty-string values are skipped, so such columns are absent from
                    // the row.
                    if (v != null && StringUtils.isNotEmpty(v.toString())) {
                        // Mapped dimension columns keep their names; others lose the first
                        // character, undoing the "f" prefix, e.g. "famount" becomes "amount".
                        // Base entity columns stored without the prefix also keep their names.
                        mdRow.put(singleDimMap.values().contains(field.getName())
                                || plainColumns.contains(field.getName().toLowerCase()) ? field.getName() : field.getName().substring(1), v);
                    }
                }
                rowSet.addRow(mdRow);
            }
        }
        // Logs the scheme name and the number of rows loaded.
        log.info(String.format("XExtendDataProvider-[%s] loadData size:%s", _ctx.getSchema().p2, rowSet.getSize()));
        return rowSet;
    }
}
