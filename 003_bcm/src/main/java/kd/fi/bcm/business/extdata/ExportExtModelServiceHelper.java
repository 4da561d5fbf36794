/*
 * Exports extended data models as JSON and stores text as temporary downloadable files. getModel
 * finds the extended models with the given numbers inside one model, loads each one and writes its
 * attributes and field entries under fixed key names, with flags turned into strings.
 * downloadJsonFile and downloadTxtFile both turn a string into a byte stream and save it in the
 * temporary file cache. The file name is a localized template filled with today's date, and each
 * returns the URL that the cache gives back.
 */
package kd.fi.bcm.business.extdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 导出拓展数据模型
 */
public class ExportExtModelServiceHelper {
    /**
     * Key names in the exported JSON; changing one changes the format that readers of the export
     * expect.
     */
    private static final String NUMBER = "XDMCode";
    private static final String NAME = "XDMName";
    private static final String GROUP = "XGroup";
    private static final String DESCRIPTION = "Description";
    private static final String STATUS = "Status";
    private static final String CAN_TRANS = "CanTrans";
    private static final String MODIFIER = "LastUpdateBy";
    private static final String MODIFYTIME = "LastUpdateTime";
    private static final String FIELD_ENTRIES = "Columns";
    private static final String FIELD_NUMBER = "ColCode";
    private static final String FIELD_TYPE = "ColType";
    private static final String IS_NECESARRY = "NotNull";
    private static final String UNIQUE_CHECK = "IsUnique";


    /**
     * Numbers with no matching model in the given model id add no entry; the order of the array
     * follows the order of the query rows.
     */
    public static JSONArray getModel(List<String> numbers, long modelId) {
        QFilter modelQF = new QFilter("model", "=", modelId);
        QFilter qf1 = new QFilter("number", "in", numbers);
        DynamicObjectCollection extModels = QueryServiceHelper.query("bcm_extendsmodel", "id", new QFilter[]{modelQF, qf1});
        JSONArray result = new JSONArray();
        for (DynamicObject extModel:extModels){
            ExtendsModel extendsModel = new ExtendsModel(extModel.getLong("id"));
            // A LinkedHashMap keeps insertion order, so the keys come out in the order put below,
            // starting with XDMCode.
            JSONObject modelObj = new JSONObject(new LinkedHashMap<>(16));
            modelObj.put(NUMBER, extendsModel.getNumber());
            modelObj.put(NAME, extendsModel.getName());
            modelObj.put(GROUP, extendsModel.getExtendsGroupNumber());
            modelObj.put(DESCRIPTION, extendsModel.getDescription());
            // Only the string "1" counts as valid; any other value, null included, exports as
            // "Invalid".
            modelObj.put(STATUS, "1".equals(extendsModel.getEnable()) ? "Valid" : "Invalid");
            modelObj.put(CAN_TRANS, extendsModel.getIsConvert() ? "True" : "False");
            modelObj.put(MODIFIER, extendsModel.getModifierName());
            // A new formatter is built for each model; the pattern writes the date with the
            // Chinese year, month and day characters followed by 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            modelObj.put(MODIFYTIME, sdf.format(extendsModel.getModifytime()));
            JSONArray fieldEntries = new JSONArray();
            // Each field entry becomes an object with its code, its type code from FieldTypeEnum,
            // and its two flags written as "Y" or "N".
            for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
                JSONObject fieldEntryObj = new JSONObject();
                fieldEntryObj.put(FIELD_NUMBER, fieldEntry.getNumber());
                fieldEntryObj.put(FIELD_TYPE, FieldTypeEnum.getNumberByType(fieldEntry.getFieldType()));
                fieldEntryObj.put(IS_NECESARRY, fieldEntry.getIsNecessary()? "Y" : "N");
                fieldEntryObj.put(UNIQUE_CHECK, fieldEntry.getUniqueCheck()? "Y" : "N");
                fieldEntries.add(fieldEntryObj);
            }
            modelObj.put(FIELD_ENTRIES, fieldEntries);
            result.add(modelObj);
        }
        return result;
    }


    /**
     * The IOException branch turns any write failure into a KDBizException that carries the
     * formatted exception text.
     */
    public static String downloadJsonFile(String jsonData) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            outStream.write(jsonData.getBytes());
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        }catch (IOException e){
            throw new KDBizException(ThrowableHelper.toString(e));
        }

        // The date suffix is today as yyyyMMdd plus ".json", and it replaces the %s in the
        // localized template.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        StringBuilder sb = new StringBuilder();
        sb.append(sdf.format(new Date()));
        sb.append(".json");

        String fileName = String.format(ResManager.loadKDString("拓展数据模型导出文件_%s", "ExportExtModelServiceHelper_0", "fi-bcm-business", new Object[0]),
                sb.toString());
        // The third argument 10000 is passed to the cache as given; the result is the URL under
        // which the file can be downloaded.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);

    }

    /**
     * Same steps as downloadJsonFile, but the suffix is ".log" and the name comes from a different
     * resource key.
     */
    public static String downloadTxtFile(String message) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            outStream.write(message.getBytes());
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        }catch (IOException e){
            throw new KDBizException(ThrowableHelper.toString(e));
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        StringBuilder sb = new StringBuilder();
        sb.append(sdf.format(new Date()));
        sb.append(".log");

        String fileName = String.format(ResManager.loadKDString("拓展数据模型导入日志_%s", "ExportExtModelServiceHelper_1", "fi-bcm-business", new Object[0]),
                sb.toString());
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);

    }

}
