/*
 * Sets up the data table and mapping records for an integration scheme's extension dimensions and
 * extension fields. insertDimPerData is the entry point. It first reads the extension model's
 * dimensions and fields into the ordered maps. Then, in one transaction, it creates the table,
 * saves one base-entry record and one dimension-mapping record per dimension and field, and saves
 * a replace-mode import mode for the scheme. The maps are shared state filled in that order, so
 * createDimMapping depends on createBaseEntryList having already filled baseEntryNumber2Id.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * description: 针对集成方案中的扩展字段和扩展维度做维度映射设置。
 *
 */
public class ExtendDim4ISSchemeService {

    /**
     * Dimensions every scheme gets whatever its extension model holds; their order sets the first
     * table columns, the first base entries and mapping sequences 1 to 7.
     */
    private static final List<String> fixedDimension = Arrays.asList(
            "Entity", "Year", "Period", "Scenario", "Process", "Currency", "AuditTrail");
    /**
     * Extension dimension number to name, kept in the extension model's sequence order; filled by
     * initExtendFieldData.
     */
    Map<String, String> dimNumber2Name = new LinkedHashMap<>();
    /**
     * Extension field number to (name, data type index, field id). For enum fields the data type
     * is replaced by the enum item's type, or by text when no enum item is set. The data type then
     * decides the column type in createTable.
     */
    Map<String, Tuple<String,String,Long>> fieldNumber2Name_DT_ID = new LinkedHashMap<>();
    /**
     * Base-entry number (such as fentity) to the id of the saved base entry; createBaseEntryList
     * fills it and createDimMapping reads it to link each mapping to its source.
     */
    Map<String, Object> baseEntryNumber2Id = new HashMap<>();
    /**
     * Scheme being set up; read for its table name, ids and extension model, and updated in memory
     * with enable and importmodeid.
     */
    DynamicObject schemeDy;

    public ExtendDim4ISSchemeService(final DynamicObject schemeDy) {
        this.schemeDy = schemeDy;
    }

    /**
     * Does nothing when the table or its $map table already exists, so setup runs once per scheme.
     * The field maps are filled before the transaction opens, then the four steps run in order
     * inside it. Any exception marks the transaction for rollback and is rethrown as a
     * KDBizException carrying only the original message.
     */
    public void insertDimPerData() {
        final String table = schemeDy.getString("extendstable");
        if (DB.exitsTable(new DBRoute("bcm"), table)
                || DB.exitsTable(BCMConstant.DBROUTE, table + "$map")) {
            return;
        }
        final Object id = schemeDy.get("id");
        final Long modelId = schemeDy.getLong("model.id");
        // Only the in-memory scheme changes here; this class never saves schemeDy itself.
        schemeDy.set("enable", true);
        initExtendFieldData(modelId, schemeDy.getLong("extendsmodel.id"));
        try (TXHandle tx = TX.required()) {
            try {
                //创建表
                createTable(table);
                //创建基础数据列表
                createBaseEntryList(id);
                //创建映射关系
                createDimMapping(id, modelId);
                //创建导入方式
                createImportModel(id, modelId);
            } catch (Exception e) {
                // Marks the whole transaction for rollback, so saves made by earlier steps in it
                // are discarded along with the failing step.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * Loads the extension model's dimensions and fields, ordered by sequence, into the two
     * LinkedHashMaps. That insertion order later sets the column order and the mapping sequence
     * numbers.
     */
    private void initExtendFieldData(Long modelId, Long extendsmodelId) {
        //扩展维度类型
        BusinessDataServiceHelper.loadFromCache("bcm_extmodeldim", "id,dimension.number,dimension.name", new QFilter(
                "extmodelid", "=", extendsmodelId).toArray(), "sequence").values().forEach(f -> {
                    String s = dimNumber2Name.put(f.getString("dimension.number"), f.getString("dimension.name"));
                });
        //扩展字段
        BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield", "id,extfield.number,extfield.name,extfield.datatype, extfield.id", new QFilter(
                "extmodelid", "=", extendsmodelId).toArray(), "sequence").values().forEach(f -> {
                    Tuple<String, String, Long> tuple = fieldNumber2Name_DT_ID.put(f.getString("extfield.number"),
                            Tuple.create(f.getString("extfield.name"), f.getString("extfield.datatype"), f.getLong("extfield.id")));
                });
        // Collects the ids of enum-typed fields; when there are none, the extension-structure
        // lookup is skipped.
        List<Long> enumFields = new ArrayList<>(4);
        for (Tuple<String, String, Long> entry : fieldNumber2Name_DT_ID.values()) {
            if (entry.p2.equals(DataTypeEnum.ENUMTP.getOIndex()))
                enumFields.add(entry.p3);
        }
        if (enumFields.isEmpty())
            return;

        // Looks up the enum fields by id and matches them back to the map by number. Each match is
        // rewritten with the same name and id but the enum item's data type, so an enum whose item
        // is a currency type gets a decimal column.
        BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "number, enumitem", new QFilter("id", "in", enumFields).toArray())
                .values().forEach(e -> {
                    DynamicObject enumitem = e.getDynamicObject("enumitem");
                    String field = e.getString("number");
                    Tuple<String, String, Long> tuple = fieldNumber2Name_DT_ID.get(field);
                    if (enumitem != null) {
                        fieldNumber2Name_DT_ID.put(field, Tuple.create(tuple.p1, enumitem.getString("datatype"), tuple.p3));
                    } else {
                        // 如果找不到枚举，默认按文本处理
                        fieldNumber2Name_DT_ID.put(field, Tuple.create(tuple.p1, DataTypeEnum.TXT.getOIndex(), tuple.p3));
                    }
                });
    }


    /**
     * Builds one CREATE TABLE statement guarded by a KSQL_USERTABLES check. It then adds a primary
     * key on FID and an index, each guarded by a KSQL_INDEXES check, so objects that already exist
     * are not created again.
     */
    private void createTable(String table) {
        // Column types: dimension columns hold up to 50 characters, text fields 200, numeric
        // fields 34 digits with 15 after the point.
        String cont = "VARCHAR(50) ";//维度
        String textCont = "VARCHAR(200) ";//文本
        String fMoneyCont = "decimal(34,15) ";
        String dateCont = "DATETIME";

        StringBuilder sbDDL = new StringBuilder();
        sbDDL.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '")
                .append(table)
                .append("')   CREATE TABLE ")
                .append(table)
                .append(" (FID BIGINT DEFAULT 0 NOT NULL,")
                .append(" FSSID BIGINT DEFAULT 0 NOT NULL,")
                .append(" FSOID VARCHAR(100) DEFAULT '' NOT NULL,");

        // Dimension columns are named F plus the number as written; the field columns below are
        // upper-cased.
        for (String s : fixedDimension) {
            sbDDL.append("F").append(s).append(" ").append(cont).append(",");
        }
        for (String s : dimNumber2Name.keySet()) {
            sbDDL.append("F").append(s).append(" ").append(cont).append(",");
        }
        // A field whose data type is none of text, the four numeric types or date gets no column.
        for (Entry<String, Tuple<String, String, Long>> entry : fieldNumber2Name_DT_ID.entrySet()) {
            String fileId = entry.getKey();
            String dataType = entry.getValue().p2;
            if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
                sbDDL.append("F").append(fileId.toUpperCase(Locale.ENGLISH)).append(" ").append(textCont).append(",");
            } else if (dataType.equals(DataTypeEnum.CURRENCY.getOIndex()) ||
                    dataType.equals(DataTypeEnum.UNCURRENCY.getOIndex()) ||
                    dataType.equals(DataTypeEnum.PROPORTION.getOIndex()) ||
                    dataType.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                sbDDL.append("F").append(fileId.toUpperCase(Locale.ENGLISH)).append(" ").append(fMoneyCont).append(",");
            } else if (dataType.equals(DataTypeEnum.DATETP.getOIndex())) {
                sbDDL.append("F").append(fileId.toUpperCase(Locale.ENGLISH)).append(" ").append(dateCont).append(",");
            }
        }
        // Every column clause ends with a comma, and the seven fixed dimensions guarantee at least
        // one, so dropping the last character removes the trailing comma. Example: with one
        // currency field amt the statement ends FAuditTrail VARCHAR(50) ,FAMT decimal(34,15) );
        DB.execute(new DBRoute("bcm"), sbDDL.substring(0, sbDDL.length() - 1) + ");");

        //PK
        DB.execute(new DBRoute("bcm"), "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'PK_" + table + "') ALTER  TABLE " + table + " ADD CONSTRAINT PK_" + table + " PRIMARY KEY( FID );");
        //INDEX
        DB.execute(new DBRoute("bcm"), "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + table + "') CREATE INDEX IDX_" + table + " ON " + table + " ( FENTITY,FYEAR,FPERIOD,FCURRENCY );");
    }

    /**
     * Creates a bcm_isbaseentlist record for each fixed dimension, extension dimension and
     * extension field and saves them in one call. It then records each saved record's id under its
     * number. Fixed dimension names come from DimEntityNumEnum, falling back to the extension
     * model's name; extension fields use entitynumber bcm_structofextend.
     */
    private void createBaseEntryList(Object schemeId) {
        boolean isFalse = false;
        List<DynamicObject> dyList = new ArrayList<>(16);
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<String> allDim = new ArrayList<>(fixedDimension.size());
        allDim.addAll(fixedDimension);
        allDim.addAll(dimNumber2Name.keySet());
        for (String number : allDim) {
            DynamicObject baseEntry = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
            baseEntry.set("number", changeNumber(number));
            String name = DimEntityNumEnum.getNameByNumber(number);
            if (StringUtils.isEmpty(name))
                name = dimNumber2Name.get(number);
            baseEntry.set("name", name);
            baseEntry.set("entitynumber", DimEntityNumEnum.getEntieyNumByNumber(number));
            baseEntry.set("scheme", schemeId);
            baseEntry.set("issys", isFalse);
            baseEntry.set("creator", currUserId);
            baseEntry.set("createtime", date);
            dyList.add(baseEntry);
        }
        for (Entry<String, Tuple<String, String, Long>> entry : fieldNumber2Name_DT_ID.entrySet()) {
            DynamicObject baseEntry = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
            baseEntry.set("number", changeNumber(entry.getKey()));
            baseEntry.set("name", entry.getValue().p1);
            baseEntry.set("entitynumber", "bcm_structofextend");
            baseEntry.set("scheme", schemeId);
            baseEntry.set("issys", isFalse);
            baseEntry.set("creator", currUserId);
            baseEntry.set("createtime", date);
            dyList.add(baseEntry);
        }
        SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));
        // If two numbers become equal after lower-casing, the later record's id wins in
        // baseEntryNumber2Id.
        dyList.forEach(dy -> {
            baseEntryNumber2Id.put(dy.getString("number"), dy.get("id"));
        });
    }

    /**
     * Base-entry number form, for example Year becomes fyear.
     */
    private String changeNumber(final String number) {
        return "f" + number.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Saves one import mode in replace mode, tied to the model's AuditTrail dimension, and links
     * it to the scheme in memory. When the model has no AuditTrail dimension, the dimension field
     * is set to null.
     */
    private void createImportModel(Object schemeId, Long modelId) {
        DynamicObject importModelDy = BusinessDataServiceHelper.newDynamicObject("bcm_isimportmode");
        QFilter atQf = new QFilter("model", QCP.equals, modelId);
        atQf.and("number", QCP.equals, "AuditTrail");
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        DynamicObject atDimension = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id", atQf.toArray());
        importModelDy.set("scheme", schemeId);
        importModelDy.set("importmode", ISImpModeEnum.REPLACEIMPORT.getCode());
        importModelDy.set("dimension", atDimension);
        importModelDy.set("creator", currUserId);
        importModelDy.set("createdate", date);
        importModelDy.set("modifier", currUserId);
        importModelDy.set("modifydate", date);
        importModelDy.set("model", modelId);
        SaveServiceHelper.save(new DynamicObject[]{importModelDy});
        schemeDy.set("importmodeid", importModelDy);
    }

    /**
     * Builds one bcm_isdimmap record per fixed dimension, extension dimension and extension field,
     * numbered from 1 in that order, and saves them together. Scenario, Process and AuditTrail get
     * mapped type 2 with a default target member. All others get mapped type 1, with the matching
     * base entry as source.
     */
    private void createDimMapping(Object schemeId, Long modelId) {
        List<String> allDim = new ArrayList<>(10);
        allDim.addAll(fixedDimension);
        allDim.addAll(dimNumber2Name.keySet());
        allDim.addAll(fieldNumber2Name_DT_ID.keySet());
        // Collectors.toMap throws IllegalStateException if two dimensions of the model share a
        // number; an extension dimension absent from the model gets a null target below.
        Map<String, Object> dimNumber2Id = QueryServiceHelper.query("bcm_dimension", "number,id", new QFilter("model", QCP.equals, modelId).toArray()).stream().collect(Collectors.toMap(f -> f.getString("number"), f -> f.get("id")));
        //默认场景：MRpt（优先选择MRpt场景，如果不存在则选择第一个叶子场景成员）
        QFilter qfModel = new QFilter("model", "=", modelId);
        QFilter noShareNode = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        DynamicObject MRptDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_scenemembertree", "id, name, number",
                new QFilter("number", "=", "MRpt").and(qfModel).and(noShareNode).toArray());
        // When MRpt is missing, Scenario falls back to the first leaf by dseq, and this query
        // applies no storage-type filter; with no leaf at all, setup fails.
        if (MRptDy == null) {
            DynamicObjectCollection scenarios = QueryServiceHelper.query("bcm_scenemembertree", "id, name, number",
                    new QFilter("isleaf", "=", "1").and(qfModel).toArray(), "dseq");
            if (scenarios == null || scenarios.size() <= 0) {
                throw new KDBizException("Missing Scenario dimension member.");
            }
            MRptDy = scenarios.get(0);
        }
        //默认流程：EIRpt(优先选择EIRpt流程,如果不存在则提示没有EIRpt流程)
        DynamicObject EIRptDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", "id, name, number",
                new QFilter("number", "=", "EIRpt").and(qfModel).and(noShareNode).toArray());
        // Process and AuditTrail have no fallback member, so a missing EIRpt or EntityInput stops
        // the setup.
        if (EIRptDy == null) {
            throw new KDBizException("Missing Process dimension member: EIRpt.");
        }
        //默认审计轨迹：EntityInput(优先选择EntityInput审计轨迹,如果不存在则提示没有EntityInput)
        DynamicObject EntityInputDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id, name, number",
                new QFilter("number", "=", "EntityInput").and(qfModel).and(noShareNode).toArray());
        if (EntityInputDy == null) {
            throw new KDBizException("Missing AuditTrial dimension member: EntityInput.");
        }
        // Dimensions that take a fixed default member instead of a source mapping.
        Map<String, DynamicObject> targDefDim = new HashMap<>(3);
        targDefDim.put("Scenario", MRptDy);
        targDefDim.put("Process", EIRptDy);
        targDefDim.put("AuditTrail", EntityInputDy);


        int seq = 1;
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<DynamicObject> dimMappings = new ArrayList<>(allDim.size());
        for (String dimNumber : allDim) {
            DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
            dimMapping.set("scheme", schemeId);

            dimMapping.set("sequence", seq++);
            dimMapping.set("creator", currUserId);
            dimMapping.set("createtime", date);
            DynamicObjectCollection targCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
            DynamicObject dimMappingtarg = targCollections.addNew();
            dimMappingtarg.set("tagbyfrom", "1");
            // Extension fields point at their structure id and carry their data type; every other
            // entry points at the model dimension with that number.
            if (fieldNumber2Name_DT_ID.containsKey(dimNumber)) {
                dimMappingtarg.set("tagdimtype", "bcm_structofextend");
                dimMappingtarg.set("tagdimension", fieldNumber2Name_DT_ID.get(dimNumber).p3);
                dimMapping.set("datatype", fieldNumber2Name_DT_ID.get(dimNumber).p2);
            } else {
                dimMappingtarg.set("tagdimtype", "bcm_dimension");
                dimMappingtarg.set("tagdimension", dimNumber2Id.get(dimNumber));
            }
            dimMappingtarg.set("seq", 1);

            // Name lookup order: the DimEntityNumEnum name for fixed dimensions, then the
            // extension dimension name, then the field name.
            String name;
            if (fixedDimension.contains(dimNumber))
                name = DimEntityNumEnum.getNameByNumber(dimNumber);
            else if (dimNumber2Name.containsKey(dimNumber))
                name = dimNumber2Name.get(dimNumber);
            else
                name = fieldNumber2Name_DT_ID.get(dimNumber).p1;


            if (targDefDim.containsKey(dimNumber)) {
                dimMapping.set("number", dimNumber);
                dimMapping.set("name", name);
                dimMapping.set("mappedtype", "2");//默认

                //映射关系Target-默认值
                DynamicObjectCollection tagDefaultCollections = dimMappingtarg.getDynamicObjectCollection("isdimmaptargdefval");
                DynamicObject dimMappingDefaultTag = tagDefaultCollections.addNew();
                DynamicObject defDy = targDefDim.get(dimNumber);
                dimMappingDefaultTag.set("tagmemname", defDy.get("name"));
                dimMappingDefaultTag.set("tagmemb", defDy.get("id"));
                dimMappingDefaultTag.set("targetmemnum", defDy.get("number"));
                dimMappingDefaultTag.set("seq", 1);
            } else {
                // Example: Entity gets number Entity-fentity, and its name is written twice,
                // joined by a hyphen.
                dimMapping.set("number", dimNumber + "-" + changeNumber(dimNumber));
                dimMapping.set("name", name + "-" + name);
                dimMapping.set("mappedtype", "1");//源维度对应

                //映射关系source
                DynamicObjectCollection srcCollections = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
                DynamicObject dimMappingsrc = srcCollections.addNew();
                dimMappingsrc.set("srcbyfrom", "2");
                // This lookup finds the id only because createBaseEntryList saved the entry under
                // the same changeNumber form.
                dimMappingsrc.set("srcdimension", baseEntryNumber2Id.get(changeNumber(dimNumber)));
                dimMappingsrc.set("srcdimtype", "bcm_isbaseentlist");
                dimMappingsrc.set("seq", 1);
            }
            dimMappings.add(dimMapping);
        }
        SaveServiceHelper.save(dimMappings.toArray(new DynamicObject[0]));
    }
}
