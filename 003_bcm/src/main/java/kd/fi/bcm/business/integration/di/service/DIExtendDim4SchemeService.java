/*
 * Creates a physical extension-data table for one scheme and registers each of its columns as a
 * bcm_isbaseentlist record. The dimension and field metadata of the scheme's extension model is
 * loaded into two ordered maps. excute then, inside a transaction, gives up with false if the
 * table or its "$map" companion already exists; otherwise it builds the table, primary key and
 * index, and saves one entry per column. Column and entry numbers both come from changeNumber, so
 * they match. The public getters expose the same maps and load them on first use.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class DIExtendDim4SchemeService {

    /**
     * These always come first, both as VARCHAR(50) columns and as list entries, ahead of the
     * model's own dimensions.
     */
    private static final List<String> fixedDimension = Arrays.asList(new String[]{"Entity", "Year", "Period", "Scenario", "Process", "Currency", "AuditTrail"});

    /**
     * Filled in "sequence" order, and the LinkedHashMap keeps that order, so table columns and
     * saved entries follow it.
     */
    Map<String, String> dimNumber2Name = new LinkedHashMap<>();
    /**
     * Tuple p1 is the field name, p2 its data type code and p3 the field id; for enum fields p2 is
     * later replaced by the enum item's type.
     */
    Map<String,Tuple<String,String,Long>> fieldNumber2Name_DT_ID = new LinkedHashMap<>();
    DynamicObject schemeDy;

    public DIExtendDim4SchemeService(DynamicObject schemeDy) {
        this.schemeDy = schemeDy;

    }

    /**
     * Metadata loads outside the transaction. Any exception during creation marks the transaction
     * for rollback and is rethrown as KDBizException carrying only the message.
     */
    public boolean excute() {
        initExtendFieldData();
        try (TXHandle tx = TX.required()){
            try {
                String table = schemeDy.getString("extendstable");
                // The base table is checked on route "bcm" and the "$map" table on
                // BCMConstant.DBROUTE; either one present stops the run.
                if(DB.exitsTable(new DBRoute("bcm"),table) || DB.exitsTable(BCMConstant.DBROUTE,table + "$map")){
                    return false;
                }
                createTable();
                createBaseEntryList();
                return true;
            }catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Both maps are filtered by the scheme's extendsmodel.id. An enum-typed field has no column
     * type of its own, so its type code is resolved through bcm_structofextend.
     */
    private void initExtendFieldData() {
        BusinessDataServiceHelper.loadFromCache("bcm_extmodeldim","id,dimension.number,dimension.name",
                new QFilter("extmodelid","=",schemeDy.getLong("extendsmodel.id")).toArray(), "sequence").values()
                .forEach(f -> this.dimNumber2Name.put(f.getString("dimension.number"),f.getString("dimension.name")));

        BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield","id,extfield.number,extfield.name,extfield.datatype, extfield.id",
                new QFilter("extmodelid","=",schemeDy.getLong("extendsmodel.id")).toArray(), "sequence").values()
                .forEach(f -> this.fieldNumber2Name_DT_ID
                        .put(f.getString("extfield.number"), Tuple.create(f.getString("extfield.name"),f.getString("extfield.datatype"), f.getLong("extfield.id"))));

        List<Long> enumFields = new ArrayList<>(4);
        for (Tuple<String, String, Long> entry : this.fieldNumber2Name_DT_ID.values()) {
            if (entry.p2.equals(DataTypeEnum.ENUMTP.getOIndex())) {
                enumFields.add(entry.p3);
            }
        }
        // Skips the third query when the model has no enum fields.
        if (enumFields.isEmpty()) {
            return;
        }
        BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "number, enumitem", new QFilter("id", "in", enumFields).toArray())
                .values()
                .forEach(e -> {
                    DynamicObject enumitem = e.getDynamicObject("enumitem");
                    String field = e.getString("number");
                    // Rows are matched back to the map by their number, which must equal the
                    // extfield.number used as the key.
                    Tuple<String, String, Long> tuple = this.fieldNumber2Name_DT_ID.get(field);
                    if (enumitem != null) {
                        this.fieldNumber2Name_DT_ID.put(field, Tuple.create(tuple.p1, enumitem.getString("datatype"), tuple.p3));
                    } else {
                        // An enum field with no enum item falls back to TXT, so it becomes a
                        // VARCHAR(200) column.
                        this.fieldNumber2Name_DT_ID.put(field, Tuple.create(tuple.p1, DataTypeEnum.TXT.getOIndex(), tuple.p3));
                    }
                });
    }

    /**
     * Each column name is "f" plus the lowercased number, for example Entity gives fentity. A
     * field whose type code matches none of the three branches gets no column and is silently
     * dropped.
     */
    private void createTable() {
        String table = schemeDy.getString("extendstable");
        String cont = "VARCHAR(50) ";
        String textCont = "VARCHAR(200) ";
        String fMoneyCont = "decimal(23,10) ";
        String dateCont = "DATETIME";
        StringBuilder sbDDL  = new StringBuilder();

        sbDDL.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + table +"') ").append("  CREATE TABLE ").append(table).append(" (fid BIGINT DEFAULT 0 NOT NULL,");
        for(String s:fixedDimension){
            sbDDL.append(changeNumber(s)).append(" ").append(cont).append(",");
        }
        for(String s:dimNumber2Name.keySet()){
            sbDDL.append(changeNumber(s)).append(" ").append(cont).append(",");
        }
        for (Map.Entry<String, Tuple<String, String, Long>> entry : fieldNumber2Name_DT_ID.entrySet()) {
            String fileId = entry.getKey();
            String dataType = entry.getValue().p2;
            if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
                sbDDL.append(changeNumber(fileId)).append(" ").append(textCont).append(",");
            } else if (dataType.equals(DataTypeEnum.CURRENCY.getOIndex())
                    || dataType.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                    || dataType.equals(DataTypeEnum.PROPORTION.getOIndex())
                    || dataType.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                sbDDL.append(changeNumber(fileId)).append(" ").append(fMoneyCont).append(",");
            } else if (dataType.equals(DataTypeEnum.DATETP.getOIndex())) {
                sbDDL.append(changeNumber(fileId)).append(" ").append(dateCont).append(",");
            }
        }
        // Every column appends a trailing comma, and the fixed dimensions guarantee at least one,
        // so substring drops that last comma before ")". The whole statement, table name included,
        // is lowercased.
        DB.execute(new DBRoute("bcm"), sbDDL.substring(0, sbDDL.length() - 1).toLowerCase() + ");");
        // KSQL_INDEXES guards make the key and index steps repeatable. The index columns fentity,
        // fyear, fperiod and fcurrency come from fixedDimension.
        DB.execute(new DBRoute("bcm"), ("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'PK_" +table + "') ALTER  TABLE " + table + " ADD CONSTRAINT PK_" + table + " PRIMARY KEY( fid );").toLowerCase());
        DB.execute(new DBRoute("bcm"), ("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" +table + "') CREATE INDEX IDX_" + table + " ON " + table + " ( fentity,fyear,fperiod,fcurrency );").toLowerCase());
    }

    /**
     * Entries are made for fixed dimensions, then model dimensions, then extension fields, and all
     * are saved in a single call. A known dimension takes its name and entity number from
     * DimEntityNumEnum, while a model dimension falls back to its loaded name.
     */
    private void createBaseEntryList() {

        boolean isFalse = false;
        List<DynamicObject> dyList = new ArrayList<>(16);
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        
        List<String> allDim = new ArrayList<>(fixedDimension.size());
        allDim.addAll(fixedDimension);
        allDim.addAll(this.dimNumber2Name.keySet());

        // 维度成员字段
        for (String number : allDim) {
            DynamicObject baseEntry = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
            baseEntry.set("number", changeNumber(number));
            String name = DimEntityNumEnum.getNameByNumber(number);
            if (StringUtils.isEmpty(name)) {
                name = dimNumber2Name.get(number);
            }
            baseEntry.set("name", name);
            baseEntry.set("entitynumber", DimEntityNumEnum.getEntieyNumByNumber(number));
            baseEntry.set("scheme", schemeDy.get("id"));
            baseEntry.set("issys", isFalse);
            baseEntry.set("creator", currUserId);
            baseEntry.set("createtime", date);
            dyList.add(baseEntry);
        }
        // 扩展字段
        for (Map.Entry<String, Tuple<String,String, Long>> entry : this.fieldNumber2Name_DT_ID.entrySet()) {
            DynamicObject baseEntry = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
            baseEntry.set("number", changeNumber(entry.getKey()));
            baseEntry.set("name", entry.getValue().p1);
            baseEntry.set("entitynumber", "bcm_structofextend");
            baseEntry.set("scheme", schemeDy.get("id"));
            baseEntry.set("issys", isFalse);
            baseEntry.set("creator", currUserId);
            baseEntry.set("createtime", date);
            dyList.add(baseEntry);
        }
        SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));
    }

    private String changeNumber(String number) {
        // Locale.ENGLISH keeps lowercasing independent of the server locale; for example, Turkish
        // would map "I" to a dotless i.
        return new StringBuilder().append("f").append(number.toLowerCase(Locale.ENGLISH)).toString();
    }

    public Map<String,String> getDimNumber2Name(){
        // Loading fills both maps, so a model with no dimensions repeats the queries on every
        // call.
        if(this.dimNumber2Name.isEmpty()){
            initExtendFieldData();
        }
        return this.dimNumber2Name;
    }

    public Map<String,Tuple<String,String,Long>> getFieldNumber2Name_DT_ID(){
        if(this.fieldNumber2Name_DT_ID.isEmpty()){
            initExtendFieldData();
        }
        return this.fieldNumber2Name_DT_ID;
    }
}
