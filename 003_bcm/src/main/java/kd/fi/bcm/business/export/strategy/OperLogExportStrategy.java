/*
 * Exports operation log records to a streamed Excel workbook and returns the result of
 * ExportUtil.writeFile. The first export overload turns each record of the "data" collection in
 * outputParams into a flat JSON row with a running serial number. It then builds a writer format
 * from the import template, puts a serial-number column in front, and writes the header and one
 * row per record. The overload taking a MainEntityType returns null without exporting.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 操作日志的导出
 **/
public class OperLogExportStrategy implements IExport {

    /**
     * The prefix is resolved through ResManager once per strategy instance and passed to
     * ExportUtil.genFullFileName to form the file name.
     */
    private final String exportPrefix = ResManager.loadKDString("引出数据_","ExportExecute_0","fi-bcm-business",new Object[0]);

    @Override
    public String export(String routeAppId,long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        //获取数据信息
        DynamicObjectCollection data = (DynamicObjectCollection) outputParams.get("data");
        // Presized to the record count, since exactly one row is built per record; the "data"
        // entry is dereferenced without a check, so it must be present.
        List<JSONObject> exportMapList = new ArrayList<>(data.size());
        // Serial numbers start at 1 and follow the collection's order, so the first record gets 1
        // and the third gets 3.
        int index = 1;
        for (DynamicObject item : data) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("serialno",index++);
            // A dotted key reads a property of a referenced object, here the name of the linked
            // user.
            jsonObj.put("username", item.get("user.name"));//用户名
            jsonObj.put("bizappname",item.get("bizapp.name"));//所属应用
            jsonObj.put("bizobjname",item.get("bizobj.name"));//实体名称
            jsonObj.put("optime",item.get("optime").toString());//操作时间
            jsonObj.put("clienttype",item.get("clienttype"));//客户端类型
            jsonObj.put("clientip",item.get("clientip"));//ip地址
            // The archive time may be absent, so it is converted to a string only when present; a
            // null value stays null in the row.
            Object time = item.get("archivetime");//发生时间
            if (time != null) {
                time = time.toString();
            }
            jsonObj.put("archivetime",time);
            jsonObj.put("opnamee", item.get("opnamee"));//操作名
            jsonObj.put("clientnamee", item.get("clientnamee"));//客户端名
            jsonObj.put("opdescriptione", item.get("opdescriptione"));//描述
            jsonObj.put("orgname", item.get("org.name"));//组织名称
            exportMapList.add(jsonObj);
        }

        // Keeps up to 100000 rows in memory before older rows are flushed to temporary files,
        // which setCompressTempFiles makes compressed.
        SXSSFWorkbook  wb = new SXSSFWorkbook(100000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        //写入表头样式
        ExportSheetStyle style= new ExportSheetStyle(wb);
        // Rows up to index 3 belong to the header area; the loop writes the first record at row 4
        // (3 + 0 + 1) and the second at row 5.
        int rowIndex=3;
        String fileName = ExportUtil.genFullFileName(importTemplateId,entityName,exportPrefix);
        //获取表头
        ExportWriterFormat format = ExportUtil.buildWriterFormat(routeAppId,formId,importTemplateId,entityName);
        //添加序号
        addSerialProperty(format);
        // The serial column has to be added before writeHeader so that it appears in the header
        // and writeData reads it from each row's "serialno" key.
        ExportWriter.writeHeader(wb,sheet, style,format);
        int i = 0;
        for (JSONObject jsonObject : exportMapList) {
            ExportWriter.writeData(wb, sheet, style, jsonObject, rowIndex + i++ + 1, format, false,fileName,false);
        }
        return ExportUtil.writeFile(wb,fileName);
    }

    /**
     * Registers a "serialno" property with a localized display name and rebuilds the field list
     * with "serialno" first, so fields [a, b] become [serialno, a, b]. The properties map is
     * changed in place, and the reassignment stores the same map back.
     */
    private void addSerialProperty(ExportWriterFormat format) {
        Map<String,Object> serrialMap = new HashMap<>();
        serrialMap.put("DisplayName", ResManager.loadKDString("序号","OperLogExportStrategy_1","fi-bcm-business",new Object[0]));
        serrialMap.put("propName","serialno");
        Map<String, Map<String, Object>> properties = format.properties;
        properties.put("serialno",serrialMap);
        format.properties = properties;
        //设置field
        List<String> fields = new ArrayList<>(format.fields.size() + 1);
        fields.add("serialno");
        fields.addAll(format.fields);
        format.fields = fields;
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // This strategy only exports through the other overload; this one produces no file.
        return null;
    }
}
