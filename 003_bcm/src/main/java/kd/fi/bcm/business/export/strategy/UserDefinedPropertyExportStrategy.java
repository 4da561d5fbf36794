/*
 * Exports the user-defined property values of one dimension's members in a model to a streamed
 * Excel workbook. export reads modelId and dimensionId from outputParams. It loads the dimension
 * from the extension table when the id exists there, and from the base dimension table otherwise.
 * It then loads the entityName records for that model and dimension, returning null when there are
 * none. setSingleMemberUserDefinedProperty turns those records into row maps, which are serialized
 * to JSON and written below the template header. The MainEntityType overload returns null.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class UserDefinedPropertyExportStrategy implements IExport {

    private final String exportPrefix = ResManager.loadKDString("引出数据_","ExportExecute_0","fi-bcm-business",new Object[0]);

    /**
     * 导出
     */
    @Override
    public String export(String routeAppId,long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // Both ids must be present in outputParams; they are read with toString and parsed as
        // longs further down.
        String modelId = outputParams.get("modelId").toString();
        String dimensionId = outputParams.get("dimensionId").toString();
        //根据不同主键查询自定义成员
        String dimTableName = "";
        // The extension table takes precedence: an id present in bcm_dimension_ext is loaded from
        // there, and any other id from bcm_dimension.
        if(QueryServiceHelper.exists("bcm_dimension_ext",new QFilter[]{new QFilter("id","=", Long.valueOf(Long.parseLong(dimensionId)))})){
            dimTableName="bcm_dimension_ext";
        }else{
            dimTableName="bcm_dimension";
        }

        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId, dimTableName);
        QFilter modelQf = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter dimensionQf = new QFilter("dimension", "=", LongUtil.toLong(dimensionId));
        String selectFields = "id, number, name, property, parentid, longnumber,propertyid";
        // Both filters apply together, so only records of this model and this dimension are
        // loaded, limited to the listed fields.
        DynamicObject[] definedPropertyValueArrSeq = BusinessDataServiceHelper.load(entityName,selectFields,new QFilter[]{modelQf,dimensionQf});
        // With no records, no workbook is created and the caller receives null instead of a file.
        if (definedPropertyValueArrSeq.length < 1) {
            return null;
        } else {
            //查询自定义属性，维度id带入自定义属性查询
            DynamicObjectCollection userDefinedProperty = QueryServiceHelper.query("bcm_definedproperty","id,number,name", new QFilter[]{modelQf, dimensionQf});
            StringBuilder propertySelectFields = new StringBuilder();
            //兼容新模板，表头的名称需按i递增
            for (int i = 1; i <= userDefinedProperty.size(); i++) {
                propertySelectFields.append("dpropertyid");
                propertySelectFields.append(i);
                propertySelectFields.append(",");
            }
            List<Map<String , Object >> outMapList = new ArrayList<>(10);
            // Fills outMapList in place; each row's "dimension" column gets the dimension's
            // number.
            this.setSingleMemberUserDefinedProperty(dimension.getString("number"), definedPropertyValueArrSeq, userDefinedProperty,outMapList);
            // Keeps up to 50000 rows in memory before flushing to compressed temporary files.
            SXSSFWorkbook wb = new SXSSFWorkbook(50000);
            wb.setCompressTempFiles(true);
            SXSSFSheet sheet = wb.createSheet("sheet1");
            //写入表头样式
            ExportSheetStyle styles = new ExportSheetStyle(wb);
            // Round-trips the maps through JSON so that each row becomes a JSONObject, the type
            // that ExportWriter.writeData takes.
            String json = SerializationUtils.toJsonString(outMapList);
            JSONArray billArr = JSONArray.parseArray(json);
            //默认在表头下面遍历填充数据
            int rowIndex = 3;
            String fileName = ExportUtil.genFullFileName(importTemplateId,entityName,exportPrefix);
            ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHead(wb,sheet,styles,routeAppId,formId,importTemplateId,entityName);
            //获取格式
            Map<String, Object> dimensionfld = format.properties.get("dimension");
            // When the template has a dimension column, it is forced to a text input type so that
            // the dimension number is written as text.
            if (dimensionfld != null) {
                dimensionfld.put("InputType", "varchar");
                dimensionfld.put("InputDesc", "文本");
            }

            // Data starts at row 4 (3 + 0 + 1), and rows follow in outMapList order.
            for (int i = 0; i < billArr.size(); i++) {
                JSONObject bill = billArr.getJSONObject(i);
                ExportWriter.writeData(wb,sheet,styles,bill, rowIndex + i + 1, format,false,fileName,false) ;
            }
            return ExportUtil.writeFile(wb,fileName);
        }
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        return null;
    }



    /**
     * Builds one row map per record, appends it to mapList and returns that same list. Property
     * definitions are indexed by id so each record's propertyid finds its definition in one
     * lookup; if an id is duplicated, the last definition wins.
     */
    private  List<Map<String, Object>>  setSingleMemberUserDefinedProperty(String dimensionName, DynamicObject[] arrSeq, DynamicObjectCollection userDefinedProperty , List<Map<String, Object>> mapList) {
        Map<String, DynamicObject> idPropertyMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : userDefinedProperty) {
            idPropertyMap.put(dynamicObject.getString("id"), dynamicObject);
        }
        for (DynamicObject dyo : arrSeq) {
            Map<String, Object> singRow = new HashMap<>(16);
            singRow.put("dimension", dimensionName);
            // Records whose parentid is "0" are skipped and produce no row.
            if (!"0".equals(dyo.getString("parentid"))) {
                singRow.put("number", dyo.getString("number"));
                singRow.put("name", dyo.getString("name"));
                // The long number is a path of numbers separated by "!"; for "R!P1!M1" the parent
                // number is "P1", the second-to-last segment.
                String[] longNumber = dyo.getString("longnumber").split("!");
                // A single-segment long number gets no parent number and no property kind columns,
                // but the row is still added with its number and name.
                if (longNumber.length > 1) {
                    String parentNumber = longNumber[longNumber.length-2];
                    singRow.put("parentnumber", parentNumber);
                    DynamicObject propertyKey = idPropertyMap.get(dyo.getString("propertyid"));
                    singRow.put("userdefinedkindnumber", propertyKey.getString("number"));
                    singRow.put("userdefinedkindname", propertyKey.getString("name"));
                }
                mapList.add(singRow);
            }
        }
        return mapList;
    }
}
