/*
 * Prepares one import and compare table pair for a scheme and wires it into ISC data copying.
 * doCreate first rebuilds both tables and their label rows inside a transaction. It then registers
 * the import table as an ISC metadata object through the ISC service and builds a data-copy task
 * from the source schema into that object. Last, it saves a di_tableroute row that links scheme,
 * period, tables, target object and task. Import-table columns are "f" plus each source property
 * name, together with fexecuteid and fdatafrom.
 */
package kd.fi.bcm.business.integration.di.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class DIDataHandleService extends DIAbstractDataHandleService {

    @Override
    protected void doCreate(Pair<String, String> table, DynamicObject scheme, String yearNum, String periodNum) {
        // table.p1 is the import table and table.p2 the compare table; the route saved at the end
        // records both.
        long schemeId = scheme.getLong("id");
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("di_tableroute");
        //创建表&集成复制任务
        String importTable = table.p1;
        String compTable = table.p2;
        int index = importTable.lastIndexOf("_");
        // The import name must end in "_<integer>", or parseInt throws. For example, "imp_3" gives
        // order 3, which becomes the route order and the task number "<schemeId>_3".
        int order = Integer.parseInt(importTable.substring(index + 1));
        Long srcId = scheme.getLong("sourceobj_id");
        Long tarDsId = scheme.getLong("targetsys_id");
        DynamicObject src = BusinessDataServiceHelper.loadSingle(srcId, "isc_metadata_schema");
        //建表
        createTargetTable(scheme, src, importTable, compTable);
        //目标数据源
        DynamicObject iscDs = BusinessDataServiceHelper.loadSingle(tarDsId, "isc_data_source");
        //创建可视化数据对象
        Long tarId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
                "syncMetaData", new Object[]{iscDs.getString("number"), "TABLE", importTable + "@bcm"});
        // The id comes from syncing the freshly created import table (suffixed "@bcm"), so
        // createTargetTable must run before the service call.
        DynamicObject tar = BusinessDataServiceHelper.loadSingle(tarId, "isc_metadata_schema");
        //创建集成复制任务并保存
        DynamicObject dataCopy = this.createDataCopy(schemeId + "_" + order, src, tar);
        //路由表数据
        route.set("order", order);
        route.set("scheme", schemeId);
        route.set("year", yearNum);
        route.set("period", periodNum);
        route.set("imptable", importTable);
        route.set("comptable", compTable);
        route.set("targetobj", tarId);
        // Works because createDataCopy assigns the id itself and saves before returning.
        route.set("iscdatacopy", dataCopy.getLong("id"));
        route.set("createtime", TimeServiceHelper.now());
        route.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{route});
    }

    private DynamicObject createDataCopy(String number, DynamicObject src, DynamicObject tar) {
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        // The id is set before saving so that the caller can read it back from the returned
        // object.
        dc.set("id", GlobalIdUtil.genGlobalLongId());
        dc.set("source_schema", src);
        dc.set("data_source", src.get("group"));
        dc.set("target_schema", tar);
        dc.set("data_target", tar.get("group"));
        dc.set("mode", "BreakOnError");
        dc.set("number", number + "@bcm");
        dc.set("name", String.format(ResManager.loadResFormat("合并集成-%s", "DIDataHandleService_1",
                "fi-bcm-business", new Object[0]), number));
        dc.set("proxy_user", "#{creator}");
        dc.set("creator", RequestContext.get().getCurrUserId());
        dc.set("createtime", new Timestamp(System.currentTimeMillis()));
        // fexecuteid appears both in this script and in a fixed-value entry below;
        // getImportTableDdl also always puts it in the import table's primary key.
        dc.set("mapping_script", "tar.fexecuteid=params.executeid;");
        dc.set("mapping_script_tag", "tar.fexecuteid=params.executeid;");
        MainEntityType mainEntity = (MainEntityType) dc.getDataEntityType();
        EntityType entryType = mainEntity.getAllEntities().get("mapping_entries");
        DynamicObjectCollection items = dc.getDynamicObjectCollection("mapping_entries");
        DynamicObjectCollection properties = src.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject prop : properties) {
            DynamicObject item = new DynamicObject(entryType);
            item.set("mapping_tar_column", "f" + prop.getString("prop_name"));
            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            item.set("candidate_key", isPrimaryKey);
            item.set("mapping_src_column", prop.getString("prop_name"));
            items.add(item);
        }
        DynamicObject item = new DynamicObject(entryType);
        item.set("mapping_tar_column", "fexecuteid");
        item.set("candidate_key", true);
        item.set("fixed_value", 100);
        items.add(item);
        DynamicObject datafrom = new DynamicObject(entryType);
        datafrom.set("mapping_tar_column", "fdatafrom");
        datafrom.set("candidate_key", false);
        //0-模型
        datafrom.set("fixed_value", '0');
        items.add(datafrom);
        SaveServiceHelper.save(new DynamicObject[]{dc});
        return dc;
    }

    /**
     * Any Throwable thrown while dropping, deleting labels or creating tables, including the
     * empty-property KDBizException from createTable, marks the transaction for rollback and is
     * rethrown to doCreate.
     */
    private void createTargetTable(DynamicObject scheme, DynamicObject src, String importTable, String compareTable) {
        // Dropping both tables, deleting the scheme's label rows of this table and re-creating the
        // tables happen in one required transaction.
        try (TXHandle tx = TX.required()) {
            try {
                //删除导入表，比较表和标签表
                this.dropTable(importTable);
                this.dropTable(compareTable);
                DeleteServiceHelper.delete(
                        "di_tablelabel",
                        new QFilter[]{new QFilter("scheme", "=", scheme.getLong("id")), new QFilter("tablename", "=", importTable)}
                );
                //创建表
                createTable(src, importTable, compareTable, scheme);
            } catch (Throwable e) {
                // Without this mark, closing the handle would not roll back the label deletions
                // made before the failure.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 创建导入表、比较表(建表)
     */
    private void createTable(DynamicObject src, String importTable, String compareTable, DynamicObject scheme) {
        // The metric column type defaults to decimal(38,20) and the text column type to
        // varchar(20). Each is replaced by the transformed data_type of the source property whose
        // name equals singlemetric or textfield. The four DDL statements run lower-cased, in
        // order: import create, import key, compare create, compare second statement. Label rows
        // are saved only after that, and indexes are built last.
        long schemeId = scheme.getLong("id");
        long modelId = scheme.getLong("model.id");
        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");

        //获取映射维度
        Pair<Set<String>, Collection<String>> mappingDim = getMappingDim(schemeId, modelId);

        DynamicObjectCollection properties = src.getDynamicObjectCollection("prop_entryentity");
        // Raised before any DDL runs, but after createTargetTable has already dropped the old
        // tables within the same transaction.
        if (properties == null || properties.size() < 1) {
            throw new KDBizException(ResManager.loadKDString("源对象属性为空，请选择其它集成对象。", "DIDataHandleService_0", "fi-bcm-business", new Object[0]));
        }
        //凭证导入表创建
        Pair<Pair<String, String>, List<DynamicObject>> ddlPair = getImportTableDdl(schemeId, importTable, properties);
        String metricType = "decimal(38,20)";
        metricType = getMetricType(properties, singlemetric, metricType);
        String textType = "varchar(20)";
        textType = getMetricType(properties, textfield, textType);
        Pair<String, String> ddlCompare = getCopyTableDdl(compareTable, singlemetric, metricType, textfield, textType, mappingDim);
        DB.execute(BCMConstant.DBROUTE, ddlPair.p1.p1.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlPair.p1.p2.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p1.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p2.toLowerCase(Locale.ENGLISH));
        SaveServiceHelper.save(ddlPair.p2.toArray(new DynamicObject[]{}));
        //建索引
        createIndex(importTable, compareTable);
    }


    /**
     * The first property whose prop_name equals the given field decides the type; with no match
     * the passed default is returned. Example: textfield "memo" whose data_type transforms to
     * varchar(100) gives varchar(100) instead of varchar(20). The field name must be non-null,
     * since equals is called on it.
     */
    private String getMetricType(DynamicObjectCollection properties, String singlemetric, String metricType) {
        for (DynamicObject prop : properties) {
            if (singlemetric.equals(prop.getString("prop_name"))) {
                //读取维度应该设置的度量字段
                metricType = transformFileType(prop.getString("data_type"));
                break;
            }
        }
        return metricType;
    }

    /**
     * 获取凭证导入表ddl 且在过程中创建标签对象
     */
    private Pair<Pair<String, String>, List<DynamicObject>> getImportTableDdl(Long schemeId, String tableName,
                                                                              DynamicObjectCollection properties) {
        // Builds the CREATE TABLE text, starting with fexecuteid bigint. It adds one "f"+prop_name
        // column per property with its transformed type, and one label object per column using
        // prop_label, then ends with fdatafrom char(1). The key statement comes from buildPkSql.
        StringBuilder sb = new StringBuilder();
        this.appendCreate(sb, tableName);
        this.buildSql(sb, "fexecuteid", "bigint");
        List<DynamicObject> objectList = new ArrayList<>(10);
        Set<String> primaryKey = new HashSet<>();
        for (DynamicObject prop : properties) {
            // Names longer than 22 characters are rejected before anything is appended, so a
            // column name is at most 23 characters with the "f" prefix.
            if (prop.getString("prop_name").length() > 22) {
                throw new KDBizException(ResManager.loadKDString("方案集成源对象或表字段长度不能超过20", "DIExecuteDetailPlugin_0",
                        "fi-bcm-formplugin", new Object[]{}));
            }
            this.addTableLabelObj(objectList, schemeId, tableName, "f" + prop.getString("prop_name"), prop.getString("prop_label"));
            String fPropName = "f" + prop.getString("prop_name");
            String dataType = prop.getString("data_type");
            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            if (isPrimaryKey) {
                primaryKey.add(fPropName);
                // With several primary-key properties, impTablePkType ends up holding the type of
                // the last one met in the loop.
                impTablePkType = transformFileType(dataType);
            }
            this.buildSql(sb, fPropName, transformFileType(dataType));
        }
        //加入调度主键
        primaryKey.add("fexecuteid");
        String pksql = buildPkSql(tableName, String.join(",", primaryKey));
        this.buildSql(sb, "fdatafrom", "char(1)");
        // Replaces the last character written by buildSql with the closing parenthesis.
        sb.setCharAt(sb.length() - 1, ')');
        sb.append(";");
        return Pair.onePair(Pair.onePair(sb.toString(), pksql), objectList);
    }
}
