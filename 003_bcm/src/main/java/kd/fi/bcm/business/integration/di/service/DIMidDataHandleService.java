/*
 * Builds an import table and a compare table for one integration scheme and period, taking their
 * columns from the scheme's source business table, then records both in a di_tableroute row.
 * doCreate calls createTargetTable. In one transaction, createTargetTable drops both tables,
 * deletes the scheme's labels for the import table and calls createTable. createTable builds the
 * import DDL before the compare DDL because getImportTableDdl sets the impTablePkType field, which
 * subclass compare DDL reads.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;

/**
 * 创建、维护临时表场景
 *
 */
public class DIMidDataHandleService extends DIAbstractDataHandleService {

    @Override
    protected void doCreate(Pair<String, String> table, DynamicObject scheme, String yearNum, String periodNum) {
        long schemeId = scheme.getLong("id");
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("di_tableroute");
        String importTable = table.p1;
        String compTable = table.p2;
        // The route order is the numeric suffix after the last underscore of the import name, e.g.
        // t_imp_3 gives 3; a non-numeric suffix throws NumberFormatException before any table is
        // touched.
        int index = importTable.lastIndexOf("_");
        int order = Integer.parseInt(importTable.substring(index + 1));
        createTargetTable(scheme, importTable, compTable);
        route.set("order", order);
        route.set("scheme", schemeId);
        route.set("year", yearNum);
        route.set("period", periodNum);
        route.set("imptable", importTable);
        route.set("comptable", compTable);
        route.set("createtime", TimeServiceHelper.now());
        route.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{route});
    }

    /**
     * 创建db表、表标签
     *
     * @param scheme
     * @param importTable
     * @param compareTable
     */
    private void createTargetTable(DynamicObject scheme, String importTable, String compareTable) {
        try (TXHandle tx = TX.required()) {
            try {
                dropTable(importTable);
                dropTable(compareTable);
                // The scheme's labels of this table are deleted, then rebuilt from the source table
                // columns; those of the scheme's other tables stay.
                DeleteServiceHelper.delete("di_tablelabel", new QFilter[]{new QFilter("scheme", "=", scheme.getLong("id")), new QFilter("tablename", "=", importTable)});
                createTable(importTable, compareTable, scheme);
            } catch (Throwable e) {
                // Any failure in the drops, the label delete or the build marks the transaction
                // for rollback and is rethrown, so doCreate saves no route.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * create table
     *
     * @param importTable
     * @param compareTable
     * @param scheme
     */
    private void createTable(String importTable, String compareTable, DynamicObject scheme) {
        long schemeId = scheme.getLong("id");
        long modelId = scheme.getLong("model.id");
        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");
        // getMappingDim runs before getCopyTableDdl; the shared-target subclass fills its
        // extendMembers field here for the compare DDL to read.
        Pair<Set<String>, Collection<String>> mappingDim = this.getMappingDim(schemeId, modelId);
        String srcTable = scheme.getString("extendstable");
        List<FieldInfo> fields = DB.getFieldInfo(BCMConstant.DBROUTE, srcTable);
        Pair<Pair<String, String>, List<DynamicObject>> ddlPair = this.getImportTableDdl(schemeId, importTable, srcTable);
        // Metric and text columns take the source column's type when the scheme names an existing
        // column, else decimal(38,20) or varchar(20).
        String metricType = getMetricType(fields, singlemetric, "decimal(38,20)");
        String textType = getMetricType(fields, textfield, "varchar(20)");
        Pair<String, String> ddlCompare = this.getCopyTableDdl(compareTable, singlemetric, metricType, textfield, textType, mappingDim);
        // Each statement is lowercased with the English locale so names do not depend on the
        // platform locale; the order is import create, import key, compare create, compare key.
        DB.execute(BCMConstant.DBROUTE, ddlPair.p1.p1.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlPair.p1.p2.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p1.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p2.toLowerCase(Locale.ENGLISH));
        // Label rows are saved only after all DDL has run, and then both tables get indexes.
        SaveServiceHelper.save(ddlPair.p2.toArray(new DynamicObject[0]));
        createIndex(importTable, compareTable);
    }

    /**
     * 获取临时数据表ddl
     *
     * @param schemeId  方案id
     * @param tableName 表名
     * @param srcTable  源业务表表名
     * @return
     */
    private Pair<Pair<String, String>, List<DynamicObject>> getImportTableDdl(long schemeId, String tableName, String srcTable) {
        List<FieldInfo> fields = DB.getFieldInfo(BCMConstant.DBROUTE, srcTable);
        List<String> srcPrimaryKey = DB.getPrimaryKeys(BCMConstant.DBROUTE, srcTable);
        // The import key is each source key column with an f prefix plus fexecuteid, e.g. source
        // key id gives fid,fexecuteid, so a source row can appear once per execution.
        List<String> primaryKey = new ArrayList<>(10);
        srcPrimaryKey.forEach(key -> primaryKey.add("f" + key));
        primaryKey.add("fexecuteid");

        StringBuilder sb = new StringBuilder();
        appendCreate(sb, tableName);
        buildSql(sb, "fexecuteid", "bigint");
        List<DynamicObject> objectList = new ArrayList<>(10);
        for (FieldInfo fieldInfo : fields) {
            addTableLabelObj(objectList, schemeId, tableName, fieldInfo.getFieldName(), fieldInfo.getDataType());
            buildSql(sb, "f" + fieldInfo.getFieldName(), transformFileType(fieldInfo.getDataType()));
            // Key matching is case-sensitive; with a composite key the last key column in field
            // order sets the type, and with no key the field keeps its earlier value.
            if (srcPrimaryKey.contains(fieldInfo.getFieldName())) {
                this.impTablePkType = transformFileType(fieldInfo.getDataType());
            }
        }
        buildSql(sb, "fdatafrom", "char(1)");
        // The last character written by buildSql is overwritten with ')' to close the column list.
        sb.setCharAt(sb.length() - 1, ')');
        sb.append(";");
        // 拼接主键
        String pk = String.join(",", primaryKey);
        String pkSql = buildPkSql(tableName, pk);
        return Pair.onePair(Pair.onePair(sb.toString(), pkSql), objectList);
    }

    /**
     * 获取指标列对应的源表数据类型
     *
     * @param fields          源表列信息
     * @param singlemetric    方案上配置的指标列数据字段名称
     * @param metricType      默认的指标列类型
     * @return
     */
    private String getMetricType(List<FieldInfo> fields, String singlemetric, String metricType) {
        // The first column whose name exactly equals the configured name wins; a null name throws
        // NullPointerException when the source has any column.
        for (FieldInfo field : fields) {
            if (singlemetric.equals(field.getFieldName())) {
                metricType = transformFileType(field.getDataType());
                break;
            }
        }
        return metricType;
    }

}
