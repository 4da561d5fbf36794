/*
 * Exports the permission settings of one disclosure model to an Excel workbook and returns what
 * ExportUtil.writeFile gives for it. The model's display number is read once, the matching
 * permission records are loaded, and each record becomes a flat ordered map. The list is then
 * passed through JSON so ExportWriter can write each object as a row under the header that
 * ExportUtil writes. When no record matches, no workbook is built and null is returned.
 */
package kd.fi.bcm.business.disclosure.perm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.export.strategy.IExport;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 披露数权-权限配置 导出
 *
 */
public class FIDMAuthExportStrategy implements IExport {

    private static final String ID = "id";

    /**
     * Localized text used by ExportUtil.genFullFileName as the leading part of the exported file
     * name.
     */
    private final String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0",
            "fi-bcm-business", new Object[0]);

    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // outputParams must carry modelId as a Long; the cast fails for other number types such as
        // Integer.
        Long modelId = (Long)outputParams.get("modelId");
        DynamicObject modelDy = QueryServiceHelper.queryOne( "fidm_model" ,"model.shownumber",new QFilter[]{new QFilter("id", "=", modelId)});
        // 导出数据（不带子分录）
        QFBuilder filter = new QFBuilder("fidmmodel", "=", modelId);
        // Only records whose permission class belongs to the requested app are exported; the app
        // value is compared as text.
        filter.add(new QFilter("authclass.app", "=", String.valueOf(outputParams.get("app"))));
        Object idList = outputParams.get("idList");
        // Without idList every record of the model and app is exported; with it, only the listed
        // ids.
        if(Objects.nonNull(idList)){
            filter.add(ID,"in",idList);
        }
        String selectFiled = "users,username,usertype,authclass,data_auth";
        // Only the fields named here are loaded, sorted by id, so rows come out in id order.
        DynamicObject[] authDatas = BusinessDataServiceHelper.load(entityName, selectFiled, filter.toArray(), "id");
        if (authDatas == null || authDatas.length == 0){
            return null;
        }
        // 存储分录属性名与名称对应关系
        LinkedHashMap<String, String> showSteptypeNameMap = new LinkedHashMap<>();

        List<Map<String,Object>> exportMapList = new ArrayList<>(10);
        for(DynamicObject authData:authDatas) {
            LinkedHashMap<String, Object> authDataMap = new LinkedHashMap<>();
            authDataMap.put("model_number", modelDy.get("model.shownumber"));
            authDataMap.put("users",authData.get("users"));
            authDataMap.put("username", authData.get("username"));
            authDataMap.put("usertype", authData.get("usertype"));
            authDataMap.put("data_auth", authData.get("data_auth"));
            DynamicObject authClass = authData.getDynamicObject("authclass");
            // A record without a permission class gets a null auth value instead of failing.
            authDataMap.put("auth", authClass == null ? null : authClass.get("number"));
            exportMapList.add(authDataMap);
        }

        // POI keeps at most 50000 rows in memory and flushes older ones to temporary files, which
        // are compressed.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);

        SXSSFSheet sheet = wb.createSheet("sheet1");
        // 创建样式对象
        ExportSheetStyle style = new ExportSheetStyle(wb);
        // Round-tripping through JSON turns the maps into JSONObject rows, the form
        // ExportWriter.writeData takes.
        String json = SerializationUtils.toJsonString(exportMapList);
        JSONArray billArr = JSON.parseArray(json);
        int rowIndex = 3;
        String fileName = ExportUtil.genFullFileName(importTemplateId, entityName ,exportPrefix);
        // 导出头信息，并获取格式化对象
        ExportWriterFormat format = ExportUtil.getAuthExportWriterFormatAndWriteHead( wb, sheet, style, routeAppId, formId, importTemplateId, entityName, showSteptypeNameMap);
        for (int i = 0; i < billArr.size(); i++) {
            JSONObject bill = billArr.getJSONObject(i);
            // With rowIndex 3, the first record goes to row index 4 and the second to 5, below the
            // header rows.
            ExportWriter.writeData(wb, sheet, style, bill, rowIndex + i + 1, format, false, fileName, false);
        }
        return ExportUtil.writeFile(wb, fileName);
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // This overload does no export and always returns null.
        return null;
    }
}
