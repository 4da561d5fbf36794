/*
 * Builds an Excel workbook from dimension-member mapping bills of one model and scheme, stores it
 * in the temporary file cache and returns its URL. Both export methods take the same path: write
 * the header and get the field layout, load the mapping bills, query their member detail rows from
 * bcm_srcdimmembentry, and group those rows by entry id. They then load target and source members,
 * and one of four setDataBy methods rewrites each entry row by its relation code. The rewritten
 * bills are serialized to JSON, written row by row and passed to writeFile, which disposes the
 * workbook. setRowData reads formId and srcDimmembMap, so each export method sets formId first and
 * fills the map before rewriting rows.
 */
package kd.fi.bcm.business.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportExecute {

    /**
     * Passed to SXSSFWorkbook as its row access window: up to this many rows stay in memory before
     * older ones are flushed to a temporary file.
     */
    private static final int ROW_SIZE = 50000;
    /**
     * Source member id to a row holding id, name and number. The export methods fill it and
     * setRowData reads it. It is never cleared, so members loaded by earlier calls on the same
     * instance stay in it.
     */
    private Map<Long, DynamicObject> srcDimmembMap = new HashMap<>(16);
    /**
     * 引出文件名前缀
     */
    private final String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0", "fi-bcm-business", new Object[0]);
    /**
     * Set at the start of each export method and read by setRowData to pick how the target member
     * is written.
     */
    private String formId;

    /**
     * @description 根据范围类型生成成员范围表达式
     * @param value number或者id
     * @param range 范围类型的值
     */
    private StringBuilder creatRangeStr(String value, String range) {
        // Maps a range code to an expression. For example value "A01" with code "20" gives
        // "Child(A01);" and with "10" gives "A01;". Any other code, including "80", falls to
        // default and yields an empty builder.
        StringBuilder rangeBuilder = new StringBuilder();
        switch (range) {
            case "10":
                rangeBuilder.append(value).append(";");
                break;
            case "20":
                rangeBuilder.append("Child(").append(value).append(");");
                break;
            case "30":
                rangeBuilder.append("Ichild(").append(value).append(");");
                break;
            case "40":
                rangeBuilder.append("Descendant(").append(value).append(");");
                break;
            case "50":
                rangeBuilder.append("Hierarchy(").append(value).append(");");
                break;
            case "60":
                rangeBuilder.append("Sibling(").append(value).append(");");
                break;
            case "70":
                rangeBuilder.append("Isibling(").append(value).append(");");
                break;
            case "90":
                rangeBuilder.append("Base(").append(value).append(");");
                break;
            default:
                break;
        }
        return rangeBuilder;
    }

    /**
     * 用分号拼接成员范围表达式，无成员时返回null
     */
    private String getCombination(JSONArray dmvalJsom) {
        // Each element is cast to JSONObject and must carry string fields "number" and "scope".
        // Null elements are skipped.
        StringBuilder strBu = new StringBuilder();
        dmvalJsom.forEach(item -> {
            if (item != null) {
                JSONObject dObject = (JSONObject) item;
                String number = (String) dObject.get("number");
                String scope = (String) dObject.get("scope");
                strBu.append(creatRangeStr(number, scope));
            }
        });
        // Drops only the last character, the final semicolon. Two members "A" with code "10" and
        // "B" with code "40" give "A;Descendant(B)".
        return strBu.length() == 0 ? null : strBu.substring(0, strBu.length() - 1);
    }

    /**
     * 导出维度和成员映射
     */
    public String exportDimMemberMapping(String routeAppId, String formId, Long modelId, Long schemeId, Long template, String extendData) throws IOException {
        // 初始化操作
        this.formId = formId;
        // Streaming workbook so large exports do not hold every row in memory. dispose later
        // deletes its temporary files.
        SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
        // POI option that gzip-compresses the temporary sheet files.
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // Writes the header rows and returns the field layout. A null result means nothing can be
        // exported, so the temporary files are released and null is returned.
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, template, extendData);
        if (format == null) {
            wb.dispose();
            return null;
        }
        // Zero-based index of the first data row.
        int rowIndex = 3;
         QFilter filterModel = new QFilter("model", "=", modelId);
         QFilter schemeModel = new QFilter("scheme", "=", schemeId);
        // Both filters are applied together, so only bills of this model and this scheme are
        // loaded.
        QFilter[] qFilter = null;
        qFilter = new QFilter[]{filterModel, schemeModel};

        // 查询出维度映射数据
        StringBuilder selectFields = new StringBuilder(String.join(",", format.fields));
        // For each entry layout, the entry's id, tagfieldselect and periodselect are added, then
        // each entry field prefixed with "entryentity.". Layout fields "a,b" add
        // ",entryentity.a,entryentity.b".
        if(!format.next.isEmpty()){
            for (ExportWriterFormat entryEntity : format.next) {
                selectFields.append(",entryentity.id,entryentity.tagfieldselect,entryentity.periodselect,entryentity.").append(String.join(",entryentity.", entryEntity.fields) );
            }
        }
        // Entity name is extendData cut before its last "imp", so "xyzimp" loads "xyz". If "imp"
        // is absent, lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        String name = extendData.substring(0,extendData.lastIndexOf("imp"));
        DynamicObject[] arrDimMapping = BusinessDataServiceHelper.load(name, selectFields.toString(), qFilter);

        // Collects the ids of every entry row across all loaded bills so their member details can
        // be fetched in one query.
        Set<Long> entryIdSet = new HashSet<>(16);
        for (DynamicObject dimMapping : arrDimMapping) {
            DynamicObjectCollection entry = dimMapping.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entry) {
                entryIdSet.add(entryRow.getLong("id"));
            }
        }
        QFilter qFilter0 = new QFilter("dimmembentry", "in", entryIdSet);
        String selectEntryFields = "id,dimmembentry,srcdimmemb,srcdimmembnumber,tagdimmemb,tagdimmembnumber,relation";
        // Sorted by srcdimmembnumber, so within each group the first row has the lowest source
        // number. setDataByBetween and setDataByEquals depend on this order.
        DynamicObjectCollection entryMembers = QueryServiceHelper.query("bcm_srcdimmembentry", selectEntryFields, new QFilter[]{qFilter0}, "srcdimmembnumber");
        // 构建dimmembentry辅助分录映射
        Map<Long, List<DynamicObject>> rowsMap = new HashMap<>(16);
        Set<Long> tagDimmembIds = new HashSet<>(16);
        Set<Long> srcDimmembIds = new HashSet<>(16);
        for (DynamicObject entryMember : entryMembers) {
            Long entryId = entryMember.getLong("dimmembentry");
            Long tagDimmembId = entryMember.getLong("tagdimmemb");
            srcDimmembIds.add(entryMember.getLong("srcdimmemb"));
            tagDimmembIds.add(tagDimmembId);
            // putIfAbsent creates the list and computeIfPresent appends, together grouping detail
            // rows by entry id in query order.
            rowsMap.putIfAbsent(entryId, new ArrayList<>(10));
            rowsMap.computeIfPresent(entryId, (k, v) -> {
                v.add(entryMember);
                return v;
            });
        }
        // Each bill is rewritten in place. The later JSON serialization picks up the values set
        // here.
        for (DynamicObject dimMapping : arrDimMapping) {
            DynamicObjectCollection entry = dimMapping.getDynamicObjectCollection("entryentity");
            int rowCount = entry.size();

            DynamicObject tagdim = dimMapping.getDynamicObject("tagdim");
            // The target member type comes from the bill's tagdim membermodel. All collected
            // target ids are loaded with that type, including ids gathered from other bills.
            String entityName = tagdim.getString("membermodel");
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(entityName);
            DynamicObject[] tagDimmembs = BusinessDataServiceHelper.load(tagDimmembIds.toArray(), entity.getDynamicObjectType());
            Map<Long, DynamicObject> tagDimmembMap = new HashMap<>(tagDimmembIds.size());
            for (DynamicObject tagDimmemb : tagDimmembs) {
                tagDimmembMap.put(tagDimmemb.getLong("id"), tagDimmemb);
            }
            // For this target type, the same ids are also loaded as bcm_periodmembertree members.
            // Any id found there replaces the earlier map entry.
            if ("bcm_fymembertree".equals(entityName)) {
                entity = BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree");
                DynamicObject[] periodDimmembs = BusinessDataServiceHelper.load(tagDimmembIds.toArray(), entity.getDynamicObjectType());
                for (DynamicObject periodDimmemb : periodDimmembs) {
                    tagDimmembMap.put(periodDimmemb.getLong("id"), periodDimmemb);
                }
            }
            DynamicObject srcdim = dimMapping.getDynamicObject("srcdim");
            entityName = srcdim.getString("entitynumber");
            // Source members are queried from the entity named by srcdim entitynumber with only
            // id, name and number. setRowData reads them through srcDimmembMap.
            DynamicObjectCollection srcDimmembs = QueryServiceHelper.query(entityName, "id, name, number", new QFilter[]{new QFilter("id", "in", srcDimmembIds)});
            for (DynamicObject srcDimmemb : srcDimmembs) {
                srcDimmembMap.put(srcDimmemb.getLong("id"), srcDimmemb);
            }
            for (int i = 0; i < rowCount; i++) {
                DynamicObject entryRowId = entry.get(i);
                Long entryId = entryRowId.getLong("id");
                // Relation is read from the first detail row of the entry. Codes "1" to "4" pick
                // equals, between, like or in. Any other code leaves the entry row unchanged.
                List<DynamicObject> rowDatas = rowsMap.get(entryId);
                String relation = rowDatas.get(0).getString("relation");
                switch (relation) {
                    case "1":
                        setDataByEquals(entryRowId, rowDatas, tagDimmembMap);
                        break;
                    case "2":
                        setDataByBetween(entryRowId, rowDatas, tagDimmembMap);
                        break;
                    case "3":
                        setDataByLike(entryRowId, rowDatas, tagDimmembMap);
                        break;
                    case "4":
                        setDataByIn(entryRowId, rowDatas, tagDimmembMap);
                        break;
                    default:
                        break;
                }
            }

        }

        // 写入数据
        String json = SerializationUtils.toJsonString(arrDimMapping);
        // Converts the platform objects to fastjson arrays, which ExportWriter.writeData takes one
        // bill at a time.
        JSONArray billArr = JSON.parseArray(json);
        String fileName = genFileName(template, extendData, exportPrefix);
        // The trace span wraps the whole write loop and is closed by try-with-resources.
        try (TraceSpan span = Tracer.create("bcmexport", "export")) {
            for (int i = 0, j = billArr.size(); i < j; i++) {
                JSONObject bill = billArr.getJSONObject(i);
                int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
                // writeData returns how many rows it used for the bill. The index always moves on
                // by at least one, so a bill that wrote nothing still takes one row.
                rowIndex += Math.max(offset, 1);
            }
        }
        return writeFile(wb, fileName);
    }

    /**
     * 导出维度和成员映射Welkin
     */
    public String exportDimMemberMappingWelkin(String routeAppId, String formId, Long modelId, Long schemeId, Long template, String extendData) throws IOException {
        // 初始化操作
        this.formId = formId;
        SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, template, extendData);
        if (format == null) {
            wb.dispose();
            return null;
        }
        int rowIndex = 3;
        QFilter filterModel = new QFilter("model", "=", modelId);
        QFilter schemeModel = new QFilter("scheme", "=", schemeId);
        QFilter[] qFilter = null;
        qFilter = new QFilter[]{filterModel, schemeModel};

        // 查询出维度映射数据
        StringBuilder selectFields = new StringBuilder(String.join(",", format.fields));
        if(!format.next.isEmpty()){
            for (ExportWriterFormat entryEntity : format.next) {
                selectFields.append(",entryentity.id,entryentity.tagfieldselect,entryentity.periodselect,entryentity.").append(String.join(",entryentity.", entryEntity.fields) );
            }
        }else{
            // With no entry layouts, the entry collection and its membermodel are still selected
            // so the entry rows can be read below.
            selectFields.append(",entryentity,entryentity.membermodel ");
        }
        // bcm_dimmembwelkin is loaded under its own name. Any other value is cut before its last
        // "imp" as in exportDimMemberMapping.
        String name = extendData;
        if(!"bcm_dimmembwelkin".equals(extendData)) {
             name = extendData.substring(0, extendData.lastIndexOf("imp"));
        }
        DynamicObject[] arrDimMapping = BusinessDataServiceHelper.load(name, selectFields.toString(), qFilter);

        Set<Long> entryIdSet = new HashSet<>(16);
        for (DynamicObject dimMapping : arrDimMapping) {
            DynamicObjectCollection entry = dimMapping.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entry) {
                entryIdSet.add(entryRow.getLong("id"));
            }
        }
        QFilter qFilter0 = new QFilter("dimmembentry", "in", entryIdSet);
        String selectEntryFields = "id,dimmembentry,srcdimmemb,srcdimmembnumber,tagdimmemb,tagdimmembnumber,relation";
        DynamicObjectCollection entryMembers = QueryServiceHelper.query("bcm_srcdimmembentry", selectEntryFields, new QFilter[]{qFilter0}, "srcdimmembnumber");
        // 构建dimmembentry辅助分录映射
        Map<Long, List<DynamicObject>> rowsMap = new HashMap<>(16);
        Set<Long> tagDimmembIds = new HashSet<>(16);
        Set<Long> srcDimmembIds = new HashSet<>(16);
        for (DynamicObject entryMember : entryMembers) {
            Long entryId = entryMember.getLong("dimmembentry");
            Long tagDimmembId = entryMember.getLong("tagdimmemb");
            Long srcDimmembId = entryMember.getLong("srcdimmemb");
            srcDimmembIds.add(srcDimmembId);
            tagDimmembIds.add(tagDimmembId);
            rowsMap.putIfAbsent(entryId, new ArrayList<>(10));
            rowsMap.computeIfPresent(entryId, (k, v) -> {
                v.add(entryMember);
                return v;
            });
        }
        for (DynamicObject dimMapping : arrDimMapping) {
            DynamicObjectCollection entry = dimMapping.getDynamicObjectCollection("entryentity");
            int rowCount = entry.size();

            DynamicObject tagdim = dimMapping.getDynamicObject("tagdim");
            // Bills with no target dimension are skipped, and their entry rows are exported as
            // loaded.
            if(tagdim!=null){
                // Unlike exportDimMemberMapping, the target type comes from tagdim entitynumber
                // and the source type from srcdim membermodel. Source members are fully loaded
                // rather than queried.
                String entityName = tagdim.getString("entitynumber");
                DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(entityName);
                DynamicObject[] tagDimmembs = BusinessDataServiceHelper.load(tagDimmembIds.toArray(), entity.getDynamicObjectType());
                Map<Long, DynamicObject> tagDimmembMap = new HashMap<>(tagDimmembs.length);
                for (DynamicObject tagDimmemb : tagDimmembs) {
                    tagDimmembMap.put(tagDimmemb.getLong("id"), tagDimmemb);
                }

                DynamicObject srcdim = dimMapping.getDynamicObject("srcdim");
                entityName = srcdim.getString("membermodel");
                DynamicObject srcEntity = BusinessDataServiceHelper.newDynamicObject(entityName);
                DynamicObject[] srcDimmembs = BusinessDataServiceHelper.load(srcDimmembIds.toArray(), srcEntity.getDynamicObjectType());
                for (DynamicObject srcDimmemb : srcDimmembs) {
                    srcDimmembMap.put(srcDimmemb.getLong("id"), srcDimmemb);
                }
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject entryRowId = entry.get(i);
                    Long entryId = entryRowId.getLong("id");
                    List<DynamicObject> rowDatas = rowsMap.get(entryId);
                    String relation = rowDatas.get(0).getString("relation");
                    switch (relation) {
                        case "1":
                            setDataByEquals(entryRowId, rowDatas, tagDimmembMap);
                            break;
                        case "2":
                            setDataByBetween(entryRowId, rowDatas, tagDimmembMap);
                            break;
                        case "3":
                            setDataByLike(entryRowId, rowDatas, tagDimmembMap);
                            break;
                        case "4":
                            setDataByIn(entryRowId, rowDatas, tagDimmembMap);
                            break;
                        default:
                            break;
                    }
                }
            }


        }

        // 写入数据
        String json = SerializationUtils.toJsonString(arrDimMapping);
        JSONArray billArr = JSON.parseArray(json);
        String fileName = genFileName(template, extendData, exportPrefix);
        try (TraceSpan span = Tracer.create("bcmexport", "export")) {
            for (int i = 0, j = billArr.size(); i < j; i++) {
                JSONObject bill = billArr.getJSONObject(i);
                int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
                // Same rule as the other method: advance by the written row count, or by one when
                // it is 1 or less.
                if (offset > 1) {
                    rowIndex += offset;
                }else{
                    rowIndex +=1;
                }
            }
        }
        return writeFile(wb, fileName);
    }

    // value正则匹配
    private void setDataByLike(DynamicObject entryRow, List<DynamicObject> rowDatas, Map<Long, DynamicObject> tagDimmembMap) {
        // Appends a single asterisk to the first source number, so "A01" becomes "A01*".
        DynamicObject entryMember = rowDatas.get(0);
        String srcdimmembnumber = entryMember.getString("srcdimmembnumber") + '*';
        setRowData(entryRow, entryMember, srcdimmembnumber, tagDimmembMap);
    }

    // value多值,逗号隔开
    private void setDataByIn(DynamicObject entryRow, List<DynamicObject> rowDatas, Map<Long, DynamicObject> tagDimmembMap) {
        DynamicObject entryMember = rowDatas.get(0);
        StringBuilder srcdimmembnumberBuilder = new StringBuilder();
        // Joins every grouped source number with a trailing comma. The substring then cuts at the
        // last comma, so A01, A02 and A03 give "A01,A02,A03".
        for (int i = 0; i < rowDatas.size(); i++) {
            srcdimmembnumberBuilder.append(rowDatas.get(i).getString("srcdimmembnumber")).append(',');
        }
        String srcdimmembnumber = srcdimmembnumberBuilder.substring(0, srcdimmembnumberBuilder.lastIndexOf(","));
        setRowData(entryRow, entryMember, srcdimmembnumber, tagDimmembMap);
    }

    // value取值范围,冒号隔开
    private void setDataByBetween(DynamicObject entryRow, List<DynamicObject> rowDatas, Map<Long, DynamicObject> tagDimmembMap) {
        DynamicObject entryMember = rowDatas.get(0);
        // Needs at least two detail rows. Because the query sorts by source number, A01 and A05
        // give "A01:A05", lowest first.
        String srcdimmembnumber = rowDatas.get(0).getString("srcdimmembnumber") + ':' + rowDatas.get(1).getString("srcdimmembnumber");
        setRowData(entryRow, entryMember, srcdimmembnumber, tagDimmembMap);
    }

    // value 单值
    private void setDataByEquals(DynamicObject entryRow, List<DynamicObject> rowDatas, Map<Long, DynamicObject> tagDimmembMap) {
        // The first detail row always sets the entry's source and target fields.
        DynamicObject entryMember = rowDatas.get(0);
        String srcdimmembnumber = entryMember.getString("srcdimmembnumber");
        setRowData(entryRow, entryMember, srcdimmembnumber, tagDimmembMap);
        // A second detail row carries a period. If its target number starts with "FY" or contains
        // "Year", that row becomes the target and the first row's target becomes the period.
        // Otherwise the second row's target is written as the period. For example, numbers "M01"
        // then "FY2020" make FY2020 the target and M01 the period.
        if (rowDatas.size() > 1) {
            DynamicObject otherMember = rowDatas.get(1);
            String tagDimNumber = otherMember.getString("tagdimmembnumber");
            if (tagDimNumber.startsWith("FY") || tagDimNumber.contains("Year")) {
                setRowData(entryRow, otherMember, srcdimmembnumber, tagDimmembMap);
                entryRow.set("period", tagDimmembMap.get(entryMember.getLong("tagdimmemb")));
                entryRow.set("period_Id", entryMember.getLong("tagdimmemb"));
                entryRow.set("periodnumber", entryMember.getString("tagdimmembnumber"));
            } else {
                entryRow.set("period", tagDimmembMap.get(otherMember.getLong("tagdimmemb")));
                entryRow.set("period_Id", otherMember.getLong("tagdimmemb"));
                entryRow.set("periodnumber", tagDimNumber);
            }
        }
    }

    /**
     * Shared by all four relation handlers to write relation, source and target fields onto the
     * entry row.
     */
    private void setRowData(DynamicObject entryRow, DynamicObject entryMember, String srcdimmembnumber, Map<Long, DynamicObject> tagDimmembMap) {
        entryRow.set("relation", entryMember.getString("relation"));
        // If the source member was loaded, its name and number are written. Otherwise the composed
        // expression, such as "A01:A05", fills both fields.
        DynamicObject srcDyn = srcDimmembMap.get(entryMember.getLong("srcdimmemb"));
        if(srcDyn!=null){
            entryRow.set("srcdimmemb", srcDyn.getString("name"));
            entryRow.set("srcdimmembnumber", srcDyn.getString("number"));
        }else {
            entryRow.set("srcdimmemb", srcdimmembnumber);
            entryRow.set("srcdimmembnumber", srcdimmembnumber);
        }
        // bcm_dimmembwelkin 表单的目标成员只写入名称
        if(!"bcm_dimmembwelkin".equals(formId)){
            // For other forms the target is the full member object plus its id. The Welkin form
            // gets only the member name. That branch calls get("name") on the map result, so it
            // fails if the target id was not loaded.
            entryRow.set("tagdimmemb", tagDimmembMap.get(entryMember.getLong("tagdimmemb")));
            entryRow.set("tagdimmemb_Id", entryMember.getLong("tagdimmemb"));
        }else {
            entryRow.set("tagdimmemb", tagDimmembMap.get(entryMember.get("tagdimmemb")).get("name"));
        }
        entryRow.set("tagdimmembnumber", entryMember.getString("tagdimmembnumber"));
    }








    /**
     *  获取导出文件名
     */
    public String genFileName(Long template, String billFormId, String fileNamePrefix) {
        // Name is prefix, then the template name or the form's entity display name, then "_" with
        // two-digit month and day and ".xlsx". Month 3 and day 5 give "_0305.xlsx".
        String fileName = fileNamePrefix;
        DynamicObject templateData = null;
        // Only a positive template id is looked up. Zero, negatives, or a template that is not
        // found fall back to the entity display name.
        if (template > 0) {
            templateData = BusinessDataServiceHelper.loadSingle(
                    template, "bos_importtemplate");
        }
        if (templateData != null) {
            fileName += templateData.get("name");
        } else {
            // Looks up the form config of billFormId and casts its entity type to BillEntityType
            // for the display name.
            BillEntityType listEntityType = (BillEntityType)
                    EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
            fileName += listEntityType.getDisplayName();
        }
        LocalDate now = LocalDate.now();
        fileName += String.format("_%02d%02d", now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";
        return fileName;
    }

    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        String url;
        // The workbook is written to memory, then read back as a stream for the temporary file
        // cache. That cache returns the download URL. 10000 is passed through as given.
        try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
            wb.write(outStream);
            outStream.flush();
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray())) {
                url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
            }
        } finally {
            // Runs even if writing or saving fails, so the workbook's temporary files are deleted
            // on every path.
            wb.dispose();
        }
        return url;
    }

    @SuppressWarnings("unused")
    private DynamicObject getDyobj(long id, String entity) {
        QFBuilder qf = new QFBuilder();
        qf.add("id", "=", id);
        // Looks up one row by id. The bcm_model entity also selects shownumber, and all others
        // select only id, name and number.
        if (entity.equals("bcm_model")) {
            return QueryServiceHelper.queryOne(entity, "id,name,number,shownumber", qf.toArray());
        } else {
            return QueryServiceHelper.queryOne(entity, "id,name,number", qf.toArray());
        }
    }
}
