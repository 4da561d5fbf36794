/*
 * Exports an array of entity objects to a spreadsheet through an import/export template found by
 * its number. The template's primary key is looked up, the metadata service is asked for the
 * writer formats, and an optional handler may adjust each format. Change-type and audit-trail
 * columns are then removed from the first format when the first object's model lacks those
 * dimensions. Each object is serialized to JSON and written row by row, and the exporter is
 * flushed. writeFile is a separate path that serializes a ready workbook into the temp file cache
 * and returns its URL.
 */
package kd.fi.bcm.business.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.web.DispatchServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 引出工具类
 */
public class NewExportUtil {

    /**
     * Entity queried for the template whose number equals the requested export number.
     */
    public static final String BOS_IMPORTTEMPLATE = "bos_importtemplate";

    /**
     * 5 * 60 = 300 seconds, passed to the exporter's flush.
     */
    public static final int FLUSH_TIMEOUT_SECOND = 5 * 60;

    public static String export(
            String routeAppId,
            DynamicObject[] exportDyns,
            String exportNum,
            String entityNum,
            String fileName) throws Exception {

        // Same export with no format handler, so the formats from the metadata service are used
        // unchanged.
        return export(routeAppId, exportDyns, exportNum, entityNum, fileName, null);
    }

    public static String export(
            String routeAppId,
            DynamicObject[] exportDyns,
            String exportNum,
            String entityNum,
            String fileName,
            Consumer<ExportWriterFormat> formateHandler) throws Exception {

        QFilter qFilter = new QFilter("number", "=", exportNum);
        // The limit of -1 returns all matches, but only the first key is passed on to the metadata
        // service.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(
                "exportAlgoKey", BOS_IMPORTTEMPLATE, new QFilter[] { qFilter }, "", -1);
        // No matching template stops the export with a localized business exception before any
        // service call.
        if (CollectionUtils.isEmpty(pkIds)) {
            throw new KDBizException(ResManager.loadKDString("请先在“应用-配置工具-引入引出模板”预制导出模板。",
                    "NewExportUtil_0", "fi-bcm-business", new Object[0]));
        }
        // The service returns a JSON array of writer formats for the entity, the template key and
        // the export number.
        String exportJson = (String) DispatchServiceHelper.invokeBOSServiceByAppId(
                routeAppId, "MetadataService", "getExportWriter", new Object[] { entityNum, pkIds.get(0), "", exportNum });
        List<ExportWriterFormat> formats = JSON.parseArray(exportJson, ExportWriterFormat.class);
        // The handler runs on every format before pruning, so pruning applies to whatever the
        // handler leaves.
        if (formateHandler != null) {
            formats.forEach(formateHandler::accept);
        }
        // The model is read from the first object only, and only formats.get(0) is pruned, so
        // every row is written with columns chosen for that model. An empty array skips pruning.
        if (exportDyns.length > 0) {
            clearChangeTypeAndAuditTrail(exportDyns[0], formats.get(0));
        }
        ListDataExporter exporter = new ListDataExporter(entityNum, formats, false);

        // billArr keeps the order of exportDyns, so index i pairs each JSON bill with its source
        // object in handleData.
        JSONArray billArr = JSON.parseArray(SerializationUtils.toJsonString(exportDyns));

        // The first object's type is passed for every row; it is null only when the array is
        // empty, and then the loop does not run.
        DynamicObjectType dataEntityType = exportDyns.length > 0
                ? exportDyns[0].getDataEntityType() : null;

        // Data writing starts at row index 4.
        int rowIndex = 4;

        try (TraceSpan span = Tracer.create("bcmexport", "export")) {
            for (int i = 0; i < billArr.size(); i++) {
                JSONObject bill = billArr.getJSONObject(i);
                // Null bills are skipped and do not advance rowIndex.
                if (bill != null) {
                    exporter.handleData(bill, dataEntityType, exportDyns[i]);
                    // Trailing zeros are stripped after handleData has filled the bill and before
                    // it is written.
                    billFormatConfig(bill);
                    int offset = exporter.writeData(bill, rowIndex, formats.get(0), false, fileName, false);
                    // writeData reports the number of rows it used, and at least one row is always
                    // consumed. For example, starting at 4, an offset of 3 moves to 7, and an
                    // offset of 0 moves to 5.
                    rowIndex = rowIndex + Math.max(offset, 1);
                }
            }
        }

        return exporter.flush(fileName, FLUSH_TIMEOUT_SECOND);
    }

    /**
     * Replaces each BigDecimal value under its existing key. For example, 2.50 becomes 2.5, and
     * 100.00 becomes 1E+2 as a BigDecimal.
     */
    private static void billFormatConfig(JSONObject bill) {
        for (Map.Entry<String, Object> billEntry : bill.entrySet()) {
            if (billEntry.getValue() instanceof BigDecimal && bill.containsKey(billEntry.getKey())) {
                bill.put(billEntry.getKey(), ((BigDecimal) billEntry.getValue()).stripTrailingZeros());
            }
        }
    }

    /**
     * The whole workbook is buffered in memory, then handed to the temp file cache, which returns
     * the URL. Both streams are closed in finally, even if writing or saving fails.
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    private static void clearChangeTypeAndAuditTrail(DynamicObject exportData, ExportWriterFormat format) {
        Long modelId = getModelId(exportData);
        clearChangeTypeAndAuditTrail(modelId, format);
    }

    private static void clearChangeTypeAndAuditTrail(Long modelId, ExportWriterFormat format) {
        // A missing or zero model id leaves the format untouched, so all columns are kept.
        if (modelId == null || modelId == 0L) {
            return;
        }

        // Columns are removed only for dimensions that the model does not have. A model with both
        // dimensions keeps every column.
        if (!MemberReader.isExistChangeTypeDimension(modelId)) {
            clearChangeType(format);
        }
        if (!MemberReader.isExistAuditTrailDimension(modelId)) {
            clearAuditTrail(format);
        }
    }

    /**
     * The "model" property wins over "modelid". A referenced object yields its id and a Long
     * yields itself. Any other value, or neither property, yields null, and then no pruning
     * happens.
     */
    private static Long getModelId(DynamicObject dot) {
        DataEntityPropertyCollection props = dot.getDataEntityType().getProperties();
        String propKey = null;
        if (props.containsKey("model")) {
            propKey = "model";
        } else if (props.containsKey("modelid")) {
            propKey = "modelid";
        }
        if (propKey == null) {
            return null;
        }
        Object model = dot.get(propKey);
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        } else if (model instanceof Long) {
            return LongUtil.toLong(model);
        }
        return null;
    }

    /**
     * 清除变动类型弹性列
     */
    private static void clearChangeType(ExportWriterFormat format) {
        // Keys starting with "changetype" are removed from the same five collections in the format
        // and in each format of next. Formats nested deeper than next are not touched.
        if (format != null) {
            format.flexColumn.keySet().removeIf(e -> e.startsWith("changetype"));
            format.flexColumnDisplay.keySet().removeIf(e -> e.startsWith("changetype"));
            format.flexColumnDesc.keySet().removeIf(e -> e.startsWith("changetype"));
            format.fields.removeIf(e -> e.startsWith("changetype"));
            format.properties.keySet().removeIf(e -> e.startsWith("changetype"));
            if (!format.next.isEmpty()) {
                format.next.forEach(f -> {
                    f.flexColumn.keySet().removeIf(e -> e.startsWith("changetype"));
                    f.flexColumnDisplay.keySet().removeIf(e -> e.startsWith("changetype"));
                    f.flexColumnDesc.keySet().removeIf(e -> e.startsWith("changetype"));
                    f.fields.removeIf(e -> e.startsWith("changetype"));
                    f.properties.keySet().removeIf(e -> e.startsWith("changetype"));
                });
            }
        }
    }

    /**
     * 清除审计追踪弹性列
     */
    private static void clearAuditTrail(ExportWriterFormat format) {
        if (format != null) {
            // Matches either spelling, "audittrail" or "audittrial", anywhere in a key, not only
            // as a prefix.
            format.flexColumn.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
            format.flexColumnDisplay.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
            format.flexColumnDesc.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
            format.fields.removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
            format.properties.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
            if (!format.next.isEmpty()) {
                format.next.forEach(f -> {
                    f.flexColumn.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
                    f.flexColumnDisplay.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
                    f.flexColumnDesc.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
                    f.fields.removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
                    f.properties.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
                });
            }
        }
    }
}
