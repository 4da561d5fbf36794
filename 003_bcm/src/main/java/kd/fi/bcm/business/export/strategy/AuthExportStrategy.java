/*
 * Exports the permission records of one model to a spreadsheet. Records are loaded for the model,
 * optionally narrowed to an id list, and each becomes an ordered map holding the user fields and a
 * "true"/"false" flag for each approval level. Level captions taken from the model's approval info
 * are passed to ExportUtil, which writes the header. The rows are written below the header, and
 * the workbook is stored through ExportUtil.writeFile, whose path is returned. The overload taking
 * a MainEntityType returns null.
 */
package kd.fi.bcm.business.export.strategy;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.util.DataAuthUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @Description 导出权限数据
 **/
public class AuthExportStrategy implements IExport {

    //name字段
    private static final String NAME = "name";

    /**
     * Localized prefix used by ExportUtil.genFullFileName to build the file name.
     */
    private final String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0", "fi-bcm-business",
                                                                new Object[0]);
    /**
     * @param routeAppId       路由标识
     * @param importTemplateId 导入模板or导出模板id
     * @return java.lang.String
     * @description 导出权限数据
     **/
    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName,
                         Map<String, Object> outputParams) throws IOException {
        // The "modelId" parameter must be a Long. It filters records by model and is also used to
        // read the approval info.
        Long dimensionId = (Long) outputParams.get("modelId");
        QFBuilder filter = new QFBuilder("model", "=", dimensionId);
        Object idList = outputParams.get("idList");
        // Without "idList", every permission record of the model is exported.
        if (Objects.nonNull(idList)) {
            filter.add("id", "in", idList);
        }

        String selectFiled = "model.shownumber,users,username,usertype,authclass.number,data_auth," +
                "level1," + "level2," + "level3," + "level4," + "level5," + "level6," + "level7," + "level8," + "level9," +
                "level10," + "level11," + "level12";
        DynamicObject[] authDatas = BusinessDataServiceHelper.load(entityName, selectFiled, filter.toArray());
        // No records means no file, and null is returned.
        if (authDatas == null || authDatas.length == 0) {
            return null;
        }

        // The first length - 2 approval entries name level1 onward, and the last two name level11
        // and level12. For example, 5 entries give level1 to level3, then level11 and level12. At
        // least two entries are needed.
        DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(dimensionId);
        StringBuilder sb = new StringBuilder();
        LinkedHashMap<String, String> showSteptypeNameMap = new LinkedHashMap<>();
        //level1 - levelX
        for (int i = 0; i < approvalInfo.length - 2; i++) {
            sb.append("level");
            sb.append(i + 1);
            sb.append(",");
            showSteptypeNameMap.put("level" + (i + 1) + "step", approvalInfo[i].get("name").toString());
        }
        //level11,12
        sb.append("level" + 11 + ",");
        sb.append("level" + 12 + ",");
        showSteptypeNameMap.put("level11step", approvalInfo[approvalInfo.length - 2].get("name").toString());
        showSteptypeNameMap.put("level12step", approvalInfo[approvalInfo.length - 1].get("name").toString());

        List<Map<String, Object>> exportMapList = new ArrayList<>(10);
        // Always true, because level11 and level12 are always appended.
        if (sb.length() > 0) {
            sb.substring(0, sb.length() - 1);
            String StrorFied = String.valueOf(sb);
            // split drops the trailing empty piece after the final comma, so the list holds only
            // level field names, such as level1, level2, level3, level11 and level12.
            String[] steptypeList = StrorFied.split(",");
            for (DynamicObject author : authDatas) {
                LinkedHashMap<String, Object> authDataMap = new LinkedHashMap<>();

                authDataMap.put("model_number", author.get("model.shownumber"));
                authDataMap.put("users", author.get("users"));

                DynamicObject users = (DynamicObject) author.get("users");
                // A missing user, missing name or missing value in the current locale gives an
                // empty string.
                authDataMap.put("username",
                                Objects.nonNull(users) && Objects.nonNull(users.getLocaleString(NAME)) && Objects.nonNull(users.getLocaleString(NAME).getLocaleValue())
                                        ? users.getLocaleString(NAME).getLocaleValue() : "");

                authDataMap.put("usertype", author.get("usertype"));
                authDataMap.put("data_auth", author.get("data_auth"));
                authDataMap.put("auth", author.get("authclass.number"));

                for (int i = 0; i < steptypeList.length; i++) {
                    Object steptypecalue = author.get(steptypeList[i]);
                    // Any value other than the empty string, including null, is flagged "true".
                    // The flag is stored under the field name plus "step", matching the header map
                    // keys.
                    if (!"".equals(steptypecalue)) {
                        //已处理值
                        authDataMap.put(steptypeList[i] + "step", "true");
                    } else {
                        // 未处理
                        authDataMap.put(steptypeList[i] + "step", "false");
                    }
                }

                exportMapList.add(authDataMap);
            }
        }

        // Keeps up to 50000 rows in memory, and the temp files written beyond that are compressed.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        //listData输出
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle style = new ExportSheetStyle(wb);
        String json = SerializationUtils.toJsonString(exportMapList);
        JSONArray billArr = JSON.parseArray(json);
        int rowIndex = 3;
        String fullFileName = ExportUtil.genFullFileName(importTemplateId, entityName, exportPrefix);

        // Writes the header using the level captions, and returns the format that each row is
        // written with.
        ExportWriterFormat format =
                ExportUtil.getAuthExportWriterFormatAndWriteHead(wb, sheet, style, routeAppId, formId, importTemplateId,
                                                                 entityName, showSteptypeNameMap);

        for (int i = 0; i < billArr.size(); i++) {
            JSONObject bill = billArr.getJSONObject(i);
            // The first record goes to row index 4, one past rowIndex, and each later one to the
            // next row.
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
