/*
 * Builds Excel (.xlsx) exports for platform forms and returns a download URL. Every export path
 * follows the same steps. buildWriterFormat fetches the column layout (an ExportWriterFormat) from
 * the metadata service, and the layout is then edited. ExportWriter.writeHeader writes the header.
 * The records are serialized to JSON and written row by row from row index 4. writeFile stores the
 * workbook in the temp file cache. Layout edits such as dropping change-type or audit-trail
 * columns, expanding defined-property columns, filling exchange-rate drop-downs and renaming level
 * columns appear in the header only if they run before writeHeader. Later edits affect only the
 * data rows. Helpers build file names, column letters and defined-property column names, and parse
 * key:value strings.
 */
package kd.fi.bcm.business.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * PC导出相关接口
 */
public class ExportUtil {

    /**
     * Row-access window for every SXSSFWorkbook created here: up to this many rows stay in memory
     * before older rows are flushed to a temporary file.
     */
    private static final int ROW_SIZE = 50000;

    /**
     * Passed as the empty file-name prefix by the overloads that look up the import template
     * themselves.
     */
    public static final String EMPTY = "";

    /**
     * Column of bos_importtemplate used to filter for import-type templates or templates with no
     * type set.
     */
    public static final String TEMPLATETYPE = "templatetype";

    /**
     * Placeholder field name of the defined-property column.
     * getExportWriterFormatAndWriteHeadCustomized expands it into one column per defined property,
     * named by buildDefinedPropertyColumnName.
     */
    public static final String COLUMN_DEFINED_PROPERTY = "definedpropertyvalue";

    /**
     * Field whose export is switched from internal code to enum item name for the entities in
     * ENUM_NEED_SWITCH.
     */
    public static final String ENUM_FIELD = "enumitem";

    /**
     * Exchange-type field. Its InputType drop-down is replaced with the model's rate members plus
     * a no-translation option.
     */
    public static final String EXCHANGE_ATT = "exchange";

    /**
     * Entry-rate field. Its InputType drop-down is replaced with the model's rate members, without
     * the no-translation option.
     */
    public static final String ENTRYRATE_ATT = "entryrate";

    /**
     * Entity names, compared against extendData, for which enumitem is exported with its name
     * instead of its code.
     */
    public static final Set<String> ENUM_NEED_SWITCH = Sets.newHashSet("bcm_accountmembertree", "bcm_changetypemembertree", "bcm_scenemembertree");

    /**
     * Matches a whole string that contains definedpropertyvalue, whitespace, a dash and
     * whitespace, and captures the rest as key. For example, "definedpropertyvalue - P1" gives key
     * "P1".
     */
    private final static Pattern PATTERN_DEFINED_PROP = Pattern.compile(".*" + COLUMN_DEFINED_PROPERTY + "\\s+-\\s+(?<key>.*)");

    /**
     * Column letters indexed 0 to 25, so SOURCES[0] is "A". getColumnLabel uses it.
     */
    private static final String[] SOURCES = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Delegates with a consumer that does nothing, so the layout is used exactly as the metadata
     * service returns it.
     */
    public static String export(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName) throws IOException {
        return export(arrDimMapping, template, routeAppId, formId, fileName, format -> {
        });
    }

    /**
     * 导出Excel
     */
    public static String export(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName, Consumer<ExportWriterFormat> consumer) throws IOException {
        // Rows beyond ROW_SIZE are streamed to temporary files, and compression keeps those files
        // small. writeFile disposes of them.
        SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");

        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // Builds the layout, lets the consumer edit it, and drops change-type and audit-trail
        // columns based on the model of the first record. Then it writes the header, so all of
        // these edits are visible in the header.
        ExportWriterFormat format = getExportWriterFormatAndWriteHeadAndClearCTAndAT(wb, sheet, styles, routeAppId, formId, template, formId, arrDimMapping, consumer);
        // A null layout skips all data writing, but an empty workbook is still stored and its URL
        // returned.
        if (format != null) {
            // Runs after the header is written, so the DataKey changes it makes only affect how
            // cell values are read for data rows.
            handlerProperties(format, formId);

            // Records are converted to JSON objects because ExportWriter.writeData reads values
            // from JSONObjects.
            String json = SerializationUtils.toJsonString(arrDimMapping);
            JSONArray billArr = JSON.parseArray(json);

            // Must run after serialization because it edits the JSON copies, not the
            // DynamicObjects.
            handlerBillDatas(billArr, formId);
            // Data rows start at index 4 in every export entry point of this class.
            int rowIndex = 4;
            try (TraceSpan span = Tracer.create("bcmexport", "export")) {
                for (int i = 0; i < billArr.size(); i++) {
                    JSONObject bill = billArr.getJSONObject(i);
                    if (bill != null) {
                        // Strips trailing zeros from top-level decimal values before the row is
                        // written.
                        billFormatConfig(bill);
                        int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
                        // writeData returns the number of rows it used, which can be more than one
                        // for entry rows. Math.max makes the cursor advance at least one row even
                        // when the offset is 0.
                        rowIndex += Math.max(offset, 1);
                    }
                }
            }
        }
        // The workbook is always written and disposed of, whether or not any data rows were
        // produced.
        return writeFile(wb, fileName);
    }

    /**
     * Only for bcm_chkformulasetting. It replaces the name of each referenced template in every
     * bill's multitemplate entries with the name of that template's newest enabled version.
     */
    private static void handlerBillDatas(JSONArray billArr, String formId) {
        if ("bcm_chkformulasetting".equals(formId)) {
            // The model id is taken from the first bill, and that one id is used for the lookup of
            // all bills.
            Object modelId = billArr.getJSONObject(0).getJSONObject("model").get("id");

            // The number-to-name map is cached per thread under a key built from formId and model
            // id, so repeated exports of the same model in one thread query only once.
            Map<String, String> number2LastName = ThreadCache.get(formId + "import--->" + modelId, () -> {
                HashMap<String, String> map = new HashMap<>(16);
                QFilter modelFilter = new QFilter("model", "=", billArr.getJSONObject(0).getJSONObject("model").get("id"));
                QFilter tempFilter = new QFilter("templatetype", "in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType()))).and(new QFilter("status", "=", "1"));
                // Rows come back newest version first and putIfAbsent keeps the first name per
                // number. If versions 3 and 2 share number T1, the name of version 3 is kept.
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[]{modelFilter, tempFilter}, "versionnumber desc");
                doc.forEach(d -> map.putIfAbsent(d.getString("number"), d.getString("name")));
                return map;
            });
            for (int i = 0; i < billArr.size(); i++) {
                JSONArray multitemplate = billArr.getJSONObject(i).getJSONArray("multitemplate");
                for (int j = 0; j < multitemplate.size(); j++) {
                    JSONObject fbasedataid = multitemplate.getJSONObject(j).getJSONObject("fbasedataid");
                    // A number missing from the map puts a null name into the entry.
                    fbasedataid.put("name", number2LastName.get(fbasedataid.getString("number")));
                }
            }
        }
    }

    /**
     * Adjusts DataKey arrays in the layout for specific forms. It is called only by export with a
     * consumer, after the header has been written.
     */
    private static void handlerProperties(ExportWriterFormat format, String formId) {
        // When the model column reads [name, shownumber], the two are swapped to [shownumber,
        // name], so the number is read first.
        if (format.properties.get("model") != null) {
            Object dkobj = format.properties.get("model").get("DataKey");
            if (dkobj instanceof JSONArray) {
                JSONArray dkarr = (JSONArray) dkobj;
                if (dkarr.size() > 1) {
                    Object v1 = dkarr.get(0);
                    Object v2 = dkarr.get(1);
                    if ("name".equals(v1) && "shownumber".equals(v2)) {
                        dkarr.set(0, v2);
                        dkarr.set(1, v1);
                    }
                }
            }
        }
        if ("bcm_invrelation".equals(formId)) {
            JSONArray dkarr = (JSONArray) format.properties.get("invelimtemplate").get("DataKey");
            // Converts a tag like zh-CN to zh_CN, so the second DataKey becomes
            // fbasedataid.name.zh_CN and reads the localized name.
            String langtag = Lang.get().getLangTag().replace("-", "_");
            dkarr.set(1, "fbasedataid.name." + langtag);
        }
        if ("bcm_chkformulasetting".equals(formId)) {
            JSONArray dkarr = (JSONArray) format.properties.get("mulcslscheme").get("DataKey");
            String langtag = Lang.get().getLangTag().replace("-", "_");
            dkarr.set(1, "fbasedataid.name." + langtag);
            JSONArray csl = (JSONArray) format.properties.get("org").get("DataKey");
            // The third DataKey of the org column is pointed at the consolidation scheme number.
            csl.set(2, "cslscheme.number");
        }
    }

    /**
     * Applies the same model DataKey swap as handlerProperties, then merges caller overrides into
     * the layout. Each key of fleds is a field name, and its map entries overwrite or add entries
     * in that field's properties. Fields absent from the layout are skipped, and a null layout is
     * ignored.
     */
    private static void adjustFormat(ExportWriterFormat format, Map<String, Map> fleds) {
        if (format != null) {
            if (format.properties.get("model") != null) {
                Object dkobj = format.properties.get("model").get("DataKey");
                if (dkobj instanceof JSONArray) {
                    JSONArray dkarr = (JSONArray) dkobj;
                    if (dkarr.size() > 1) {
                        Object v1 = dkarr.get(0);
                        Object v2 = dkarr.get(1);
                        if ("name".equals(v1) && "shownumber".equals(v2)) {
                            dkarr.set(0, v2);
                            dkarr.set(1, v1);
                        }
                    }
                }
            }

            for (Entry<String, Map> key : fleds.entrySet()) {
                if (format.properties.get(key.getKey()) == null) {
                    continue;
                }
                Map<String, Object> params = format.properties.get(key.getKey());
                Map<String, Object> fled = key.getValue();
                for (Entry<String, Object> param : fled.entrySet()) {
                    params.put(param.getKey(), param.getValue());
                }
            }
        }
    }

    /**
     * 分批导出Excel
     */
    public static String batchExport(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName, int batchSize, Consumer<ExportWriterFormat> consumer) throws IOException {
        // Like export with a consumer, but it serializes the records in slices of batchSize so
        // that only one slice is held as JSON at a time. It does not call handlerProperties or
        // handlerBillDatas. batchSize must be positive for the loop to advance.
        SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");

        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriterFormat format = getExportWriterFormatAndWriteHeadAndClearCTAndAT(wb, sheet, styles, routeAppId, formId, template, formId, arrDimMapping, consumer);
        if (format != null) {

            int rowIndex = 4;
            // With 250 records and batchSize 100, the slices are [0,100), [100,200) and [200,250);
            // Math.min caps the last slice at the array length.
            for (int j = 0; j < arrDimMapping.length; j = j + batchSize) {
                String json = SerializationUtils.toJsonString(Arrays.copyOfRange(arrDimMapping, j, Math.min(j + batchSize, arrDimMapping.length)));
                JSONArray billArr = JSON.parseArray(json);
                // rowIndex carries across slices, so rows from all batches are contiguous on the
                // single sheet.
                try (TraceSpan span = Tracer.create("bcmexport", "export")) {
                    for (int i = 0; i < billArr.size(); i++) {
                        JSONObject bill = billArr.getJSONObject(i);
                        if (bill != null) {
                            billFormatConfig(bill);
                            int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
                            rowIndex += Math.max(offset, 1);
                        }
                    }
                }
            }

        }
        return writeFile(wb, fileName);
    }

    /**
     * 导出Excel
     */
    public static String export(JSONArray billArr, Object template, String routeAppId, String formId, String fileName, Map<String, Map> adjustfleds) throws IOException {
        // Exports records that are already in JSON form. Overrides in adjustfleds are applied
        // before the header is written, and no change-type or audit-trail columns are dropped.
        SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");

        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // Builds, adjusts and writes the header in that order, so the header shows the overridden
        // properties.
        ExportWriterFormat format = getExportWriterFormat(template, routeAppId, formId, adjustfleds, wb, sheet, styles);
        int rowIndex = 4;
        try (TraceSpan span = Tracer.create("bcmexport", "export")) {
            for (int i = 0; i < billArr.size(); i++) {
                JSONObject bill = billArr.getJSONObject(i);
                if (bill != null) {
                    billFormatConfig(bill);
                    int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
                    rowIndex += Math.max(offset, 1);
                }
            }
        }
        return writeFile(wb, fileName);
    }

    /**
     * Layout builder used by the JSONArray export. adjustFormat runs before writeHeader so that
     * overridden display properties reach the header.
     */
    private static ExportWriterFormat getExportWriterFormat(Object template, String routeAppId, String formId,
                                                            Map<String, Map> adjustfleds, SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles) {
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, formId);
        adjustFormat(format, adjustfleds);
        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;
    }

    /**
     * 导出Excel
     */
    public static String export(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName, Map<String, Map> adjustfleds) throws IOException {
        // Exports DynamicObjects with property overrides. Here the header is written before the
        // overrides are applied.
        SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");

        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriterFormat format = getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, template, formId);
        // Because the header already exists, the overrides only change how data rows are written.
        adjustFormat(format, adjustfleds);

        String json = SerializationUtils.toJsonString(arrDimMapping);
        JSONArray billArr = JSON.parseArray(json);

        int rowIndex = 4;
        try (TraceSpan span = Tracer.create("bcmexport", "export")) {
            for (int i = 0; i < billArr.size(); i++) {
                JSONObject bill = billArr.getJSONObject(i);
                if (bill != null) {
                    billFormatConfig(bill);
                    int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
                    rowIndex += Math.max(offset, 1);
                }
            }
        }
        return writeFile(wb, fileName);
    }

    /**
     * Replaces every top-level BigDecimal value with its stripTrailingZeros form. For example,
     * 12.500 becomes 12.5 and 100.00 becomes 1E+2. Nested objects and entry arrays are not
     * visited. Only values of keys that are already present are replaced.
     */
    public static void billFormatConfig(JSONObject bill) {
        Iterator<Entry<String, Object>> billEntryIterator = bill.entrySet()
                .iterator();
        while (billEntryIterator.hasNext()) {
            Entry<String, Object> billEntry = billEntryIterator.next();
            // The containsKey check holds for every entry visited, so only the instanceof test
            // decides.
            if (billEntry.getValue() instanceof BigDecimal
                    && bill.containsKey(billEntry.getKey())) {
                bill.put(billEntry.getKey(),
                        ((BigDecimal) billEntry.getValue()).stripTrailingZeros());
            }
        }
    }

    /**
     * 导出Excel
     */
    public static String export(DynamicObject[] arrDimMapping, String routeAppId, String formId) throws Exception {

        // Finds the import template bound to formId whose template type is IMPT or unset.
        QFilter[] filters = new QFilter[]{
                new QFilter("bizobject.number", "=", formId),
                new QFilter(TEMPLATETYPE, "=", "IMPT").or(new QFilter(TEMPLATETYPE, "is null", null))
        };

        DynamicObject templateData = QueryServiceHelper.queryOne("bos_importtemplate",
                "id,name", filters);


        // An export without a configured template is refused with a localized error.
        if (templateData == null) {

            throw new RuntimeException(ResManager.loadKDString("请配置引入引出模板！", "ExportUtil_0",
                    "fi-bcm-business"));
        }

        // The file name is the template name plus a date suffix and .xlsx, with no prefix.
        String fileName = genFullFileName(templateData.getString("name"), EMPTY);


        // The template id is passed on so the metadata service can build the layout from this
        // template.
        return export(arrDimMapping, templateData.get("id"), routeAppId, formId, fileName);
    }

    /**
     * 导出Excel
     */
    public static String export(DynamicObject[] arrDimMapping, String routeAppId, String formId, Consumer<ExportWriterFormat> consumer) throws Exception {
        // Same template lookup and file naming as the overload above, but the caller's consumer
        // can edit the layout before the header is written.
        QFilter[] filters = new QFilter[]{
                new QFilter("bizobject.number", "=", formId),
                new QFilter(TEMPLATETYPE, "=", "IMPT").or(new QFilter(TEMPLATETYPE, "is null", null))
        };
        DynamicObject templateData = QueryServiceHelper.queryOne("bos_importtemplate",
                "id,name", filters);


        if (templateData == null) {

            throw new RuntimeException(ResManager.loadKDString("请配置引入引出模板！", "ExportUtil_0",
                    "fi-bcm-business"));
        }

        String fileName = genFullFileName(templateData.getString("name"), EMPTY);


        return export(arrDimMapping, templateData.get("id"), routeAppId, formId, fileName, consumer);
    }


    /**
     * 生成导出文件名
     */
    public static String genFullFileName(String templateName, String prefix) {
        // Builds prefix + templateName + _yyyyMMdd + .xlsx from the current local date.
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(templateName);
        LocalDate now = LocalDate.now();

        // %4d pads the year to four characters, and %02d zero-pads month and day, so month 3 day 7
        // becomes 0307.
        sb.append(String.format("_%4d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth()));
        sb.append(".xlsx");

        return sb.toString();
    }


    /**
     * genFileName with .xlsx appended.
     */
    public static String genFullFileName(Long template, String billFormId, String fileNamePrefix) {
        return genFileName(template, billFormId, fileNamePrefix) + ".xlsx";
    }

    /**
     * Uses the import template's name when template is a positive id that loads. Otherwise it uses
     * the display name of the entity behind billFormId. Then it appends _yyyyMMdd without an
     * extension.
     */
    public static String genFileName(Long template, String billFormId, String fileNamePrefix) {
        StringBuilder fileName = new StringBuilder(fileNamePrefix);
        DynamicObject templateData = null;
        // Ids of 0 or below skip the database load and fall through to the entity display name.
        if (template > 0) {
            templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
        }
        if (templateData != null) {
            fileName.append(templateData.get("name"));
        } else {
            // The form config of billFormId gives the entity type id, and the entity's display
            // name becomes the base name.
            BillEntityType listEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
            fileName.append(listEntityType.getDisplayName());
        }
        LocalDate now = LocalDate.now();

        fileName.append(String.format("_%4d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth()));
        return fileName.toString();
    }

    /**
     * 导出Excel
     */
    public static String export(QFBuilder filterParam, Object template, String routeAppId, String formId, String fileName) throws IOException {

        // Loads the matching records from the business data cache, then exports them with a no-op
        // consumer.
        DynamicObject[] arrDimMapping = BusinessDataServiceHelper.loadFromCache(formId, filterParam.toArray()).values().toArray(new DynamicObject[0]);
        return export(arrDimMapping, template, routeAppId, formId, fileName);
    }

    /**
     * 生成导出文件
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        // Serializes the whole workbook into memory, saves the bytes in the temp file cache under
        // fileName, and returns the URL the cache gives back.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String url;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            // The in-memory bytes are handed to the cache as a stream, and the returned URL is the
            // result of the whole export.
            url = CacheFactory.getCommonCacheFactory()
                    .getTempFileCache()
                    .saveAsUrl(fileName, inStream, 10000);

        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            // Disposing of the SXSSF workbook deletes the temporary row files created by
            // streaming. It runs in finally so that they are removed even when writing or saving
            // fails.
            wb.dispose();
        }

        return url;
    }

    /**
     * 生成导出文件
     */
    public static String writeFile(HSSFWorkbook wb, String fileName) throws IOException {
        // Same as the SXSSF writeFile but for HSSF (.xls) workbooks. There is no dispose step
        // because HSSF keeps all rows in memory.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String url;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            url = CacheFactory.getCommonCacheFactory()
                    .getTempFileCache()
                    .saveAsUrl(fileName, inStream, 10000);

        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }

        }

        return url;
    }

    /**
     * 获取样式和标题
     */
    public static ExportWriterFormat getExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String routeAppId, Object formId, Object template, Object extendData) {
        // Builds the layout and writes the header with no layout edits.
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);

        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;
    }

    /**
     * 获取样式和标题
     */
    public static ExportWriterFormat getExportWriterFormatAndWriteHeadAndClearCTAndAT(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String routeAppId, Object formId, Object template, Object extendData, Long modelId) {
        // Drops change-type and audit-trail columns for the given model before the header is
        // written. A null or 0 model id leaves all columns in place.
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);

        clearChangeTypeAndAuditTrail(modelId, format);
        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;
    }

    /**
     * 获取样式和标题
     */
    public static ExportWriterFormat getExportWriterFormatAndWriteHeadAndClearCTAndAT(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String routeAppId, Object formId, Object template, Object extendData, DynamicObject[] exportData, Consumer<ExportWriterFormat> consumer) {
        // Variant used by export with a consumer. The model id is taken from the first record.
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);

        // The consumer runs before the column clearing, so any change-type or audit-trail columns
        // it adds can still be removed.
        if (consumer != null) {
            consumer.accept(format);
        }
        // With no records there is no model to check, so all columns are kept.
        if (exportData.length > 0) {
            clearChangeTypeAndAuditTrail(exportData[0], format);
        }
        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;
    }

    /**
     * 获取样式和标题
     */
    public static ExportWriterFormat getExportWriterFormatAndWriteHeadCustomized(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String routeAppId, Object formId, Object template, Object extendData, long modelId, long dimensionId) {
        // Builds the layout for member maintenance exports and edits it before writing the header.
        // It expands the defined-property column per model and dimension, shows enum items by name
        // for the listed entities, and fills the exchange-rate drop-downs from the model's rate
        // members.
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);

        // A null layout skips every edit below.
        if (format != null && format.fields.contains(COLUMN_DEFINED_PROPERTY)) {// 包含自定义属性列
            // 查询当前模型已经定义的属性列表
            QFilter[] filters = new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("dimension", "=", dimensionId)};
            // Defined properties are read in id order, which becomes the order of the new columns.
            DynamicObjectCollection defineProps = QueryServiceHelper.query("bcm_definedproperty", "number,propertyn", filters, "id");
            List<String> definedPropNames = defineProps.stream().map(x -> x.getString("number")).collect(Collectors.toList());
            if (!definedPropNames.isEmpty()) {
                // 找出自定义属性列位置
                int colIndexOfDefinedProp = -1;
                for (int i = 0; i < format.fields.size(); i++) {
                    if (COLUMN_DEFINED_PROPERTY.equals(format.fields.get(i))) {
                        colIndexOfDefinedProp = i;
                        break;
                    }
                }
                // 拆分列
                List<String> tailPart = new ArrayList<>(format.fields.subList(colIndexOfDefinedProp + 1, format.fields.size()));
                format.fields = new ArrayList<>(format.fields.subList(0, colIndexOfDefinedProp));
                // The placeholder's property map is removed and used as the template for each new
                // column.
                Map<String, Object> originPropValue = format.properties.remove(COLUMN_DEFINED_PROPERTY);
                // 创建与已定义属性数量相等的列
                for (String oneDefinedProp : definedPropNames) {
                    // 列名设定为"definedpropertyvalue - xxx"的格式
                    String newColumnTitle = buildDefinedPropertyColumnName(oneDefinedProp);
                    format.fields.add(newColumnTitle);
                    // 重新组织各列的属性配置信息
                    Map<String, Object> propValueConfig = new HashMap<>(8);
                    // Each new column's map copies every entry. DisplayName gets the property
                    // number appended, and propName becomes the new column title. All other values
                    // are the same objects shared across the new columns.
                    originPropValue.entrySet().forEach(x -> {
                        Object newValue = x.getValue();
                        if ("DisplayName".equals(x.getKey())) {
                            newValue = newValue.toString() + oneDefinedProp;
                        } else if ("propName".equals(x.getKey())) {
                            newValue = newColumnTitle;
                        }
                        propValueConfig.put(x.getKey(), newValue);
                    });
                    format.properties.put(newColumnTitle, propValueConfig);
                }
                // 重新合并列集合
                format.fields.addAll(tailPart);
            } else {// 当前模型中没有定义属性，则自定义属性列不导出
                // Without defined properties the placeholder column and its properties are
                // dropped, so nothing is exported for it.
                format.fields.removeIf(field -> COLUMN_DEFINED_PROPERTY.equals(field));
                format.properties.remove(COLUMN_DEFINED_PROPERTY);
            }
        }

        // 枚举项导出显示名称，不显示内码
        if (format != null && ENUM_NEED_SWITCH.contains(extendData) && format.fields.contains(ENUM_FIELD)) {
            //修改扩展列字段
            List<String> flexEnumItem = new ArrayList<>();
            // Adds an extension column that reads the enum item's name, with a localized display
            // title.
            flexEnumItem.add("enumitem.name");
            format.flexColumn.put(ENUM_FIELD, flexEnumItem);

            //修改字段扩展显示名
            List<String> flexDisplayEnumItem = new ArrayList<>();
            flexDisplayEnumItem.add(ResManager.loadKDString("枚举项(名称)", "ExportUtil_1", "fi-bcm-business"));
            format.flexColumnDisplay.put(ENUM_FIELD, flexDisplayEnumItem);

            // 扩展列需要引入的字段
            JSONArray jsonArray = (JSONArray) format.properties.get(ENUM_FIELD).getOrDefault("DataKey", new JSONArray());
            // DataKey is created when missing and stored back, so name is always among the fields
            // read for enumitem.
            jsonArray.add("name");
            format.properties.get(ENUM_FIELD).put("DataKey", jsonArray);

        }

        //汇率类型导出
        if (format != null && (format.fields.contains(EXCHANGE_ATT) || format.fields.contains(ENTRYRATE_ATT)) && !format.name.equals("bcm_extmemberimp")) {
            // Loads the model's closing, average and user-defined rate members. The layout named
            // bcm_extmemberimp is excluded from this step.
            DynamicObjectCollection accMems = getAllRates(modelId);
            // Maps system rate numbers to ExchangeEnum indexes. Other numbers are used as they
            // are.
            Map<String, String> name2Index = createMappingOfAccount();
            if (accMems != null && accMems.size() > 0) {
                //对汇率类型进行下拉填充
                List<String> accounts = new ArrayList<>(10);
                accMems.forEach(s -> {
                    StringBuilder option = new StringBuilder(16);
                    option.append(s.getString("name"));
                    option.append(" # ");
                    // For a member numbered ClosingRate the option is its name, then " # ", then
                    // ExchangeEnum.TERMINAL.index. A member numbered UserdefinedRate2 keeps
                    // UserdefinedRate2 after " # ".
                    String number = name2Index.get(s.getString("number"));
                    option.append(StringUtils.isEmpty(number) ? s.getString("number") : number);
                    accounts.add(option.toString());
                });

                //成员列，添加“不折算”选项
                if (format.fields.contains(EXCHANGE_ATT)) {
                    // The metadata's drop-down options are cleared and replaced with this model's
                    // rates.
                    JSONArray inputArrType = (JSONArray) format.properties.get(EXCHANGE_ATT).get("InputType");
                    inputArrType.clear();
                    inputArrType.addAll(accounts);

                    StringBuilder sb = new StringBuilder(16);
                    sb.append(ResManager.loadKDString("不折算", "AccountMemberAddPlugin_17", "fi-bcm-formplugin"));
                    sb.append(" # ");
                    sb.append(ExchangeEnum.NONE.index);

                    // The exchange column also offers a no-translation option, built as localized
                    // text + " # " + ExchangeEnum.NONE.index.
                    inputArrType.add(sb);
                }

                //入账汇率
                if (format.fields.contains(ENTRYRATE_ATT)) {
                    // The entry-rate column gets the same rate options but no no-translation
                    // option.
                    JSONArray inputArrType = (JSONArray) format.properties.get(ENTRYRATE_ATT).get("InputType");
                    inputArrType.clear();

                    inputArrType.addAll(accounts);
                }
            }

        }

        // The header is written only after all the edits above, so it reflects them.
        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;
    }

    /**
     * 创建汇率类型编码与汇率标识的映射关系
     */
    public static Map<String, String> createMappingOfAccount() {
        // Maps the three system rate member numbers to their ExchangeEnum indexes. It is used for
        // the drop-down option values.
        Map<String, String> map = new HashMap<>(16);
        map.put("ClosingRate", ExchangeEnum.TERMINAL.index);
        map.put("AverageRate", ExchangeEnum.AVERAGE.index);
        map.put("UserdefinedRate", ExchangeEnum.CUSTOM.index);
        return map;
    }

    /**
     * For example, P1 gives "definedpropertyvalue - P1", which PATTERN_DEFINED_PROP parses back to
     * P1.
     */
    public final static String buildDefinedPropertyColumnName(String definedProp) {
        return COLUMN_DEFINED_PROPERTY + " - " + definedProp;
    }

    /**
     * True only when the whole name matches the pattern and the captured key is not blank.
     * "definedpropertyvalue - P1" is true, "definedpropertyvalue -P1" is false because no space
     * follows the dash, and "definedpropertyvalue - " is false because its key is empty.
     */
    public final static boolean isValueDefinedPropertyColumnName(String definedPropColumnName) {
        if (StringUtils.isNotEmpty(definedPropColumnName)) {
            // matches() requires the entire string to fit the pattern, unlike find().
            Matcher matcher = PATTERN_DEFINED_PROP.matcher(definedPropColumnName);
            if (matcher.matches()) {
                return !StringUtils.isBlank(matcher.group("key"));
            }
        }
        return false;
    }

    /**
     * Returns the trimmed text after "definedpropertyvalue - ". Check with
     * isValueDefinedPropertyColumnName first: if find() finds no match, Matcher.group throws
     * IllegalStateException.
     */
    public final static String extractDefinedPropertyName(String definedPropColumnName) {
        Matcher matcher = PATTERN_DEFINED_PROP.matcher(definedPropColumnName);
        matcher.find();
        return matcher.group("key").trim();
    }

    /**
     * 生成导出表格模板
     *
     * @param template 模板
     */
    public static ExportWriterFormat buildWriterFormat(String routeAppId, Object formId, Object template, Object extendData) {

        ExportWriterFormat format = null;
        // The layout comes from the platform MetadataService, called on the app named by
        // routeAppId with the form id, template and extendData.
        String exportJson = (String) DispatchServiceHelper.invokeBOSServiceByAppId(routeAppId, "MetadataService", "getExportWriter", new Object[]{formId, template, "", extendData});

        // The service may return either a JSON array of layouts, in which case the first is used,
        // or a single layout object.
        if (!StringUtils.isEmpty(exportJson) && exportJson.startsWith("[")) {
            List<ExportWriterFormat> formatArr = JSON.parseArray(exportJson, ExportWriterFormat.class);
            if (formatArr != null && !formatArr.isEmpty()) {
                format = formatArr.get(0);
            }
        } else {
            // Everything that does not start with "[" is parsed as one layout object.
            format = JSON.parseObject(exportJson, ExportWriterFormat.class);
        }
        return format;
    }

    public static void clearChangeTypeAndAuditTrail(DynamicObject exportData, ExportWriterFormat format) {
        // Resolves the model from the record, then applies the per-model clearing.
        Long modelId = getModelId(exportData);
        clearChangeTypeAndAuditTrail(modelId, format);
    }

    public static void clearChangeTypeAndAuditTrail(Long modelId, ExportWriterFormat format) {
        // Without a model id no dimension check is possible, so every column is kept.
        if (modelId == null || modelId == 0l) return;
        // Each dimension is checked on its own, so a model can lose only change-type columns, only
        // audit-trail columns, both or neither.
        if (!MemberReader.isExistChangeTypeDimension(modelId))
            clearChangeType(format);
        if (!MemberReader.isExistAuditTrailDimension(modelId))
            clearAuditTrail(format);
    }

    private static Long getModelId(DynamicObject dot) {
        // Looks for a model property first and falls back to modelid. If neither exists it returns
        // null, which means nothing is cleared.
        DataEntityPropertyCollection props = dot.getDataEntityType().getProperties();
        String key = null;
        if (props.containsKey("model")) {
            key = "model";
        } else if (props.containsKey("modelid")) {
            key = "modelid";
        }
        if (key == null) return null;
        Object model = dot.get(key);
        // A reference property yields the referenced object's id, and a plain Long is used
        // directly. Any other value type gives null.
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        } else if (model instanceof Long) {
            return LongUtil.toLong(model);
        }
        return null;
    }

    /**
     * Removes every column whose key starts with changetype. This covers the extension column
     * maps, fields and properties of the layout and of each nested layout in next. Removing
     * through keySet deletes the entries from the maps themselves.
     */
    public static void clearChangeType(ExportWriterFormat format) {
        if (format != null) {
            //修改扩展列字段
            format.flexColumn.keySet().removeIf((e) -> e.startsWith("changetype"));

            //修改字段扩展显示名
            format.flexColumnDisplay.keySet().removeIf((e) -> e.startsWith("changetype"));

            //修改字段扩展描述
            format.flexColumnDesc.keySet().removeIf((e) -> e.startsWith("changetype"));

            // The same prefix rule is applied to fields and properties, so a removed column has
            // neither a field nor a property left in the layout.
            format.fields.removeIf((e) -> e.startsWith("changetype"));

            format.properties.keySet().removeIf((e) -> e.startsWith("changetype"));
            // Nested layouts in next are cleaned with the same prefix rule.
            if (!format.next.isEmpty()) {
                format.next.forEach(f -> {
                    //修改扩展列字段
                    f.flexColumn.keySet().removeIf((e) -> e.startsWith("changetype"));

                    //修改字段扩展显示名
                    f.flexColumnDisplay.keySet().removeIf((e) -> e.startsWith("changetype"));

                    //修改字段扩展描述
                    f.flexColumnDesc.keySet().removeIf((e) -> e.startsWith("changetype"));

                    f.fields.removeIf((e) -> e.startsWith("changetype"));

                    f.properties.keySet().removeIf((e) -> e.startsWith("changetype"));
                });
            }
        }
    }

    /**
     * Removes every column whose key contains audittrail or audittrial, from the same maps and
     * lists as clearChangeType and in its nested layouts. Both spellings are matched.
     */
    public static void clearAuditTrail(ExportWriterFormat format) {
        if (format != null) {
            //修改扩展列字段
            format.flexColumn.keySet().removeIf((e) -> e.contains("audittrail") || e.contains("audittrial"));

            //修改字段扩展显示名
            format.flexColumnDisplay.keySet().removeIf((e) -> e.contains("audittrail") || e.contains("audittrial"));

            //修改字段扩展描述
            format.flexColumnDesc.keySet().removeIf((e) -> e.contains("audittrail") || e.contains("audittrial"));

            // Uses contains, not startsWith, so keys such as x_audittrail_name are removed too.
            format.fields.removeIf((e) -> e.contains("audittrail") || e.contains("audittrial"));

            format.properties.keySet().removeIf((e) -> e.contains("audittrail") || e.contains("audittrial"));
            if (!format.next.isEmpty()) {
                format.next.forEach(f -> {
                    //修改扩展列字段
                    f.flexColumn.keySet().removeIf((e) -> e.contains("audittrail") || e.contains("audittrial"));

                    //修改字段扩展显示名
                    f.flexColumnDisplay.keySet().removeIf((e) -> e.contains("audittrail") || e.contains("audittrial"));

                    //修改字段扩展描述
                    f.flexColumnDesc.keySet().removeIf((e) -> e.contains("audittrail") || e.contains("audittrial"));

                    f.fields.removeIf((e) -> e.contains("audittrail") || e.contains("audittrial"));

                    f.properties.keySet().removeIf((e) -> e.contains("audittrail") || e.contains("audittrial"));
                });
            }
        }
    }

    /**
     * 解析以";"分隔、每组以":"分隔key与value的多组key-value值串
     * @param valueString 多组key-value的值串
     */
    public static Map<String, String> convertMultiKeyValuePairString(String valueString) {
        // Parses "a:1;b:2" into {a=1, b=2}. An empty string returns Collections.emptyMap, which is
        // immutable.
        if (StringUtils.isEmpty(valueString)) return Collections.emptyMap();
        Map<String, String> result = new HashMap<>(8);
        String[] items = StringUtils.split(valueString, true, ';');
        for (String item : items) {
            String[] kvs = StringUtils.split(item, true, ':');
            // Every item must split into exactly two parts. "a:1:2" or "a" fails with
            // IllegalStateException carrying the item in its message. A repeated key keeps its
            // last value.
            Preconditions.checkState(kvs.length == 2, "'" + item + "' is not the key:seq:value style");
            result.put(kvs[0], kvs[1]);
        }
        return result;
    }

    /**
     * Flushes buffered rows to disk, wrapping an IOException as KDBizException. It then sets the
     * underlying sheet's dimension reference.
     */
    public static void postWriteSheet(SXSSFWorkbook wb, SXSSFSheet sheet) {
        try {
            sheet.flushRows();
        } catch (IOException e) {
            throw new KDBizException("export error");
        }

        CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
        // getColumnLabel(1) is always "A", so the reference spans A1 to column A of the row count,
        // for example A1:A120 for 120 physical rows.
        ctSheet.getDimension().setRef("A1:" + getColumnLabel(1) + sheet.getPhysicalNumberOfRows());
    }

    /**
     * Turns a 1-based column number into letters. 1 gives A, 26 gives Z, 28 gives AB, 52 gives AZ
     * and 703 gives AAA. Letters are collected from the last digit backwards and then reversed.
     */
    public static String getColumnLabel(int columnNo) {
        StringBuilder sb = new StringBuilder(5);
        int remainder = columnNo % 26;

        // A remainder of 0 means the last letter is Z. Setting remainder to 26 makes the
        // subtraction below consume a full 26. For 52 the result is Z, then columnNo becomes
        // (52-26)/26-1 = 0, giving A, so the label is AZ.
        if (remainder == 0) {
            sb.append("Z");
            remainder = 26;
        } else {
            sb.append(SOURCES[remainder - 1]);
        }

        // Higher digits are taken 0-based. For 28 the remainder is 2, giving B, then (28-2)/26-1 =
        // 0 gives SOURCES[0], which is A. The next pass yields -1 and ends the loop, giving AB.
        while ((columnNo = ((columnNo - remainder) / 26) - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(SOURCES[remainder]);
        }

        return sb.reverse().toString();
    }


    public static ExportWriterFormat getAuthExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle style, String routeAppId, String formId, long importTemplateId, String entityName, LinkedHashMap<String, String> showSteptypeNameMap) {
        // Keeps only the level fields named in showSteptypeNameMap and gives them the map's
        // display names. It removes every other property whose key starts with level, then writes
        // the header. For a map {level, level_1} and a layout with level, level_1 and level_2,
        // level_2 is removed.
        ExportWriterFormat format = buildWriterFormat(routeAppId, formId, importTemplateId, entityName);
        // 剔除掉多余的层级字段，保留传入的层级字段及其显示名称，格式：（level、level_1、level_2）
        Iterator<Entry<String, String>> iterator = showSteptypeNameMap.entrySet().iterator();
        List<String> stayFieldList = new ArrayList<>(10);
        List<String> removeFieldList = new ArrayList<>(10);
        while (iterator.hasNext()) {
            Entry<String, String> next = iterator.next();
            String fieldName = next.getKey();
            Object showName = next.getValue();
            stayFieldList.add(fieldName);
            // 修改导出的显示名称
            if (Objects.nonNull(format)) {
                Map<String, Object> propertiesMap = format.properties.get(fieldName);
                if (Objects.nonNull(propertiesMap)) {
                    propertiesMap.put("DisplayName", showName);
                }
            }



        }

        // With a null layout nothing is removed and no header is written, and null is returned.
        if (Objects.nonNull(format)) {
            // 移除掉不用的level字段
            Map<String, Map<String, Object>> properties = format.properties;
            // Keys to remove are collected first and removed in a separate loop, so the properties
            // map is not changed while its entries are being iterated.
            for (Entry<String, Map<String, Object>> next : properties.entrySet()) {
                String key = next.getKey();
                if (key.startsWith("level")) {
                    if (!stayFieldList.contains(key)) {
                        removeFieldList.add(key);
                    }
                }
            }
            // Each removed level column loses both its property map and its field entry.
            for (String removeField : removeFieldList) {
                properties.remove(removeField);
                format.fields.remove(removeField);
            }
            //写出的表头已包含上面修改的显示名
            ExportWriter.writeHeader(wb, sheet, style, format);
        }

        return format;
    }

    /**
     * Returns the model's rate members under ExchangeRate whose number starts with
     * UserdefinedRate, ordered by number. UserdefinedRate itself and BOYUserdefinedRate are
     * excluded.
     */
    public static DynamicObjectCollection getAllDefinedRates(Long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("parent.number", "=", "ExchangeRate");
        qf.and("number", "like", "UserdefinedRate" + "%");
        List<String> notInNumber = Lists.newArrayList("UserdefinedRate", "BOYUserdefinedRate");
        qf.and("number", "not in", notInNumber);
        return QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", qf.toArray(), "number");
    }

    /**
     * 获取“汇率”下的系统汇率类型及自定义汇率类型
     */
    public static DynamicObjectCollection getAllRates(Long modelId) {
        // Selects ClosingRate, AverageRate, UserdefinedRate and every member numbered
        // UserdefinedRate-something under the model's ExchangeRate parent.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("parent.number", "=", "ExchangeRate");
        qf.and(new QFilter("number", "in", Arrays.asList("ClosingRate", "AverageRate", "UserdefinedRate")).
                or("number", "like", "UserdefinedRate" + "%"));
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", qf.toArray(), "number");
        // Sorting by number puts AverageRate before ClosingRate. With [AverageRate, ClosingRate,
        // UserdefinedRate] the swap gives [ClosingRate, AverageRate, UserdefinedRate], and the
        // drop-downs keep that order.
        if (results.size() > 1) {
            Collections.swap(results, 0, 1);  //交换按编码排序后的前两项
        }
        return results;
    }

}
