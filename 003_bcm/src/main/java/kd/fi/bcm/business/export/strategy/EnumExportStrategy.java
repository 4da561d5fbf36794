/*
 * Exports the enumeration values of one dimension in a model to a spreadsheet. Rows are queried in
 * enumitemid, dseq order. When the first row has no dimension number, the number is read from
 * bcm_dimension_ext by dimension id and set on every row. Each row becomes an ordered map,
 * ExportUtil writes the template header, and the rows follow. The stored file's path is returned.
 * The MainEntityType overload returns null.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @Description 导出维度模板枚举值
 */
public class EnumExportStrategy implements IExport {
    /**
     * Localized prefix used to build the export file name.
     */
    private final String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0", "fi-bcm-business",
                                                                new Object[0]);

    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // Both parameters must be Longs, and together they filter the query by model and
        // dimension.
        Long modelId = (Long) outputParams.get("modelId");
        Long dimensionId = (Long) outputParams.get("dimensionId");

        QFilter modelfilter = new QFilter("model", "=", modelId);
        QFilter dimensionfilter = new QFilter("dimension", "=", dimensionId);

        String selectFiled = "model.shownumber,dimtype,dimension,dimension.number,enumvalue,name,datatype";
        List<DynamicObject> authDatas = QueryServiceHelper.query(entityName, selectFiled, new QFilter[]{modelfilter,dimensionfilter}, "enumitemid, dseq");
        // No enumeration values means no file, and null is returned.
        if (authDatas.isEmpty()){
            return null;
        }
        // Only the first row is checked. Its dimension id drives the lookup, and the number found
        // is applied to every row.
        if (StringUtils.isEmpty(authDatas.get(0).getString("dimension.number"))){
            long dimension = authDatas.get(0).getLong("dimension");
            QFilter qFilter = new QFilter("id", "=", dimension);
            DynamicObject exts = QueryServiceHelper.queryOne("bcm_dimension_ext", "number", new QFilter[]{qFilter});
            // If no extension dimension matches, nothing is exported and null is returned.
            if (exts == null)
                return null;
            // Each row object is set in place, so the list keeps the same objects.
            authDatas = authDatas.stream().map(x->{
                x.set("dimension.number", exts.getString("number"));
                return x;
            }).collect(Collectors.toList());
        }
        List<Map<String, Object>> exportMapList = new ArrayList<>(10);

        for (DynamicObject author : authDatas) {
            LinkedHashMap<String, Object> authDataMap = new LinkedHashMap<>();
            // Map keys use underscores where the query paths use dots, and these keys are what the
            // template format reads.
            authDataMap.put("model_shownumber", author.get("model.shownumber"));
            authDataMap.put("dimension_number", author.get("dimension.number"));
            authDataMap.put("enumvalue", author.get("enumvalue"));
            authDataMap.put("name", author.get("name"));
            authDataMap.put("datatype", author.get("datatype"));
            exportMapList.add(authDataMap);
        }


        // Up to 50000 rows stay in memory, and the temp files are compressed.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        //listData输出
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle style = new ExportSheetStyle(wb);
        String json = SerializationUtils.toJsonString(exportMapList);
        JSONArray billArr = JSONArray.parseArray(json);
        int rowIndex = 3;
        String fullFileName = ExportUtil.genFullFileName(importTemplateId, entityName, exportPrefix);

        // Writes the template header and returns the format used for every data row.
        ExportWriterFormat format =
                ExportUtil.getExportWriterFormatAndWriteHead(wb, sheet, style, routeAppId, formId, importTemplateId,
                                                             entityName);

        for (int i = 0; i < billArr.size(); i++) {
            JSONObject bill = billArr.getJSONObject(i);
            // The first value goes to row index 4, one past rowIndex.
            ExportWriter.writeData(wb, sheet, style, bill, rowIndex + i + 1, format, false, fullFileName, false);
        }

        String filePath = ExportUtil.writeFile(wb, fullFileName);
        return filePath;
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId,
                         String entityName, Map<String, Object> outputParams) throws IOException {
        return null;
    }
}
